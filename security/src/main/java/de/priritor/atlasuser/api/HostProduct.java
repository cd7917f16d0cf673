/*
 * The host products the user code tells apart: Jira and Confluence.
 */
package de.priritor.atlasuser.api;

public enum HostProduct {
  JIRA,
  CONFLUENCE
}
