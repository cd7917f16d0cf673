/*
 * Holds the string keys under which user attributes are stored. It also holds the application
 * prefixes that set apart keys of different applications, and sentinel directory and application
 * values. Two static lookups work over these keys: isUnique tells whether an attribute can pick
 * out a single user, and getNameForUi turns a key into a label for display. The private
 * constructor means the class is only used through its static members.
 */
package de.priritor.atlasuser.api.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public final class AtlasUserKeys {

  /**
   * Attribute constants to be used everywhere when referencing the users attributes
   *
   */
  public static final String ATTRIBUTE_EMAIL = "ATTR_EMAIL";
  public static final String ATTRIBUTE_FULLNAME = "ATTR_FULLNAME";
  public static final String ATTRIBUTE_FIRSTNAME = "ATTR_FIRSTNAME";
  public static final String ATTRIBUTE_LASTNAME = "ATTR_LASTNAME";
  /**
   * The stored value is "ATTR_NAME" and differs from the constant's name, so match keys through
   * the constant rather than by spelling out the string.
   */
  public static final String ATTRIBUTE_USERNAME = "ATTR_NAME";
  public static final String ATTRIBUTE_NEW_USERNAME = "ATTR_NEW_NAME";
  public static final String ATTRIBUTE_ID = "ATTR_ID";
  public static final String ATTRIBUTE_USER_KEY = "ATTR_USER_KEY";
  public static final String ATTRIBUTE_ADDITIONAL_ID = "ATTR_ADDITIONAL_ID";
  public static final String ATTRIBUTE_ACTIVE = "ATTR_ACTIVE";
  public static final String ATTRIBUTE_IS_IGNORE_ACTIVE_ON_UPDATE = "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE";
  public static final String ATTRIBUTE_GROUPS = "ATTR_GROUPS";
  public static final String ATTRIBUTE_IS_CREATE_GROUPS = "ATTR_IS_CREATE_GROUPS";
  public static final String ATTRIBUTE_CREATE_GROUPS_WITH_TAGS = "ATTR_CREATE_GROUPS_WITH_TAGS";
  public static final String ATTRIBUTE_IS_KEEP_GROUPS = "ATTR_IS_KEEP_GROUPS";
  public static final String ATTRIBUTE_GROUPS_TO_KEEP = "ATTR_GROUPS_TO_KEEP";
  public static final String ATTRIBUTE_PASSWORD = "ATTR_PASSWORD";
  /**
   * Uses an ATLAS_USER_ prefix instead of ATTR_, and getNameForUi shows it as "Time of Sync".
   */
  public static final String ATTRIBUTE_TIMESTAMP = "ATLAS_USER_TIMESTAMP";
  public static final String ATTRIBUTE_SIMULATE_TIMESTAMP = "ATLAS_USER_SIMULATE_TIMESTAMP";
  /**
   * These keys keep a plain or dotted form without the ATTR_ prefix, so code that filters keys by
   * that prefix will not see them.
   */
  public static final String ATTRIBUTE_LAST_AUTHENTICATED = "lastAuthenticated";
  public static final String ATTRIBUTE_BITBUCKET_LAST_AUTHENTICATED = "ATTR_BITBUCKET_LAST_AUTHENTICATED";
  public static final String ATTRIBUTE_CONFLUENCE_LAST_AUTHENTICATED = "ATTR_CONFLUENCE_LAST_AUTHENTICATED";
  public static final String ATTRIBUTE_LOGIN_COUNT = "login.count";
  public static final String ATTRIBUTE_LOGIN_LAST_LOGIN_MILLIS = "login.lastLoginMillis";
  public static final String ATTRIBUTE_LAST_ACTIVITY_MILLIS = "lastActivityMillis";
  public static final String ATTRIBUTE_LAST_AUTH_CONSOLIDATED = "ATTR_LAST_AUTH_CONSOLIDATED";
  public static final String ATTRIBUTE_LAST_KNOWN_ACTIVITY = "ATTR_LAST_KNOWN_ACTIVITY";

  public static final String ATTRIBUTE_IS_ANONYMIZED = "ATTR_IS_ANONYMIZED";

  /**
   * Shares the "login." prefix with the login count and last login keys, but its constant name has
   * no ATTRIBUTE_ in front.
   */
  public static final String PREVIOUS_LOGIN_MILLIS = "login.previousLoginMillis";
  public static final String CURRENT_FAILED_COUNT = "login.currentFailedCount";

  public static final String ATTRIBUTE_PROFILE_PICTURE_DATA = "ATTR_PROFILE_PICTURE_DATA";
  public static final String ATTRIBUTE_PROFILE_PICTURE_FILENAME = "ATTR_PROFILE_PICTURE_FILENAME";
  public static final String ATTRIBUTE_IS_ADMIN = "ATTR_IS_ADMIN";
  public static final String ATTRIBUTE_IS_SYSADMIN = "ATTR_IS_SYSADMIN";

  // prefixes to separate different applications
  public static final String PREFIX_CONFLUENCE = "CONFLUENCE.";
  public static final String PREFIX_JIRA = "JIRA.";

  /**
   * Both parts are compile-time constants, so the value "JIRA.ATTR_ORGANIZATIONS_CREATE" is one
   * too and could serve as a switch case label.
   */
  public static final String ATTRIBUTE_JIRA_ORGANIZATIONS_CREATE = PREFIX_JIRA + "ATTR_ORGANIZATIONS_CREATE";
  public static final String ATTRIBUTE_JIRA_ORGANIZATIONS = PREFIX_JIRA + "ATTR_ORGANIZATIONS";

  // noinspection SpellCheckingInspection
  public static final String PREFIX_BITBUCKET = "BITBUCKET.";
  /**
   * Private, yet still placed in APPLICATION_PREFIXES, so other code reaches the Bamboo, FECRU and
   * NOOP prefixes only through that list.
   */
  private static final String PREFIX_BAMBOO = "BAMBOO.";
  private static final String PREFIX_FECRU = "FECRU.";
  private static final String PREFIX_NOOP = "NOOP.";
  public static final String PREFIX_COMMUNARDO_UP = "COMMUNARDO_UP.";
  /**
   * Seven prefixes in the order written; the unmodifiable wrapper makes any add, remove or set
   * through this list throw UnsupportedOperationException.
   */
  public static final List<String> APPLICATION_PREFIXES = Collections.unmodifiableList(
      Arrays.asList(PREFIX_CONFLUENCE,PREFIX_JIRA,PREFIX_BITBUCKET,PREFIX_BAMBOO,PREFIX_FECRU,PREFIX_NOOP,PREFIX_COMMUNARDO_UP));

  /**
   * Constants for directory ids that aren't actual directory id's used by Atlassian but we define for our internal
   * usage.
   *
   */
  public static final long ANY_DIRECTORY = -1L;
  /**
   * The four sentinels are -1 to -4, each distinct, so a single equality test tells which mode a
   * directory id asks for.
   */
  public static final long NO_DIRECTORY = -2L;
  public static final long ALL_DIRECTORIES = -3L;
  public static final long ANY_DIRECTORY_SEQUENTIAL = -4L;

  /**
   * Constants for applications that aren't actual applications registered in UPM but we define for our internal usage.
   *
   */
  public static final String ANY_APPLICATION = "ANY_APPLICATION";
  public static final String NO_APPLICATION = "NO_APPLICATION";

  public static final String APPLICATION_KEY_CONFLUENCE = "conf";
  public static final String APPLICATION_KEY_BITBUCKET = "stash";

  /**
   * A boxed Long holding -1, the same number as ANY_DIRECTORY, so what -1 means depends on which
   * field it was read from.
   */
  public static final Long NO_TIMESTAMP_AVAILABLE = -1L;

  private AtlasUserKeys() {
    // prefent creating an instance, just a constants class
  }

  /**
   * True only for the id, user key and username keys; every other key gives false, and so does
   * null, because equals is called on the constant.
   */
  public static boolean isUnique(final String attributeName) {
    return ATTRIBUTE_ID.equals(attributeName) || ATTRIBUTE_USER_KEY.equals(attributeName) || ATTRIBUTE_USERNAME.equals(attributeName);
  }

  /**
   * When displaying user attributes in error messages, showing query options, or other CUI interface, return a more
   * human-friendly name for a defined attribute key constant.
   *
   * @param key the name of the attribute as a constant key for an attribute on the AtlasUser object
   * @return a human friendly description of the attribute
   */
  @Nonnull
  public static String getNameForUi(@Nonnull final String key) {
    // The prefix checks come before the switch, so "JIRA.PROP.team" becomes "User Property: team"
    // and never reaches the default case; a null key throws NullPointerException here.
    if (key.startsWith("JIRA.PROP.")) {
      return "User Property: " + key.substring("JIRA.PROP.".length());
    }
    // "CONFLUENCE.UD.dept" gives "User Profile: dept", while other keys starting with
    // PREFIX_CONFLUENCE fall through to the switch.
    if (key.startsWith("CONFLUENCE.UD.")) {
      return "User Profile: " + key.substring("CONFLUENCE.UD.".length());
    }
    // A string switch matches by exact, case-sensitive equality; the literal cases such as
    // "passwordLastChanged" match only keys spelled exactly that way.
    switch (key) {
      case ATTRIBUTE_ACTIVE:
        return "Is User Active?";
      case ATTRIBUTE_IS_SYSADMIN:
        return "Is User System Admin?";
      case ATTRIBUTE_IS_ADMIN:
        return "Is User Admin?";
      case ATTRIBUTE_GROUPS:
        return "Groups";
      case ATTRIBUTE_EMAIL:
        return "Email";
      case ATTRIBUTE_FULLNAME:
        return "Full Name";
      case ATTRIBUTE_LASTNAME:
        return "Lastname";
      case ATTRIBUTE_FIRSTNAME:
        return "Firstname";
      case ATTRIBUTE_USERNAME:
        return "Username";
      case ATTRIBUTE_USER_KEY:
        return "User Key";
      case ATTRIBUTE_ID:
        return "Id of user in directory";
      case ATTRIBUTE_TIMESTAMP:
        return "Time of Sync";
      case "passwordLastChanged":
        return "Last password change (Unix timestamp)";
      case "requiresPasswordChange":
        return "Password change required";
      case "invalidPasswordAttempts":
        return "Failed login attempts";
      case "Unique_ID":
        return "User Sync's unique id for user";
      case ATTRIBUTE_PROFILE_PICTURE_FILENAME:
        return "Profile Picture Filename";
      // Any key without a label, for example ATTR_IS_ANONYMIZED or the JIRA organization keys, is
      // returned unchanged.
      default:
        return key;
    }
  }


}
