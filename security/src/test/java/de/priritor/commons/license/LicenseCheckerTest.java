/*
 * Drives LicenseChecker through the plugin licence manager and the host licence information it
 * reads. Each test sets these up with setLicense and setDataCenter, then reads the LicenseStatus
 * flags, message and support entitlement number. The cases are no licence, a valid one, an expired
 * one in evaluation, on a non-Data Center host and on Data Center, and a version mismatch.
 */
package de.priritor.commons.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.HostLicenseInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

    /**
     * These are fields that JUnit rebuilds for each test, so a licence set in one test does not
     * reach another.
     */
    private final PluginLicenseManager licenseManager = new PluginLicenseManager();
    private final HostLicenseInformation hostLicenseInformation = new HostLicenseInformation();
    private final LicenseChecker licenseChecker = new LicenseChecker(licenseManager, hostLicenseInformation);

    @Test
    void unpaidHostIsNotLicensed() {
        // With no setLicense call, the checker enforces and reports that no licence is installed.
        final LicenseStatus status = licenseChecker.checkLicense();
        assertTrue(status.isEnforced());
        assertFalse(status.isLicensed());
        assertEquals("No License installed", status.getMessage());
    }

    @Test
    void validLicenseIsLicensed() {
        // Going by the asserts, true in the first argument goes with an evaluation status, and the
        // last argument comes back as the support entitlement number.
        licenseManager.setLicense(new PluginLicense(false, false, null, "SEN-1"));
        final LicenseStatus status = licenseChecker.checkLicense();
        assertTrue(status.isLicensed() && status.isEnforced() && !status.isEvaluation() && !status.isWarning());
        assertEquals("SEN-1", status.getSupportEntitlementNumber());
    }

    @Test
    void expiredLicenseDependsOnEvaluationAndDataCenter() {
        // An expired evaluation licence is not licensed.
        licenseManager.setLicense(new PluginLicense(true, false, LicenseError.EXPIRED, null));
        final LicenseStatus evaluation = licenseChecker.checkLicense();
        assertTrue(!evaluation.isLicensed() && evaluation.isEvaluation());

        // An expired non-evaluation licence still counts as licensed, with a warning, while the
        // host is not Data Center.
        licenseManager.setLicense(new PluginLicense(false, false, LicenseError.EXPIRED, "SEN-2"));
        final LicenseStatus server = licenseChecker.checkLicense();
        assertTrue(server.isLicensed() && server.isWarning());

        // The same expired licence on a Data Center host is no longer licensed.
        hostLicenseInformation.setDataCenter(true);
        final LicenseStatus dataCenter = licenseChecker.checkLicense();
        assertFalse(dataCenter.isLicensed());
        assertEquals("Data Center License is expired", dataCenter.getMessage());
    }

    @Test
    void versionMismatchIsNotLicensed() {
        licenseManager.setLicense(new PluginLicense(false, false, LicenseError.VERSION_MISMATCH, "SEN-3"));
        final LicenseStatus status = licenseChecker.checkLicense();
        assertFalse(status.isLicensed());
        // Unlicensed, yet the number is still reported.
        assertEquals("SEN-3", status.getSupportEntitlementNumber());
    }
}
