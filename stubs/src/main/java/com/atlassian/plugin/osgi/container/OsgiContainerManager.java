// Stand-in for the plugin framework's OSGi container: services of other apps registered by their type, and trackers of them.
package com.atlassian.plugin.osgi.container;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A tracker follows the services registered under its class name: {@code size()} and {@code getService()} see
 * services registered or unregistered after it was handed out.
 */
public class OsgiContainerManager {

    /** Only filters are created through the context; the trackers read the registered services directly. */
    private static final BundleContext BUNDLE_CONTEXT = (BundleContext) Proxy.newProxyInstance(
            OsgiContainerManager.class.getClassLoader(), new Class<?>[]{BundleContext.class}, (proxy, method, args) -> {
                if (method.getName().equals("createFilter")) {
                    return FrameworkUtil.createFilter((String) args[0]);
                }
                throw new UnsupportedOperationException(method.getName());
            });

    private final Map<String, List<Object>> services = new ConcurrentHashMap<>();

    public <T> void registerService(final Class<T> type, final T service) {
        servicesOf(type.getName()).add(service);
    }

    public void unregisterService(final Class<?> type, final Object service) {
        servicesOf(type.getName()).remove(service);
    }

    public ServiceTracker getServiceTracker(final String className) {
        return new Tracker(className);
    }

    private List<Object> servicesOf(final String className) {
        return services.computeIfAbsent(className, name -> new CopyOnWriteArrayList<>());
    }

    private final class Tracker extends ServiceTracker<Object, Object> {

        private final String className;

        private Tracker(final String className) {
            super(BUNDLE_CONTEXT, className, null);
            this.className = className;
        }

        /**
         * Unlike the OSGi ServiceTracker, which sees nothing until open(), these read
         * registrations directly and ignore ranking.
         */
        @Override
        public int size() {
            return servicesOf(className).size();
        }

        @Override
        public Object getService() {
            final List<Object> tracked = servicesOf(className);
            return tracked.isEmpty() ? null : tracked.get(0);
        }
    }
}
