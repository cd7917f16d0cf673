// Stand-in for the application-api's application manager: the applications installed in the host. Jira 7 answers
// with the old fugue Option (com.atlassian.fugue), Jira 8 and later with io.atlassian.fugue.Option.
package com.atlassian.application.api;

import io.atlassian.fugue.Maybe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationManager {

    private final boolean oldFugue;
    private final Map<ApplicationKey, Application> applications = new ConcurrentHashMap<>();

    public ApplicationManager(final boolean oldFugue, final Application... installed) {
        this.oldFugue = oldFugue;
        for (final Application application : installed) {
            applications.put(application.getKey(), application);
        }
    }

    @SuppressWarnings("unchecked")
    public <O extends Maybe<Application>> O getApplication(final ApplicationKey key) {
        final Application application = applications.get(key);
        return (O) (oldFugue ? com.atlassian.fugue.Option.option(application) : io.atlassian.fugue.Option.option(application));
    }
}
