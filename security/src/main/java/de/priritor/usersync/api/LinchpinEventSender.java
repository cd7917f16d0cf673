package de.priritor.usersync.api;

/**
 * Hands the users of a sync on to Linchpin (Confluence intranet) when it is installed; no Linchpin is present here,
 * so a sync carries none.
 */
public interface LinchpinEventSender {
}
