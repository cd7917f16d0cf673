// Stand-in for the Atlassian event publisher: calls the @EventListener methods of the registered listeners.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events are delivered at once, in the publishing thread, to every public {@link EventListener} method whose one
 * parameter accepts the event. A failing listener is logged and does not stop the others.
 */
public class EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(EventPublisher.class);

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public void publish(final Object event) {
        for (final Object listener : listeners) {
            for (final Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class)
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        logger.error("Listener {} failed on {}", listener.getClass().getName(), event, e);
                    }
                }
            }
        }
    }

    public void register(final Object listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(final Object listener) {
        listeners.remove(listener);
    }
}
