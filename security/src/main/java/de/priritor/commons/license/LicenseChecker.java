/*
 * Decides whether the app may run by turning the host's plugin license into a LicenseStatus.
 * Enforcement is read once in the constructor from the licensingEnabled plugin property, and while
 * it is off every check returns an unenforced status. Otherwise the check walks through these
 * cases in order: no license installed, no error, expired (split into evaluation, Data Center and
 * other hosts), version mismatch, and any other error. Any exception becomes an unlicensed status.
 */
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
 * Check for License Status of Apps
 */
@Component("licenseChecker")
public class LicenseChecker {

    public static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    private final PluginLicenseManager pluginLicenseManager;
    private final HostLicenseInformation hostLicenseInformation;
    private final boolean enforceLicense;

    @Autowired
    public LicenseChecker(@ComponentImport final PluginLicenseManager pluginLicenseManager,
                          @ComponentImport final HostLicenseInformation hostLicenseInformation) {

        this.pluginLicenseManager = pluginLicenseManager;
        this.hostLicenseInformation = hostLicenseInformation;
        // parseBoolean is true only for "true" in any letter case, so a missing or misspelled
        // property leaves licensing off; because the flag is final, a changed property only takes
        // effect in a new instance.
        if (Boolean.parseBoolean(PluginProperties.get("licensingEnabled"))) {
            this.enforceLicense = true;
            logger.info("License is enforced");
        } else {
            this.enforceLicense = false;
            logger.info("License is not enforced");
        }

    }

    /**
     * check for license
     *
     * @return LicenseStatus
     */
    public LicenseStatus checkLicense() {
        try {
            // Wrapping doCheck means callers always get a status object; after an exception it is
            // unlicensed and, through the builder default, enforced.
            return doCheck();
        }
        catch (final Exception e) {
            logger.error("Got an exception during license check", e);
            return LicenseStatus.builder()
                .licensed(false)
                .message("Encountered exception during license check:\n" + e.getMessage())
                .build();
        }
    }

    private LicenseStatus doCheck() {

        if (!this.enforceLicense) {
            // Licensed stays false here, so callers must look at enforced before licensed.
            return LicenseStatus.builder()
                .enforced(false)
                .message("License is not enforced")
                .build();
        }

        if (!this.pluginLicenseManager.getLicense().isDefined()) {
            return LicenseStatus.builder()
                .enforced(true)
                .licensed(false)
                .message("No License installed")
                .build();
        }

        final PluginLicense license = this.pluginLicenseManager.getLicense().get();

        // Only logs and does not affect the returned status; the value labelled Error in the
        // message is the host edition, or "No Error" when the host reports none.
        if (logger.isDebugEnabled()) {

            // Just for debugging
            String errorString;
            if (hostLicenseInformation.getEdition().isDefined()) {
                errorString = this.hostLicenseInformation.getEdition().get().toString();
            } else {
                errorString = "No Error";
            }


            logger.debug(
                "Host Datacenter: {}, valid: {}, validForDc: {}, DC: {}, Error: {}",
                this.hostLicenseInformation.isDataCenter(),
                license.isValid(),
                license.isValidForDc(),
                license.isDataCenter(),
                errorString
            );

        }

        // An empty error option means the license is valid; the support entitlement number is
        // copied when present.
        if (!license.getError().isDefined()) {

            // There is a valid license
            return LicenseStatus.builder()
                    .enforced(true)
                    .licensed(true)
                    .evaluation(license.isEvaluation())
                    .message("License is valid")
                    .supportEntitlementNumber(license.getSupportEntitlementNumber())
                    .build();
        }

        // Handle the different kinds of error situations
        final LicenseError error = license.getError().get();

        // The error branches below leave enforced at the builder default of true.
        if (error == LicenseError.EXPIRED) {

            if (license.isEvaluation()) {
                return LicenseStatus.builder()
                    .licensed(false)
                    .message("Evaluation License is expired")
                    .evaluation(true)
                    .supportEntitlementNumber(license.getSupportEntitlementNumber())
                    .build();
            }

            // On a Data Center host an expired license blocks the app, while on other hosts it
            // stays licensed with the warning flag set.
            if (this.hostLicenseInformation.isDataCenter()) {
                return LicenseStatus.builder()
                    .licensed(false)
                    .message("Data Center License is expired")
                    .supportEntitlementNumber(license.getSupportEntitlementNumber())
                    .build();
            } else {
            // Outside Data Center an expired license still lets the app work, with a warning
                 return LicenseStatus.builder()
                                .licensed(true)
                                .warning(true)
                                .message("License is expired but still valid here")
                                .supportEntitlementNumber(license.getSupportEntitlementNumber())
                                .build();
            }
        }

        if (error == LicenseError.VERSION_MISMATCH) {
            return LicenseStatus.builder()
                .licensed(false)
                .message("This license is valid for older versions only. The App will not work.")
                .supportEntitlementNumber(license.getSupportEntitlementNumber())
                .build();
        }

        // Any remaining error kind is unlicensed, with the enum constant's name appended after
        // "License Error: ".
        return LicenseStatus.builder()
            .licensed(false)
            .message("License Error: " +  error.name())
            .supportEntitlementNumber(license.getSupportEntitlementNumber())
            .build();
    }

}
