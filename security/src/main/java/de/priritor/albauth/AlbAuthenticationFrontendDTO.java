/*
 * Holds one ALB configuration together with its license status, validation result, defaults,
 * frontend state, backend state and selection lists. It implements FrontendDTO, whose getConfig
 * returns the configuration. Everything is set once in the constructor and returned as passed, so
 * null or mutable maps reach callers unchanged.
 */
package de.priritor.albauth;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.FrontendDTO;

import java.util.Map;

public class AlbAuthenticationFrontendDTO implements FrontendDTO<AlbAuthenticationConfiguration> {

    private final AlbAuthenticationConfiguration config;
    private final LicenseStatus licenseStatus;
    private final ValidationResult validationResult;
    private final Map<String, Object> defaults;
    private final Map<String, Object> frontendState;
    private final Map<String, Object> backendState;
    private final Map<String, Object> selectionLists;

    public AlbAuthenticationFrontendDTO(final AlbAuthenticationConfiguration config, final LicenseStatus licenseStatus, final ValidationResult validationResult,
                                        final Map<String, Object> defaults, final Map<String, Object> frontendState,
                                        final Map<String, Object> backendState, final Map<String, Object> selectionLists) {
        this.config = config;
        this.licenseStatus = licenseStatus;
        this.validationResult = validationResult;
        this.defaults = defaults;
        this.frontendState = frontendState;
        this.backendState = backendState;
        this.selectionLists = selectionLists;
    }

    @Override
    public AlbAuthenticationConfiguration getConfig() {
        return config;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Map<String, Object> getFrontendState() {
        return frontendState;
    }

    public Map<String, Object> getBackendState() {
        return backendState;
    }

    public Map<String, Object> getSelectionLists() {
        return selectionLists;
    }
}
