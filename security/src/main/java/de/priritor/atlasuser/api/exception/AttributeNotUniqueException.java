/*
 * Checked exception for one attribute value found on two users. The message names the attribute,
 * its value and both users, and points to further reading. The four values are also kept in
 * fields, so callers can act on them without parsing the message.
 */
package de.priritor.atlasuser.api.exception;

import javax.annotation.Nonnull;

public class AttributeNotUniqueException extends Exception {

  @Nonnull private final String attributeName;
  @Nonnull private final String attributeValue;
  @Nonnull private final String user1;
  @Nonnull private final String user2;

  public AttributeNotUniqueException(
      @Nonnull String attributeName,
      @Nonnull String attributeValue,
      @Nonnull String user1,
      @Nonnull String user2) {
    // The message is built inline because the call to super must be the first statement of the
    // constructor, before any field is set.
    super(
        "Attribute "
            + attributeName
            + " with value "
            + attributeValue
            + " is found on "
            + user1
            + " and "
            + user2
            + ". Please read the following article for more details and how to resolve this: https://wiki.vendor.example/go/usersync/attributenotuniqueexception");
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
    this.user1 = user1;
    this.user2 = user2;
  }

  @Nonnull
  public String getAttributeName() {
    return this.attributeName;
  }

  @Nonnull
  public String getAttributeValue() {
    return this.attributeValue;
  }

  @Nonnull
  public String getUser1() {
    return this.user1;
  }

  @Nonnull
  public String getUser2() {
    return this.user2;
  }
}
