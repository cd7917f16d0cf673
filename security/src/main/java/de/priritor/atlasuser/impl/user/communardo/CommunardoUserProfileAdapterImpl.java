/*
 * Maps the elements of the Communardo user profile app onto user attributes, in both directions.
 * Each attribute key is the COMMUNARDO_UP prefix plus the element name. Reading and updating each
 * run inside a SAL transaction. They take the current element list from one tracked OSGi service
 * and the per-user values from another. Both services are fetched from their trackers on every
 * call, not held. Updating compares each prefixed attribute with the stored value. A changed value
 * is written, or, when a simulated builder is given, the change is recorded there instead.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.communardo.atlassian.plugins.userprofile.external.api.model.UppProfileElement;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementDataManager;
import de.communardo.atlassian.plugins.userprofile.external.api.service.UppProfileElementManager;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the services of the Communardo user profile app; loading this class fails with a NoClassDefFoundError when
 * the app is missing.
 */
public class CommunardoUserProfileAdapterImpl implements CommunardoUserProfileAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CommunardoUserProfileAdapterImpl.class);

    private final TransactionTemplate transactionTemplate;
    /**
     * Each tracker's service is fetched and cast to the element manager or the data manager type
     * at the point of use.
     */
    private final ServiceTracker<?, ?> mgrTracker;
    private final ServiceTracker<?, ?> dataMgrTracker;

    public CommunardoUserProfileAdapterImpl(final TransactionTemplate transactionTemplate,
                                            final ServiceTracker<?, ?> mgrTracker,
                                            final ServiceTracker<?, ?> dataMgrTracker) {
        this.transactionTemplate = transactionTemplate;
        this.mgrTracker = mgrTracker;
        this.dataMgrTracker = dataMgrTracker;
    }

    @Override
    public AtlasUserBuilder readProfileAttributes(final @Nonnull String userKey, final @Nonnull AtlasUserBuilder atlasUserBuilder) {
        return transactionTemplate.execute(() -> {
            final UppProfileElementDataManager dataManager = (UppProfileElementDataManager) dataMgrTracker.getService();
            for (final UppProfileElement element : getProfileElements()) {
                final String value = dataManager.getValue(userKey, element.getId());
                // Elements with no stored value for this user add no attribute at all.
                if (value != null) {
                    atlasUserBuilder.with(AtlasUserKeys.PREFIX_COMMUNARDO_UP + element.getName(), value);
                }
            }
            return atlasUserBuilder;
        });
    }

    @Override
    public AtlasUserResultBuilder updateProfileAttributes(final @Nonnull String userKey,
                                                          final @Nonnull AtlasUser atlasUser,
                                                          final @Nonnull AtlasUserResultBuilder atlasUserResultBuilder,
                                                          final @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        return transactionTemplate.execute(() -> {
            final UppProfileElementDataManager dataManager = (UppProfileElementDataManager) dataMgrTracker.getService();
            // Index of element name to id. If two elements share a name, the later one's id wins,
            // since put replaces the earlier entry.
            final Map<String, Integer> elementIds = new LinkedHashMap<>();
            getProfileElements().forEach(element -> elementIds.put(element.getName(), element.getId()));

            for (final String key : atlasUser.getAttributeKeys()) {
                if (!key.startsWith(AtlasUserKeys.PREFIX_COMMUNARDO_UP)) {
                    continue;
                }
                // Strips the prefix to get the element name, so PREFIX_COMMUNARDO_UP +
                // "Department" looks up "Department".
                final Integer elementId = elementIds.get(key.substring(AtlasUserKeys.PREFIX_COMMUNARDO_UP.length()));
                if (elementId == null) {
                    // A name with no matching element is reported as a message on the result and
                    // skipped. It does not abort the update.
                    atlasUserResultBuilder.addMessage("No Communardo profile element for " + key);
                    continue;
                }
                final Set<String> values = atlasUser.getAttributeValues(key);
                // Only the first value in the set's iteration order is used. An empty set gives
                // null, which means the stored value is to be removed.
                final String value = values.isEmpty() ? null : values.iterator().next();
                // Unchanged values are skipped, including null against no stored value. They are
                // neither written nor counted as updates.
                if (Objects.equals(value, dataManager.getValue(userKey, elementId))) {
                    continue;
                }
                logger.debug("Updating {} of user {}", key, userKey);
                // In simulation the stored data is left untouched and only the builder for the
                // predicted user changes.
                if (simulatedResultingUserBuilder != null) {
                    if (value == null) {
                        simulatedResultingUserBuilder.without(key);
                    } else {
                        simulatedResultingUserBuilder.with(key, value);
                    }
                } else if (value == null) {
                    dataManager.removeValue(userKey, elementId);
                } else {
                    dataManager.setValue(userKey, elementId, value);
                }
                // Each changed attribute marks the result through updatedIfNotAdded, whether the
                // change was simulated or written.
                atlasUserResultBuilder.updatedIfNotAdded();
            }
            return atlasUserResultBuilder;
        });
    }

    @Override
    public Map<Integer, String> getAvailableAttributes() {
        final Map<Integer, String> attributes = new LinkedHashMap<>();
        // Ids map to names in the order the element manager returns them.
        getProfileElements().forEach(element -> attributes.put(element.getId(), element.getName()));
        return attributes;
    }

    private Iterable<UppProfileElement> getProfileElements() {
        return ((UppProfileElementManager) mgrTracker.getService()).getProfileElements();
    }
}
