package de.priritor.commons.net;

import inet.ipaddr.IPAddressString;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IPRangeChecker {

    private IPRangeChecker() {
    }

    /**
     * @param allowedIpRanges addresses, CIDR subnets or ranges as {@link IPAddressString} reads them; blank ones
     *                        are skipped
     * @return true if the address lies in one of the ranges, or if there is no range at all
     */
    public static boolean isInRange(@Nonnull final String remoteAddress, @Nullable final List<String> allowedIpRanges) {
        // A null list, null entries and blank entries are dropped. The remaining entries are
        // trimmed before they are parsed.
        final List<String> ranges = allowedIpRanges == null ? List.of() : allowedIpRanges.stream()
            .filter(range -> range != null && !range.trim().isEmpty())
            .collect(Collectors.toList());
        // With no usable range, every address passes, so an empty configuration allows all.
        if (ranges.isEmpty()) {
            return true;
        }
        final IPAddressString address = new IPAddressString(remoteAddress);
        // Each range is parsed again on every call. The check stops at the first range that
        // contains the address.
        return ranges.stream().anyMatch(range -> new IPAddressString(range.trim()).contains(address));
    }
}
