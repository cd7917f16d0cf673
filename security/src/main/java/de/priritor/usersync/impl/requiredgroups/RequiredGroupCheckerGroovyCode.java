package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.data.StructuredData;

import groovy.lang.Binding;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

/**
 * Base class of the Groovy code that decides whether a group is required: the script sees the group's data as the map
 * {@code group} and returns true for a required group.
 */
public abstract class RequiredGroupCheckerGroovyCode extends Script {

    /**
     * Synchronized because the binding is state of the script instance. Two concurrent calls could
     * otherwise swap each other's group before run reads it.
     */
    public synchronized boolean isRequiredGroup(final StructuredData groupData) {
        final Binding binding = new Binding();
        binding.setVariable("group", groupData.asMap());
        setBinding(binding);
        // Groovy truth applies: null, zero, an empty string and an empty collection all count as
        // false.
        return DefaultTypeTransformation.castToBoolean(run());
    }
}
