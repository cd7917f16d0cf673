/*
 * Reports the host application's identity and address as an ordered map. It adds the servlet path
 * the caller passes and, on request, the result of the licence check. It also supplies a fixed
 * mutable-information object.
 */
package de.priritor.reconfigure.providers;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.api.ApplicationInformationProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ApplicationInformationProviderImpl implements ApplicationInformationProvider {

    private final ApplicationProperties applicationProperties;
    private final LicenseChecker licenseChecker;

    @Inject
    public ApplicationInformationProviderImpl(@ComponentImport final ApplicationProperties applicationProperties,
                                              final LicenseChecker licenseChecker) {
        this.applicationProperties = applicationProperties;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public Map<String, Object> getApplicationInformation(final String servletPath) {
        // Defaults to no licence, so the licence check is not run on this path.
        return getApplicationInformation(servletPath, false);
    }

    @Override
    public Map<String, Object> getApplicationInformation(final String servletPath, final boolean includeLicense) {
        // LinkedHashMap keeps the keys in insertion order, so they come out in the order they are
        // put here.
        final Map<String, Object> information = new LinkedHashMap<>();
        information.put("platformId", applicationProperties.getPlatformId());
        information.put("displayName", applicationProperties.getDisplayName());
        information.put("version", applicationProperties.getVersion());
        information.put("baseUrl", applicationProperties.getBaseUrl());
        information.put("servletPath", servletPath);
        // The "license" key is absent, not null, when the licence is not requested.
        if (includeLicense) {
            information.put("license", licenseChecker.checkLicense());
        }
        return information;
    }

    /**
     * Jira has no read-only mode; Confluence's is not consulted.
     */
    @Override
    public MutableApplicationInformation getMutableApplicationInformation() {
        // The same flag on every call, and nothing of the host is queried.
        return new MutableApplicationInformation(false);
    }
}
