/*
 * Gives the users found by a search, iterable as optionals, together with a size and a
 * cancellation flag. It also offers paged retrieval, which can fail with
 * AtlasUserOperationFailedException, and iterators over core attribute maps and keys.
 */
package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface UserSearchResult extends Iterable<Optional<AtlasUser>> {

  int size();

  boolean isCancelled();

  @Nonnull
  List<Optional<AtlasUser>> retrievePage(int startIndex, int maxResults) throws AtlasUserOperationFailedException;

  @Nonnull
  Iterator<Map<String,String>> coreAttributesIterator();

  @Nonnull
  Iterator<String> keysIterator();

  @Nonnull
  List<String> getUserKeys();

}
