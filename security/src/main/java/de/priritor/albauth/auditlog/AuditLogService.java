package de.priritor.albauth.auditlog;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.albauth.activeobjects.AoConfigurationActiveObjectsProxy;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes configuration changes to the audit log (the logger {@value #AUDIT_LOGGER}): who saved the configuration and
 * what changed, as a JSON patch from the old configuration to the new one.
 */
@Component
public class AuditLogService {

    public static final String AUDIT_LOGGER = "de.priritor.albauth.auditlog";
    private static final Logger auditLogger = LoggerFactory.getLogger(AUDIT_LOGGER);

    private final AoConfigurationActiveObjectsProxy aoConfigProxy;

    @Inject
    public AuditLogService(final AoConfigurationActiveObjectsProxy aoConfigProxy) {
        this.aoConfigProxy = aoConfigProxy;
    }

    public void logConfigurationUpdate(@Nonnull final String message, @Nonnull final JsonNode oldConfig, @Nonnull final JsonNode newConfig) {
        // The name is that of whoever saved the latest stored configuration, so this belongs after
        // storing the new one. The diff is a JSON Patch; equal configurations give an empty array.
        auditLogger.info("{} by {}: {}", message, aoConfigProxy.retrieveLastUsername(), JsonDiff.asJson(oldConfig, newConfig));
    }
}
