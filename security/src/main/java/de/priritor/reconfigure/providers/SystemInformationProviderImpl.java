/*
 * Snapshots the Java runtime, operating system and memory figures into an ordered map at the
 * moment of the call; nothing is cached.
 */
package de.priritor.reconfigure.providers;

import de.priritor.reconfigure.api.SystemInformationProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Named;

@Named
public class SystemInformationProviderImpl implements SystemInformationProvider {

    @Override
    public Map<String, Object> getSystemInformation() {
        final Runtime runtime = Runtime.getRuntime();
        final Map<String, Object> information = new LinkedHashMap<>();
        information.put("javaVersion", System.getProperty("java.version"));
        information.put("javaVendor", System.getProperty("java.vendor"));
        information.put("osName", System.getProperty("os.name"));
        information.put("osArch", System.getProperty("os.arch"));
        information.put("availableProcessors", runtime.availableProcessors());
        // Memory values are in bytes. freeMemory counts only the unused part of the heap currently
        // allocated, not of maxMemory.
        information.put("maxMemory", runtime.maxMemory());
        information.put("freeMemory", runtime.freeMemory());
        return information;
    }
}
