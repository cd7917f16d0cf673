// Stand-in for the host's Crowd API: a mutable user, for creating and updating users.
package com.atlassian.crowd.model.user;

public class UserTemplate implements User {

    private String name;
    private long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;
    private String firstName;
    private String lastName;
    private String externalId;

    public UserTemplate(final String name, final long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(final User user) {
        this(user.getName(), user.getDirectoryId());
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.externalId = user.getExternalId();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(final long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    @Override
    public String toString() {
        return name + " (directory " + directoryId + ")";
    }
}
