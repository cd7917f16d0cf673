/*
 * Compiles a Groovy script once into a RequiredGroupCheckerGroovyCode instance and uses it to
 * decide whether a connector group is required. Because create compiles up front, a broken script
 * fails when the checker is built, not at the first check. Each later isRequiredGroup call passes
 * the group's structured data to that same script instance.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public class GroovyBasedRequiredGroupChecker implements LocalRequiredGroupChecker {

    /**
     * The single compiled script instance. It is set in the constructor and used by every check
     * this checker makes.
     */
    private final RequiredGroupCheckerGroovyCode groovyCheckerCode;

    private GroovyBasedRequiredGroupChecker(RequiredGroupCheckerGroovyCode groovyCheckerCode) {
        this.groovyCheckerCode = groovyCheckerCode;
    }

    public static GroovyBasedRequiredGroupChecker create(@Nonnull String groovyCode) throws GroovyCompilationFailedException {
        return new GroovyBasedRequiredGroupChecker(compileGroovyCode(groovyCode));
    }


    /**
     * The base-class setting makes the compiled script class extend
     * RequiredGroupCheckerGroovyCode. The star imports let scripts use types from the two packages
     * without writing import statements.
     */
    public static RequiredGroupCheckerGroovyCode compileGroovyCode(String groovyCode) throws GroovyCompilationFailedException {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        ImportCustomizer importCustomizer = new ImportCustomizer();
        importCustomizer.addStarImports("de.priritor.commons.data", "javax.annotation");
        compilerConfig.addCompilationCustomizers(importCustomizer);
        compilerConfig.setScriptBaseClass("de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerGroovyCode");

        try (
                GroovyClassLoader groovyClassLoader = new GroovyClassLoader(RequiredGroupCheckerGroovyCode.class.getClassLoader(), compilerConfig);
        ) {
            Class<RequiredGroupCheckerGroovyCode> scriptClass = groovyClassLoader.parseClass(groovyCode);
            // The instance is created through the public no-arg constructor. If there is none,
            // NoSuchMethodException is wrapped like any compile error.
            return scriptClass.getConstructor().newInstance();
        } catch(CompilationFailedException | ClassCastException | IOException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e ) {
            // bei allen exceptions einfach die GroovyCompilationFailedException werfen.
            throw new GroovyCompilationFailedException(e);
        }
    }

    @Override
    public boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException {
        // catch exceptions from here, to create a RequiredGroupCheckFailedException
       try {
           // Only Exception subclasses are wrapped. Errors thrown by the script pass through
           // unchanged.
           return groovyCheckerCode.isRequiredGroup(connectorGroup.getGroupDataAsStructuredData());
       } catch(Exception e) {
           throw new RequiredGroupCheckFailedException(e);
       }
    }


    /**
     * Because this extends RequiredGroupCheckFailedException, one handler can catch both compile
     * failures and check failures.
     */
    public static class GroovyCompilationFailedException extends RequiredGroupCheckFailedException {
        public GroovyCompilationFailedException(Exception cause) {
            super(cause);
        }
    }

}
