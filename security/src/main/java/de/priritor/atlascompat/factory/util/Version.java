/*
 * Turns a version string into major and minor numbers by splitting on dots and reading the leading
 * digits of the first two parts. The original string is kept for toString.
 */
package de.priritor.atlascompat.factory.util;

/**
 * Major and minor number of a version string like "8.20.1" or "4.5.0-m0001".
 */
public class Version
{
    private final String version;
    private final int majorVersion;
    private final int minorVersion;

    private Version(String version, int majorVersion, int minorVersion)
    {
        this.version = version;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public static Version of(String version)
    {
        // Example: "4.5.0-m0001" splits into "4", "5" and "0-m0001", giving major 4 and minor 5;
        // "8" has one part, so minor is 0.
        String[] parts = version.split("\\.");
        return new Version(version, leadingNumber(parts[0]), parts.length > 1 ? leadingNumber(parts[1]) : 0);
    }

    private static int leadingNumber(String part)
    {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
        {
            end++;
        }
        // A part with no leading digit, such as "m1" or "", gives 0. A digit run too large for an
        // int makes parseInt throw NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    @Override
    public String toString()
    {
        return version;
    }
}
