/*
 * Gives the number of user licenses still available, as one count per product or Jira application.
 */
package de.priritor.atlasuser.api;

public interface LicenseCountProvider {

  int getAvailableConfluenceUserLicenses();

  int getAvailableBitbucketUserLicenses();

  int getAvailableJiraCoreUserLicenses();

  int getAvailableJiraSoftwareUserLicenses();

  int getAvailableJSMUserLicenses();
}
