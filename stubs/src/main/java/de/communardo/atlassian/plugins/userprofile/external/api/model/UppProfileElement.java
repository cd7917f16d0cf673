// Stand-in for an element (field) of the Communardo user profile app.
package de.communardo.atlassian.plugins.userprofile.external.api.model;

public class UppProfileElement {

    private final int id;
    private final String name;

    public UppProfileElement(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
