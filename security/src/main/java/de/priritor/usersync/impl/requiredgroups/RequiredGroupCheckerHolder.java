/*
 * Bundles the required-group checks derived from one connector configuration. create reads the
 * configuration once and builds an immutable holder. When required groups are off, the holder has
 * neither checker. When they are on, it may have a server-filter checker, a local Groovy checker,
 * both or neither. Callers test hasRequiredGroupsConfigured and then take each checker through its
 * Optional getter.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The required group checks of a connector configuration.
 */
public class RequiredGroupCheckerHolder {

    /**
     * True exactly when the configuration enables required groups, even if no checker could be
     * built from it.
     */
    private final boolean requiredGroupsConfigured;
    @Nullable
    private final ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker;
    @Nullable
    private final LocalRequiredGroupChecker localRequiredGroupChecker;

    public RequiredGroupCheckerHolder(final boolean requiredGroupsConfigured,
                                      @Nullable final ServerFilterBasedRequiredGroupChecker serverFilterBasedRequiredGroupChecker,
                                      @Nullable final LocalRequiredGroupChecker localRequiredGroupChecker) {
        this.requiredGroupsConfigured = requiredGroupsConfigured;
        this.serverFilterBasedRequiredGroupChecker = serverFilterBasedRequiredGroupChecker;
        this.localRequiredGroupChecker = localRequiredGroupChecker;
    }

    /**
     * @throws GroovyBasedRequiredGroupChecker.GroovyCompilationFailedException if the configured Groovy code does not compile
     */
    @Nonnull
    public static RequiredGroupCheckerHolder create(@Nonnull final ConnectorConfiguration configuration) {
        // When required groups are disabled, the method returns here, so the server filter and the
        // Groovy code are neither read nor compiled.
        if (!configuration.isUseRequiredConnectorGroups()) {
            return new RequiredGroupCheckerHolder(false, null, null);
        }
        final ServerFilterBasedRequiredGroupChecker serverFilterChecker = configuration.isUseRequiredConnectorGroupsServerFilter()
                ? new ServerFilterBasedRequiredGroupChecker(configuration.getRequiredConnectorGroupsServerFilter())
                : null;
        // A script that is empty or only whitespace means no local check. Any other script is
        // compiled now, at holder creation, and not once for each group checked.
        final LocalRequiredGroupChecker localChecker = configuration.getRequiredConnectorGroupsGroovy().trim().isEmpty()
                ? null
                : GroovyBasedRequiredGroupChecker.create(configuration.getRequiredConnectorGroupsGroovy());
        // Passes true even when both checkers are null, e.g. required groups enabled with the
        // server filter off and a blank script.
        return new RequiredGroupCheckerHolder(true, serverFilterChecker, localChecker);
    }

    public boolean hasRequiredGroupsConfigured() {
        return requiredGroupsConfigured;
    }

    @Nonnull
    public Optional<ServerFilterBasedRequiredGroupChecker> getServerFilterBasedRequiredGroupChecker() {
        return Optional.ofNullable(serverFilterBasedRequiredGroupChecker);
    }

    @Nonnull
    public Optional<LocalRequiredGroupChecker> getLocalRequiredGroupChecker() {
        return Optional.ofNullable(localRequiredGroupChecker);
    }
}
