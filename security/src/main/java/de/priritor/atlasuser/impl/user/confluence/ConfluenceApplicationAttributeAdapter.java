/*
 * Maps user attributes between the generic user model and Confluence storage. It covers user
 * detail properties (keys "CONFLUENCE.UD.<key>"), text content properties on the user's personal
 * information ("CONFLUENCE.CP.<key>"), the last successful login time, and data passed on to the
 * profile plugin adapter and the profile picture adapter. Reads copy stored values into an
 * AtlasUserBuilder. Updates compare each incoming value with the stored one and, on a difference,
 * either write it or, when a simulated builder is given, record it only in that builder; a change
 * marks the result UPDATED unless it is already ADDED. The class also resolves user keys,
 * usernames and directories.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceApplicationAttributeAdapter implements ApplicationAttributeAdapter,HostProductProvider {
    private final static Logger logger = LoggerFactory.getLogger(ConfluenceApplicationAttributeAdapter.class);
    private final UserDetailsManager userDetailsManager;
    private static final String PREFIX_USER_DETAILS = "UD.";
    private static final String PREFIX_CONTENT_PROPERTY = "CP.";
    /**
     * Any create request carrying this attribute is rejected by prepareForCreate.
     */
    public static final String ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION = "CONFLUENCE.createWithThisKey";
    /**
     * Max length of a stored attribute value; longer values are trimmed
     */
    private static final int MAX_SIZE = 254;

    private final UserAccessor userAccessor;
    /**
     * Unqualified profile keys, gathered once at construction; profile keys added to Confluence
     * later are not read until the component is rebuilt.
     */
    private final Collection<String> userDetailsKeys;
    /**
     * The same keys with the "CONFLUENCE.UD." prefix, as reported by getKeys; content property
     * keys are not included.
     */
    private final List<String> qualifiedKeys;
    private final ContentPropertyManager contentPropertyManager;
    private final PersonalInformationManager personalInformationManager;
    private final LoginManager loginManager;
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;
    private final ConfluenceIndexer confluenceIndexer;
    private final ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter;
    private final CrowdService crowdService;

    @Autowired
    public ConfluenceApplicationAttributeAdapter(final @ConfluenceImport UserDetailsManager userDetailsManager,
                                                 final @ConfluenceImport UserAccessor userAccessor,
                                                 final @ConfluenceImport ContentPropertyManager contentPropertyManager,
                                                 final @ConfluenceImport PersonalInformationManager personalInformationManager,
                                                 final @ConfluenceImport LoginManager loginManager,
                                                 final @ConfluenceImport ConfluenceIndexer confluenceIndexer,
                                                 final @ConfluenceImport CrowdService crowdService,
                                                 final CommunardoUserProfileAdapter communardoUserProfileAdapter,
                                                 final ConfluenceProfilePictureAdapter confluenceProfilePictureAdapter) {
        this.userDetailsManager = userDetailsManager;
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.personalInformationManager = personalInformationManager;
        this.loginManager = loginManager;
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
        this.confluenceIndexer = confluenceIndexer;
        this.crowdService = crowdService;
        this.confluenceProfilePictureAdapter = confluenceProfilePictureAdapter;

        // This must run after userDetailsManager is assigned, because getUserDetailsKeys reads
        // that field.
        this.userDetailsKeys = getUserDetailsKeys();
        this.qualifiedKeys = userDetailsKeys.stream().map(key -> "CONFLUENCE." +
                                                                 PREFIX_USER_DETAILS + key
        ).collect(Collectors.toList());
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.CONFLUENCE;
    }

    @Override
    public Collection<String> getKeys() {
        return qualifiedKeys;
    }

    @Nullable
    @Override
    public String getUserKeyForUsername(@Nonnull String username) {
        // Returns null for an unknown username instead of throwing, so callers must handle the
        // absence.
        ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
        if(confluenceUser == null)
            return null;
        return confluenceUser.getKey().getStringValue();
    }

    @Nullable
    @Override
    public String getUsernameForKey(@Nonnull String key) {
        // Looks the user up by key; an unknown key yields null.
        ConfluenceUser confluenceUser = userAccessor.getExistingUserByKey(new UserKey(key));
        if(confluenceUser == null)
            return null;
        return confluenceUser.getName();

    }

    @Nullable
    @Override
    public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull String userKey) {
        // Null if either the Confluence user or its Crowd counterpart is missing; the directory id
        // comes from the Crowd user.
        ConfluenceUser user = userAccessor.getUserByKey(new UserKey(userKey));
        if(user == null)
            return null;

        User crowdUser = crowdService.getUser(user.getName());
        if(crowdUser == null)
            return null;
        return new UserKeyProvider.UsernameAndDirectory(crowdUser.getName(), crowdUser.getDirectoryId());
    }

    @Override
    public AtlasUserBuilder readApplicationAttributes(final com.atlassian.crowd.model.user.User crowdUser,
                                                      AtlasUserBuilder atlasUserBuilder,
                                                      Collection<String> knownKeys) {

        ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());
        // The user key is always written first; the later lookups also use it to address the
        // profile plugin and picture data.
        atlasUserBuilder.with("ATTR_USER_KEY", confluenceUser.getKey().getStringValue());

        // Only non-null detail values are added, so an unset property is absent from the builder
        // rather than empty.
        userDetailsKeys.forEach(key -> {
            String value = userDetailsManager.getStringProperty(confluenceUser, key);
            if (value != null) {
                atlasUserBuilder.with("CONFLUENCE." + PREFIX_USER_DETAILS + key, value);
            }
        });

        // Read the content properties:
        readContentProperties(confluenceUser, atlasUserBuilder, knownKeys);

        // A missing login record or date yields NO_TIMESTAMP_AVAILABLE, and only a positive
        // timestamp is written, so an unknown time never overwrites the attribute.
        long lastAuthenticated = getLastAuthenticatedFromApplicationLevel(crowdUser);
        // Only update if there is a value:
        if (lastAuthenticated > 0) {
            atlasUserBuilder.with("ATTR_CONFLUENCE_LAST_AUTHENTICATED", String.valueOf(lastAuthenticated));
        }

        // The returned builder is not used; the call is given the same builder that this method
        // returns.
        communardoUserProfileAdapter.readProfileAttributes(confluenceUser.getKey().getStringValue(), atlasUserBuilder);

        confluenceProfilePictureAdapter.readProfilePictureAttributes(confluenceUser.getKey().getStringValue(), atlasUserBuilder);

        return atlasUserBuilder;
    }

    @Override
    public long getLastAuthenticatedFromApplicationLevel(final com.atlassian.crowd.model.user.User crowdUser) {
        // The result is epoch milliseconds from Date.getTime().
        final LoginInfo loginInfo = loginManager.getLoginInfo(crowdUser.getName());
        if (null != loginInfo) {
            final Date lastSuccessfulLoginDate = loginInfo.getLastSuccessfulLoginDate();
            if (lastSuccessfulLoginDate != null) {
                return lastSuccessfulLoginDate.getTime();
            }
        }

        return AtlasUserKeys.NO_TIMESTAMP_AVAILABLE;
    }

    @Override
    public AtlasUserResultBuilder updateApplicationAttributes(final com.atlassian.crowd.model.user.User crowdUser,
                                                        final AtlasUser atlasUser,
                                                        final AtlasUserResultBuilder resultBuilder,
                                                    @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        final ConfluenceUser confluenceUser = userAccessor.getUserByName(crowdUser.getName());
        // Order of updates: user details, content properties, profile plugin attributes, then the
        // profile picture, all sharing one result builder and one optional simulated builder.
        updateUserDetails(atlasUser, confluenceUser, resultBuilder, simulatedResultingUserBuilder);
        updateContentProperties(atlasUser, confluenceUser, resultBuilder, simulatedResultingUserBuilder);
        communardoUserProfileAdapter.updateProfileAttributes(confluenceUser.getKey().getStringValue(), atlasUser, resultBuilder, simulatedResultingUserBuilder);

        confluenceProfilePictureAdapter.updateProfilePicture(atlasUser, confluenceUser.getKey().getStringValue(), resultBuilder, simulatedResultingUserBuilder);

        return resultBuilder;
    }

    /**
     * For each "CONFLUENCE.UD." attribute, the prefix is stripped (for example
     * "CONFLUENCE.UD.phone" becomes "phone"). An empty value set removes the property, or in
     * simulation drops the key from the simulated user, and a removal does not mark the result
     * UPDATED.
     */
    private void updateUserDetails(AtlasUser atlasUser, ConfluenceUser confluenceUser,
                                   final AtlasUserResultBuilder resultBuilder,
                                   @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

        final String detailsPrefix = "CONFLUENCE." + PREFIX_USER_DETAILS;
        atlasUser.getAttributeKeys().stream().filter(key -> key.startsWith(detailsPrefix)).forEach(key -> {
            String strippedKey = key.substring(detailsPrefix.length());
            final Set<String> values = atlasUser.getAttributeValues(key);

            if (values.isEmpty()) {
                if (simulatedResultingUserBuilder != null) {
                    simulatedResultingUserBuilder.without(key);
                } else {
                    userDetailsManager.removeProperty(confluenceUser, strippedKey);
                }
                return;
            }

            // Only one value is stored; which element is "first" depends on the set's iteration
            // order.
            String atlasUserValue = values.iterator().next();
            if (values.size() > 1) {
                logger.warn("{} contains more than one value, using {}", key, atlasUserValue);
            }

            if (atlasUserValue.length() >= MAX_SIZE) {
                atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                logger.warn("Trimmed value for {} to {}", key, atlasUserValue);
            }

            final String currentValue = userDetailsManager.getStringProperty(confluenceUser, strippedKey);
            // Objects.equals treats a missing current property (null) as different, so a new value
            // is always written.
            if (!Objects.equals(atlasUserValue, currentValue)) {
                if (simulatedResultingUserBuilder != null) {
                    simulatedResultingUserBuilder.with(key, atlasUserValue);
                } else {
                    userDetailsManager.setStringProperty(confluenceUser, strippedKey, atlasUserValue);
                }
                // ADDED takes precedence, so an attribute change during creation does not
                // downgrade the operation to UPDATED.
                if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                }
            }
        });
    }

    /**
     * Reads the content properties whose keys are contained in the known keys
     * @param confluenceUser
     * @param atlasUserBuilder
     * @param knownKeys
     */
    private void readContentProperties(final ConfluenceUser confluenceUser,
                                       final AtlasUserBuilder atlasUserBuilder, final Collection<String> knownKeys) {
        // Keys arrive qualified; only "CONFLUENCE.CP." ones are kept, with the prefix stripped.
        final Collection<String> filteredKeys = filterContentPropertyKeys(knownKeys);
        if(filteredKeys.isEmpty())
            return;

        // Users without personal information have no content properties to read
        final UserKey userKey = confluenceUser.getKey();
        // Checking first keeps a read from creating personal information through
        // getOrCreatePersonalInformation below.
        if(!personalInformationManager.hasPersonalInformation(userKey))
            return;
        final PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(confluenceUser);

        for(String key : filteredKeys) {
            final String value = contentPropertyManager.getTextProperty(personalInformation, key);

            if(value != null) {
                atlasUserBuilder.with("CONFLUENCE." + PREFIX_CONTENT_PROPERTY + key, value);
            }
        }
    }

    /**
     * Applies "CONFLUENCE.CP." attributes to the user's personal information and re-indexes it
     * once if any value really changed. Removals, like user details, do not mark the result
     * UPDATED.
     */
    private void updateContentProperties(final AtlasUser atlasUser, final ConfluenceUser confluenceUser,
                                         final AtlasUserResultBuilder resultBuilder,
                                         @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

        final String contentPropertyPrefix = "CONFLUENCE." + PREFIX_CONTENT_PROPERTY;

        List<String> cupKeys = atlasUser.getAttributeKeys().stream().filter(attributeKey -> attributeKey.startsWith(contentPropertyPrefix)).collect(Collectors.toList());
        if(cupKeys.isEmpty()) {
            debug(atlasUser, "No keys for ContentProperties");
            return;
        }

        // a simulation creates no personal information: a user without one has no content properties yet
        final PersonalInformation personalInformation = simulatedResultingUserBuilder != null && !personalInformationManager.hasPersonalInformation(confluenceUser.getKey())
                ? null : personalInformationManager.getOrCreatePersonalInformation(confluenceUser);

        // Collected across the loop so the indexer runs at most once per call.
        boolean propChanged = false;
        debug(atlasUser, "Content property keys: {}", String.join(",", cupKeys));
        for (String key : cupKeys) {
            final String strippedKey = key.substring(contentPropertyPrefix.length());
            final Set<String> values = atlasUser.getAttributeValues(key);

            if (values.isEmpty()) {
                debug(atlasUser, "Removing property {}", strippedKey);
                if (simulatedResultingUserBuilder == null) {
                    // Only reached when not simulating, so personalInformation here came from
                    // getOrCreatePersonalInformation and is not null.
                    contentPropertyManager.removeProperty(personalInformation, strippedKey);
                } else {
                    simulatedResultingUserBuilder.without(key);
                }
                continue;
            }

            // As with user details, one value from the set is used and the rest are logged and
            // ignored.
            String atlasUserValue = values.iterator().next();
            if (values.size() > 1) {
                logger.warn("{}: {} contains more than one value, using {}", atlasUser.getName(), key, atlasUserValue);
            }

            if (atlasUserValue.length() >= MAX_SIZE) {
                atlasUserValue = atlasUserValue.substring(0, MAX_SIZE);
                logger.warn("{} Trimmed value for {} to {}", atlasUser.getName(), key, atlasUserValue);
            }

            // In a simulation for a user without personal information there is nothing stored, so
            // every non-empty value counts as a change.
            final String currentValue = personalInformation == null ? null : contentPropertyManager.getTextProperty(personalInformation, strippedKey);
            debug(atlasUser, "Value for {} is '{}'", strippedKey, currentValue);

            if (!Objects.equals(atlasUserValue, currentValue)) {
                debug(atlasUser, "Updating value from '{}' to '{}' for key {}...", currentValue, atlasUserValue, strippedKey);
                if (simulatedResultingUserBuilder == null) {
                    contentPropertyManager.setTextProperty(personalInformation, strippedKey, atlasUserValue);
                } else {
                    simulatedResultingUserBuilder.with(key, atlasUserValue);
                }

                debug(atlasUser, "Updated value from {} to {} for key {}", currentValue, atlasUserValue, strippedKey);
                if (resultBuilder.getOperation() != AtlasUserResult.Operation.ADDED) {
                    resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
                }
                propChanged = true;
            } else {
                debug(atlasUser, "Value {} for key {} is not changed", currentValue, strippedKey);
            }
        }

        // Only real (non-simulated) changes need a re-index
        if (propChanged && simulatedResultingUserBuilder == null) {
            debug(atlasUser, "Properties updated, triggering index()");
            // The indexer is given the personal information object that holds the properties.
            confluenceIndexer.index(personalInformation);
        }
    }


    @Override
    public AtlasUserResultBuilder prepareForCreate(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, boolean simulate) {
        // Without the creation-key attribute the builder passes through unchanged; simulate does
        // not affect the outcome.
        if(!atlasUser.containsKey(ATTRIBUTE_CONFLUENCE_KEY_FOR_CREATION))
            return resultBuilder;

        // createWithThisKey is no longer supported
        resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
                     .errorString("Key CONFLUENCE.createWithThisKey is no longer supported.");

        return resultBuilder;
    }

    private Collection<String> getUserDetailsKeys() {
        final List<String> ret = new ArrayList<>();
        // Keys from all profile groups are concatenated in group order; a key listed in two groups
        // appears twice.
        userDetailsManager.getProfileGroups().forEach(group -> ret.addAll(userDetailsManager.getProfileKeys(group)));
        return Collections.unmodifiableCollection(ret);
    }

    @Override
    public boolean canSearchMembershipsForMultipleGroups() {
        // Reports that memberships cannot be searched for several groups in one call.
        return false;
    }

    /**
     * This method will take a Collection of keys and return all keys that denote content properties,
     * with the content property prefix removed.
     * The resulting keys can be used with the content property manager.
     * @param keys The keys to filter. These will still contain the prefix.
     * @return All content property keys without prefix.
     */
    @Nonnull
    public static Collection<String> filterContentPropertyKeys(@Nullable final Collection<String> keys) {
        // Null or empty input returns an immutable empty list. Otherwise, for example,
        // ["CONFLUENCE.CP.team", "CONFLUENCE.UD.phone"] yields ["team"].
        if(keys == null || keys.isEmpty())
            return Collections.emptyList();

        final String contentPropertyPrefix = "CONFLUENCE." + PREFIX_CONTENT_PROPERTY;
        List<String> returnList = new ArrayList<>();
        for(String key : keys) {
            if(key.startsWith(contentPropertyPrefix)) {
                returnList.add(key.substring(contentPropertyPrefix.length()));
            }
        }

        return returnList;
    }

    /**
     * Prepends the user reference's find-by value as the first placeholder argument, so "Removing
     * property {}" logs as "<value>: Removing property team"; the argument list is built only when
     * debug logging is on.
     */
    private void debug(final AtlasUser atlasUser, final String message, final Object... data) {
        if(logger.isDebugEnabled()) {
            String logString = "{}: " + message;
            final List<Object> al = new ArrayList<>();
            al.add(atlasUser.getReference().getFindByAttributeValue());
            al.addAll(Arrays.asList(data));
            logger.debug(logString,  al.toArray());
        }
    }
}
