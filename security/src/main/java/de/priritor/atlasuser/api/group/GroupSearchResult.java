/*
 * Outcome of a group search. It is either a successful page with its start index, total count and
 * groups, or a failure that carries the exception.
 */
package de.priritor.atlasuser.api.group;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GroupSearchResult {
  private final boolean success;
  private int startIndex;
  private int totalGroupCount;
  @Nonnull private Collection<AtlasGroup> groups = Collections.emptyList();
  @Nullable private Exception exception;

  public GroupSearchResult(
      final int startIndex,
      final int totalGroupCount,
      @Nullable final Collection<AtlasGroup> groups) {
    this.startIndex = startIndex;
    this.totalGroupCount = totalGroupCount;
    // A null collection keeps the empty-list default, so getGroups and getCount never see null.
    if (groups != null) {
      this.groups = groups;
    }
    this.success = true;
  }

  /**
   * The failure form leaves groups empty and both counts at 0.
   */
  public GroupSearchResult(Exception e) {
    this.exception = e;
    this.success = false;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getTotalGroupCount() {
    return totalGroupCount;
  }

  @Nonnull
  public Collection<AtlasGroup> getGroups() {
    return groups;
  }

  /**
   * Size of this page only. For example, startIndex 20 with 10 groups out of 55 gives 10 here and
   * 55 from getTotalGroupCount.
   */
  public int getCount() {
    return groups.size();
  }

  public boolean isSuccess() {
    return success;
  }

  @Nullable
  public Exception getException() {
    return exception;
  }
}
