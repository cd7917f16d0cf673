/*
 * Implements the profile adapter interface by doing nothing: reads and updates return the builder
 * they were given, unchanged, and no attributes are offered. It serves as the fallback delegate
 * when the real profile services are absent, and it is also registered as a component for
 * Bitbucket and Bamboo.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
@BambooComponent
public class NoOpCommunardoUserProfileAdapter implements CommunardoUserProfileAdapter {
    private final static Logger logger = LoggerFactory.getLogger(NoOpCommunardoUserProfileAdapter.class);

    @Override
    public AtlasUserBuilder readProfileAttributes(final @Nonnull String userKey,
                                                  final @Nonnull AtlasUserBuilder atlasUserBuilder) {
        logger.debug("I don't do nothing here to read attributes");
        // Returning the same builder lets callers chain on the result exactly as they would with
        // the real adapter.
        return atlasUserBuilder;
    }

    @Override
    public AtlasUserResultBuilder updateProfileAttributes(final @Nonnull String userKey, final @Nonnull AtlasUser atlasUser,
                                                    final @Nonnull AtlasUserResultBuilder atlasUserResultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        logger.debug("I don't do nothing here to update attributes");
        // No messages or operation are recorded, so the result reflects only what other adapters
        // did.
        return atlasUserResultBuilder;
    }

    @Override
    public Map<Integer, String> getAvailableAttributes() {
        // The map is immutable and empty, so callers see no profile attributes and must not add to
        // it.
        return Collections.emptyMap();
    }
}
