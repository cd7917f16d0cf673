// Stand-in for the Communardo user profile app's service of profile elements (the fields of the profile), in memory.
package de.communardo.atlassian.plugins.userprofile.external.api.service;

import de.communardo.atlassian.plugins.userprofile.external.api.model.UppProfileElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UppProfileElementManager {

    private final List<UppProfileElement> elements = new CopyOnWriteArrayList<>();

    public UppProfileElement createProfileElement(final String name) {
        final UppProfileElement element = new UppProfileElement(elements.size() + 1, name);
        elements.add(element);
        return element;
    }

    public List<UppProfileElement> getProfileElements() {
        return new ArrayList<>(elements);
    }
}
