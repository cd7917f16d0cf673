/*
 * Reads and writes a Jira user's attributes in the atlas user model. Legacy property set entries
 * stored as jira.meta.* and atlasuser.* appear as JIRA.PROP.* and JIRA.HIDDEN.* attributes, entity
 * properties appear as JIRA.EPROP.*, and service desk organizations, profile data and pictures are
 * handled by the adapters held here. Both reading and updating first resolve the Jira user from
 * the crowd user's name and directory id, then fill or apply the builders passed in. Updating runs
 * property set, entity properties, organizations, profile and picture in that order, and stops
 * after any of the first three if the result reports FAILED. When a simulated builder is given,
 * changes are recorded there instead of being written, while reads and validations still hit Jira.
 */
package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.crowd.model.user.User;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.api.JiraServiceDeskApi;
import de.priritor.atlascompat.api.exception.AtlasCompatApiException;
import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.HostProduct;
import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.UserKeyProvider;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ApplicationAttributeAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Maps user properties, entity properties, service desk organizations and profile data of Jira users.
 *
 * Attributes which start with atlasuser. are stored with a different prefix ("HIDDEN" != "PROP")
 * @see UserPropertyManager and {@link EntityPropertyService}
 */
@JiraComponent
public class JiraApplicationAttributeAdapter implements ApplicationAttributeAdapter, HostProductProvider {
	private static final Logger logger = LoggerFactory.getLogger(JiraApplicationAttributeAdapter.class);

	/**
	 * Attribute-side prefix, always combined with "JIRA.": the stored key jira.meta.phone appears
	 * as the attribute JIRA.PROP.phone and maps back the same way.
	 */
	private static final String PREFIX_PROPERTIES = "PROP.";
	/**
	 * These are really stored with prefix "jira.meta."
	 */
	private static final String JIRA_PREFIX_PROPERTIES = "jira.meta.";

	/**
	 * Attribute-side prefix for hidden entries: the stored key atlasuser.x appears as
	 * JIRA.HIDDEN.x and maps back to atlasuser.x on update.
	 */
	private static final String PREFIX_HIDDEN_PROPERTY = "HIDDEN.";
	/**
	 * These are really stored with prefix "atlasuser."
	 */
	private static final String JIRA_PREFIX_HIDDEN_PROPERTY = "atlasuser.";

	/**
	 * Public because the validator also recognises entity-property attributes by it; the full
	 * attribute prefix is JIRA.EPROP., followed by the entity property key unchanged.
	 */
	public final static String PREFIX_ENTITY_PROPERTIES = "EPROP.";


	private final UserManager jiraUserManager;
	private final UserPropertyManager userPropertyManager;
	private final UserPropertyService userPropertyService;
	private final UserKeyService userKeyService;
	private final AtlasCompatApiFactory atlasCompatApiFactory;
	/**
	 * Supplies the acting administrator for entity property calls and the execution user for
	 * organization assignment.
	 */
	private final JiraUtil jiraUtil;
	private final CommunardoUserProfileAdapter communardoUserProfileAdapter;
	private final JiraProfilePictureAdapter jiraProfilePictureAdapter;

	/**
	 * The user manager is imported under the bean name jiraUserManager; every collaborator is
	 * stored as given, without null checks.
	 */
	@Autowired
	public JiraApplicationAttributeAdapter(
		@JiraImport(value = "jiraUserManager") final UserManager jiraUserManager,
		@JiraImport final UserPropertyManager userPropertyManager,
		@JiraImport final UserPropertyService userPropertyService,
		@JiraImport final UserKeyService userKeyService,
		final AtlasCompatApiFactory atlasCompatApiFactory,
		final JiraUtil jiraUtil,
		final CommunardoUserProfileAdapter communardoUserProfileAdapter,
		final JiraProfilePictureAdapter jiraProfilePictureAdapter) {
		this.jiraUserManager = jiraUserManager;
		this.userPropertyManager = userPropertyManager;
		this.userPropertyService = userPropertyService;
		this.userKeyService = userKeyService;
		this.atlasCompatApiFactory = atlasCompatApiFactory;
		this.jiraUtil = jiraUtil;
		this.communardoUserProfileAdapter = communardoUserProfileAdapter;
		this.jiraProfilePictureAdapter = jiraProfilePictureAdapter;
	}

	@Override
	public HostProduct getHostProduct() {
		return HostProduct.JIRA;
	}

	/**
	 * An empty list, so this adapter declares no fixed keys; the keys it reads come from whatever
	 * the property set and entity properties hold at runtime.
	 */
	@Override
	public Collection<String> getKeys() {
		return Collections.emptyList();
	}

	@Nullable
	@Override
	public String getUserKeyForUsername(@Nonnull final String username) {
		// The user key service's result is returned unchanged, including null when the name has no
		// key.
		return this.userKeyService.getKeyForUsername(username);
	}

	@Nullable
	@Override
	public String getUsernameForKey(@Nonnull final String key) {
		final ApplicationUser applicationUser = this.jiraUserManager.getUserByKey(key);
		// No Jira user with this key yields null rather than an exception.
		if (applicationUser == null) {
			return null;
		}
		return applicationUser.getUsername();
	}

	@Nullable
	@Override
	public UserKeyProvider.UsernameAndDirectory getUsernameAndDirectoryForUserKey(@Nonnull final String userKey) {
		final ApplicationUser applicationUser = this.jiraUserManager.getUserByKey(userKey);
		if (applicationUser == null) {
			return null;
		}
		// Username and directory id both come from the same user record, so they always belong
		// together.
		return new UserKeyProvider.UsernameAndDirectory(applicationUser.getUsername(), applicationUser.getDirectoryId());
	}

	/**
	 * Collects properties and maps them to JIRA.PROP. and JIRA.HIDDEN.
	 *
	 * @param crowdUser reference about what to read
	 * @param atlasUserBuilder target to write results to
	 * @param knownKeys a list of known UserKeys, may be {@code null}
	 * @return {@code atlasUserBuilder}
	 */
	@Override
	public AtlasUserBuilder readApplicationAttributes(
		final User crowdUser,
		final AtlasUserBuilder atlasUserBuilder,
		@Nullable final Collection<String> knownKeys) {
		// The lookup is scoped to the crowd user's directory, so a same-named user in another
		// directory is not matched; with no match the builder is returned untouched.
		final ApplicationUser jiraUser = this.jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());

		if (jiraUser != null) {
			// The user key is added for every found user, whether or not any properties exist.
			atlasUserBuilder.with("ATTR_USER_KEY", jiraUser.getKey());
			// -------------------------------------------------------------------------------------------
			// old default propertyset
			// -------------------------------------------------------------------------------------------
			final PropertySet propertySet = this.userPropertyManager.getPropertySet(jiraUser);

			// Only string-typed entries are listed, so properties of other types are never read.
			for (final Object keyObj: propertySet.getKeys(PropertySet.STRING)) {
				final String key = (String) keyObj;
				// Visible entries drop their stored prefix: jira.meta.phone with value 123 becomes
				// JIRA.PROP.phone=123. A null value leaves the attribute out.
				if (key.startsWith(JIRA_PREFIX_PROPERTIES)) {
					final String value = propertySet.getString(key);
					if (value != null) {
						final String shortenedKey = key.substring(JIRA_PREFIX_PROPERTIES.length());
						atlasUserBuilder.with("JIRA." + PREFIX_PROPERTIES + shortenedKey, value);
					}
				} else if (key.startsWith(JIRA_PREFIX_HIDDEN_PROPERTY)) {
					// Hidden entries are mapped the same way: atlasuser.x becomes JIRA.HIDDEN.x.
					final String value = propertySet.getString(key);
					final String shortenedKey = key.substring(JIRA_PREFIX_HIDDEN_PROPERTY.length());
					atlasUserBuilder.with("JIRA." + PREFIX_HIDDEN_PROPERTY + shortenedKey, value);
				} else {
					// Keys with neither prefix never reach the builder.
					logger.debug("Skipping property {}", key);
				}
			}
			// -------------------------------------------------------------------------------------------
			// entity properties
			// -------------------------------------------------------------------------------------------
			this.readEntityProperties(atlasUserBuilder, jiraUser);

			// Profile data and picture come last, both keyed by the Jira user key and writing into
			// the same builder.
			this.communardoUserProfileAdapter.readProfileAttributes(jiraUser.getKey(), atlasUserBuilder);
			this.jiraProfilePictureAdapter.readProfilePictureAttributes(jiraUser.getKey(), atlasUserBuilder);
		}
		return atlasUserBuilder;
	}

	/**
	 * Reads every entity property with a system administrator as the acting user. If none is
	 * found, entity properties are simply omitted and the rest of the read continues.
	 */
	private void readEntityProperties(final AtlasUserBuilder atlasUserBuilder, final ApplicationUser jiraUser) {
		final Optional<ApplicationUser> execUserOpt = this.jiraUtil.findSystemAdmin();
		if (!execUserOpt.isPresent()) {
			logger.error("Could not find any user with System Administrator privileges!");
			return;
		}
		final ApplicationUser execUser = execUserOpt.get();
		// Keys are listed first, then each property is fetched on its own.
		final EntityPropertyService.PropertyKeys<?> keys = this.userPropertyService.getPropertiesKeys(execUser, jiraUser.getKey());

		for (final String propertyKey: keys.getKeys()) {
			final EntityPropertyService.PropertyResult propertyResult = this.userPropertyService.getProperty(execUser, jiraUser.getKey(), propertyKey);
			// getOrNull turns an absent fugue Option into null; such keys are only logged and
			// never added.
			final EntityProperty entityProperty = propertyResult.getEntityProperty().getOrNull();
			if (entityProperty != null) {
				final String propertyValue = entityProperty.getValue();
				// The raw stored string becomes the value: key prefs holding {"a":1} becomes
				// JIRA.EPROP.prefs={"a":1}.
				final String completeKey = "JIRA." + PREFIX_ENTITY_PROPERTIES + propertyKey;
				atlasUserBuilder.with(completeKey, propertyValue);
			} else {
				logger.warn("key {} has null-value for user {}", propertyKey, jiraUser.getUsername());
			}
		}
	}

	/**
	 * Updates the entity properties of the target user.
	 *  @param atlasUser "JIRA." + PREFIX_ENTITY_PROPERTIES prefixed attributes are mapped to the properties
	 * @param applicationUser target user
	 * @param atlasUserResultBuilder update operation result
	 * @param simulatedResultingUserBuilder result info, if needed
	 */
	private void updateEntityProperties(
		final AtlasUser atlasUser,
		@Nonnull final ApplicationUser applicationUser,
		final AtlasUserResultBuilder atlasUserResultBuilder,
		@Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
		// Unlike reading, a missing administrator records an OPERATION_FAILED error, and no entity
		// property is touched.
		final Optional<ApplicationUser> execUserOpt = this.jiraUtil.findSystemAdmin();
		if (!execUserOpt.isPresent()) {
			logger.error("Could not find any user with System Administrator privileges, cannot update entity property");
			atlasUserResultBuilder.errorString("Could not find any user with System Administrator privileges, cannot update entity property")
				.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
			return;
		}
		final ApplicationUser execUser = execUserOpt.get();

		// Only JIRA.EPROP. attributes are handled; what follows that prefix is the entity property
		// key.
		atlasUser.getAttributeKeys().stream().filter((key) -> key.startsWith("JIRA." + PREFIX_ENTITY_PROPERTIES)).forEach((key) -> {
			// An attribute key present without a value means delete; a value means create or
			// update.
			final String value = atlasUser.get(key).orElse(null);
			final String propertyKey = key.substring(("JIRA." + PREFIX_ENTITY_PROPERTIES).length());

			if (value != null) {
				// CREATE OR UPDATE
				String currentValue = null;
				// The current value is fetched first, so an unchanged value causes neither a write
				// nor an UPDATED operation.
				final EntityPropertyService.PropertyResult propertyResult = this.userPropertyService.getProperty(execUser, applicationUser.getKey(), propertyKey);
				final Option<EntityProperty> entityPropertyOpt = propertyResult.getEntityProperty();
				if (entityPropertyOpt.isDefined()) {
					currentValue = entityPropertyOpt.get().getValue();
				}

				if (!Objects.equals(value, currentValue)) {
					final EntityPropertyService.PropertyInput propertyInput = new EntityPropertyService.PropertyInput(value, propertyKey);
					// Validation also runs in simulation, so a simulated result reports the same
					// validation errors a real run would.
					final EntityPropertyService.SetPropertyValidationResult validationResult = this.userPropertyService.validateSetProperty(execUser, applicationUser.getKey(), propertyInput);
					if (validationResult.isValid()) {
						if (simulatedResultingUserBuilder == null) {
							// setProperty takes the validation result itself, so the validation
							// step must always come first.
							this.userPropertyService.setProperty(execUser, validationResult);
						} else {
							// In simulation, the resulting attribute is recorded under its
							// original JIRA.EPROP. key.
							simulatedResultingUserBuilder.with(key, value);
						}
						atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
					} else {
						atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
						// The error text starts with the attribute key and joins all validation
						// messages with commas, for example JIRA.EPROP.x: m1,m2.
						atlasUserResultBuilder.errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
					}
				} // else: no change necessary
			} else {
				// DELETE
				final EntityPropertyService.PropertyKeys<?> currentKeys = this.userPropertyService.getPropertiesKeys(execUser, applicationUser.getKey());
				// Deletion is attempted only when the property currently exists, so removing an
				// absent property records nothing.
				if (currentKeys.getKeys().contains(propertyKey)) {
					// does only the delete-validation: whether execUser is allowed to delete on target user
					final EntityPropertyService.DeletePropertyValidationResult validationResult = this.userPropertyService.validateDeleteProperty(execUser, applicationUser.getKey(), propertyKey);
					if (validationResult.isValid()) {
						if (simulatedResultingUserBuilder == null) {
							this.userPropertyService.deleteProperty(execUser, validationResult);
						} else {
							simulatedResultingUserBuilder.without(key);
						}
						atlasUserResultBuilder.operation(AtlasUserResult.Operation.UPDATED);
					} else {
						atlasUserResultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
						atlasUserResultBuilder.errorString(key + ": " + String.join(",", validationResult.getErrorCollection().getErrorMessages()));
					}
				} // else: Property was already removed
			}
		});
	}

	/**
	 * Updates the property set, entity properties, service desk organizations and profile data of the user.
	 *
	 * @param crowdUser a reference which user to map attributes to
	 * @param atlasUser attributes
	 * @param resultBuilder to hold the result
	 * @param simulatedResultingUserBuilder receives the simulated result instead of applying changes, if given
	 * @return {@code resultBuilder}, nothing more
	 */
	@Override
	public AtlasUserResultBuilder updateApplicationAttributes(
		final User crowdUser,
		final AtlasUser atlasUser,
		final AtlasUserResultBuilder resultBuilder,
		@Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {

		// Uses the same directory-scoped lookup as reading; with no user the result builder is
		// returned without changes.
		final ApplicationUser applicationUser = this.jiraUserManager.findUserInDirectory(crowdUser.getName(), crowdUser.getDirectoryId());

		if (applicationUser != null) {
			// The steps run in a fixed order; the FAILED checks after each of the first three skip
			// all later steps, profile and picture included.
			this.updatePropertySet(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);

			if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
				return resultBuilder;
			}

			this.updateEntityProperties(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);

			if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
				return resultBuilder;
			}

			this.updateSdOrganizations(atlasUser, applicationUser, resultBuilder, simulatedResultingUserBuilder);
			if (resultBuilder.getOperation() == AtlasUserResult.Operation.FAILED) {
				return resultBuilder;
			}

			// No FAILED check separates these last two steps, so the picture update runs even
			// after the profile update.
			this.communardoUserProfileAdapter.updateProfileAttributes(applicationUser.getKey(), atlasUser, resultBuilder, simulatedResultingUserBuilder);
			this.jiraProfilePictureAdapter.updateProfilePicture(atlasUser, applicationUser.getKey(), resultBuilder, simulatedResultingUserBuilder);
		}

		return resultBuilder;
	}

	private void updatePropertySet(
		@Nonnull final AtlasUser atlasUser,
		@Nonnull final ApplicationUser applicationUser,
		final AtlasUserResultBuilder resultBuilder,
		@Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
		// Fetching the property set and all writes share one try block, so one of these exceptions
		// ends processing of the remaining keys and is recorded with its exception info.
		try {
			final PropertySet propertySet = this.userPropertyManager.getPropertySet(applicationUser);
			// Every JIRA. key is passed on; updateProperty skips those that are neither PROP. nor
			// HIDDEN.
			atlasUser.getAttributeKeys().stream().filter((key) -> key.startsWith("JIRA.")).forEach((key) -> {
				this.updateProperty(propertySet, key, atlasUser, resultBuilder, simulatedResultingUserBuilder);
			});
		} catch (final IllegalArgumentException | IllegalStateException | PropertyException e) {
			resultBuilder.errorString("Reading PropertySet failed: " + e.getMessage())
				.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED)
				.exceptionInfo(ExceptionInfo.from(e));
		}
	}

	/**
	 * Maps one attribute back to its stored key, compares it with the stored value, then writes,
	 * removes, or records the change in simulation.
	 */
	private void updateProperty(final PropertySet propertySet, final String key, final AtlasUser atlasUser, final AtlasUserResultBuilder resultBuilder, @Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
		if (key.startsWith("JIRA." + PREFIX_PROPERTIES) ||
			key.startsWith("JIRA." + PREFIX_HIDDEN_PROPERTY)) {
			final String propertyKey;
			if (key.startsWith("JIRA." + PREFIX_PROPERTIES)) {
				// JIRA.PROP.phone maps to jira.meta.phone; JIRA.HIDDEN.x maps to atlasuser.x.
				propertyKey = JIRA_PREFIX_PROPERTIES + key.substring(("JIRA." + PREFIX_PROPERTIES).length());
			} else {
				propertyKey = JIRA_PREFIX_HIDDEN_PROPERTY + key.substring(("JIRA." + PREFIX_HIDDEN_PROPERTY).length());
			}

			// The stored value is read before comparing, so an equal value produces no write and
			// no operation change.
			final String propertyValue = propertySet.getString(propertyKey);
			final Optional<String> valueOpt = atlasUser.get(key);

			if (valueOpt.isPresent()) {
				final String value = valueOpt.get();
				if (!Objects.equals(value, propertyValue)) {
					if (simulatedResultingUserBuilder == null) {
						logger.debug("{}/{} Updating: {} with {}", key, propertyKey, propertyValue, value);
						propertySet.setString(propertyKey, value);
					} else {
						simulatedResultingUserBuilder.with(key, value);
					}
					// An ADDED operation set earlier is kept rather than replaced by UPDATED.
					if (!resultBuilder.getOperation().equals(AtlasUserResult.Operation.ADDED)) {
						resultBuilder.operation(AtlasUserResult.Operation.UPDATED);
					}
				} else {
					logger.debug("{}/{} No change necessary: {} {}", key, propertyKey, value, propertyValue);
				}
			} else {
				// A key present without a value removes the stored property, or drops the
				// attribute in simulation.
				logger.debug("Removing property {}/{}", key, propertyKey);
				if (simulatedResultingUserBuilder == null) {
					propertySet.remove(propertyKey);
				} else {
					simulatedResultingUserBuilder.without(key);
				}
			}
		} else {
			// Other JIRA. keys, such as JIRA.EPROP. or JIRA.ATTR_ORGANIZATIONS, are handled by
			// their own steps.
			logger.debug("Skipping attribute {}", key);
		}
	}

	private void updateSdOrganizations(
		@Nonnull final AtlasUser atlasUser,
		@Nonnull final ApplicationUser applicationUser,
		@Nonnull final AtlasUserResultBuilder resultBuilder,
		@Nullable final AtlasUserBuilder simulatedResultingUserBuilder) {
		final Set<String> organizations = atlasUser.getAttributeValues("JIRA.ATTR_ORGANIZATIONS");
		// An empty set means nothing to do; this method only assigns organizations and never
		// unassigns the user from one.
		if (organizations.isEmpty()) {
			// nothing to do
			return;
		}

		final Optional<JiraServiceDeskApi> jiraServiceDeskApi = this.atlasCompatApiFactory.getJiraServiceDeskApi();
		// A missing service desk API or admin user only adds a message, without marking the
		// operation failed, so profile and picture updates still run.
		if (!jiraServiceDeskApi.isPresent()) {
			resultBuilder.addMessage("Assigning organization failed because serviceDeskManagerService is null.");
			return;
		}

		final String noAdminUserMessage = "No admin user found with permission for organization assignment.";
		final ApplicationUser adminUser = this.jiraUtil.findExecutionUser(true);
		if (adminUser == null) {
			resultBuilder.addMessage(noAdminUserMessage);
			return;
		}

		// JIRA.ATTR_ORGANIZATIONS_CREATE is parsed leniently: only "true", in any case, enables
		// creation; absent or any other text means false.
		final boolean createOrganizations = Boolean.parseBoolean(atlasUser.get("JIRA.ATTR_ORGANIZATIONS_CREATE").orElse(String.valueOf(false)));
		if (simulatedResultingUserBuilder != null) {
			// in simulation only add organisations that are either present or if organisations are forced to be created
			final List<String> orgListForResult = new ArrayList<>();
			for (final String organization: organizations) {
				try {
					// An organization counts if creation is allowed or it already exists: with
					// creation off and organizations A and B where only A exists, the simulated
					// attribute becomes [A].
					if (createOrganizations || jiraServiceDeskApi.get().isOrganizationPresent(organization, adminUser.getKey())) {
						orgListForResult.add(organization);
					}
				} catch(final AtlasCompatApiException e) {
					logger.info("Organization '{}' was not assigned to user '{}'", organization, applicationUser.getName(), e);
					resultBuilder.addMessage(noAdminUserMessage);
				}
			}
			// drop the attribute when no organization is present (or might be created)
			if (orgListForResult.isEmpty()) {
				// With nothing left, the attribute is dropped rather than set to an empty list.
				simulatedResultingUserBuilder.without("JIRA.ATTR_ORGANIZATIONS");
			} else {
				simulatedResultingUserBuilder.with("JIRA.ATTR_ORGANIZATIONS", orgListForResult);
			}
		} else {
			for (final String organization: organizations) {
				try {
					// Each organization is attempted separately; an exception for one only adds a
					// message, and the loop goes on to the next.
					jiraServiceDeskApi.get().assignUserToOrganization(applicationUser.getKey(), adminUser.getKey(), organization, createOrganizations);
				} catch (final AtlasCompatApiException e) {
					logger.info("Organization '{}' was not assigned to user '{}'", organization, applicationUser.getName(), e);
					resultBuilder.addMessage(noAdminUserMessage);
				}
			}
		}
	}
}
