// Stand-in for UPM's licence errors (the ones the app tells apart).
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    VERSION_MISMATCH
}
