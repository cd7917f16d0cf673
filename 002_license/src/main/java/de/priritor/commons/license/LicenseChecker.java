package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Handles the license checking
 *
 */
@Component("licenseChecker")
public class LicenseChecker {
    public static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    private final PluginLicenseManager pluginLicenseManager;
    private final HostLicenseInformation hostLicenseInformation;
    private final boolean enforceLicense;

    @Autowired
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager,
                          @ComponentImport HostLicenseInformation hostLicenseInformation) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostLicenseInformation = hostLicenseInformation;
        if (Boolean.parseBoolean(PluginProperties.get("licensingEnabled"))) {
            enforceLicense = true;
            logger.info("License is enforced");
        } else {
            enforceLicense = false;
            logger.info("License is not enforced");
        }

    }

    /**
     * Checks if a valid license is present.
     *
     * @return the status of the installed license
     */
    public LicenseStatus checkLicense() {
        try {
            return doCheck();
        } catch (Exception e) {
            logger.error("Got an exception during license check", e);
            return LicenseStatus.builder().licensed(false)
                    .message("Encountered exception during license check:\n" + e.getMessage())
                    .build();
        }
    }

    private LicenseStatus doCheck() {
        if (!enforceLicense) {
            return LicenseStatus.builder().enforced(false).message("License is not enforced").build();
        }
        if (!pluginLicenseManager.getLicense().isDefined()) {
            return LicenseStatus.builder().enforced(true).licensed(false).message("No License installed").build();
        } else {    // a license is installed, it is either valid or has an error

            final PluginLicense license = pluginLicenseManager.getLicense().get();

            if (logger.isDebugEnabled()) {
                String errorString;
                if (hostLicenseInformation.getEdition().isDefined()) {
                    errorString = hostLicenseInformation.getEdition().get().toString();
                } else {
                    errorString = "No Error";
                }

                logger.debug("Host Datacenter: {}, valid: {}, validForDc: {}, DC: {}, Error: {}", hostLicenseInformation.isDataCenter(), license.isValid(), license.isValidForDc(), license.isDataCenter(), errorString);
            }

            if (!license.getError().isDefined()) {  // no errors in the license so it must be valid
                return LicenseStatus.builder().enforced(true).licensed(true).evaluation(license.isEvaluation())
                        .message("License is valid").build();
            } else {    // there is an error in the license we need to distinguish the different errors
                final LicenseError error = license.getError().get();
                if (error == LicenseError.EXPIRED) {
                    if (license.isEvaluation()) {
                        return LicenseStatus.builder().licensed(false).message("Evaluation License is expired").evaluation(true).build();
                    } else {
                        if (hostLicenseInformation.isDataCenter()) { // an expired license is not accepted on data center
                            return LicenseStatus.builder().licensed(false).message("Data Center License is expired").build();
                        } else { // outside data center an expired license is still accepted, with a warning
                            return LicenseStatus.builder().licensed(true).warning(true).message("License is expired but still valid here").build();
                        }
                    }
                } else if (error == LicenseError.VERSION_MISMATCH) {
                    return LicenseStatus.builder().licensed(false).message("This license is valid for older versions only. The App will not work.").build();
                } else {
                    return LicenseStatus.builder().licensed(false).message("License Error: " + error.name()).build();
                }
            }
        }
    }
}
