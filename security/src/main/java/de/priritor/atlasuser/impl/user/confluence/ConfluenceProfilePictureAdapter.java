/*
 * Keeps a Confluence user's profile picture in step with the ATTR_PROFILE_PICTURE_DATA attribute,
 * given as "hash;base64". updateProfilePicture parses that value and derives a filename from the
 * hash. It reuses an attachment on the user's personal information whose name starts with that
 * filename, or uploads a new one inside a transaction. It then assigns the picture while acting as
 * an execution user and removes stale "atlas-user-" attachments. A non-null simulation builder
 * stops uploads and cleanup and only records a placeholder filename, and
 * readProfilePictureAttributes reads back the filename of the currently assigned picture.
 */
package de.priritor.atlasuser.impl.user.confluence;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.ThreadLocalProfilePictureCache;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AbstractProfilePictureAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnstableApiUsage")
@ConfluenceComponent
public class ConfluenceProfilePictureAdapter extends AbstractProfilePictureAdapter {

    /**
     * Matched by prefix in assignAttachmentIfExists, so any attachment whose name begins with
     * "default.svg" counts as the default avatar.
     */
    public static final String DEFAULT_AVATAR_FILENAME = "default.svg";

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceProfilePictureAdapter.class);

    private final AttachmentManager attachmentManager;
    private final UserAccessor userAccessor;
    private final TransactionTemplate transactionTemplate;
    private final PersonalInformationManager personalInformationManager;
    private final ConfluenceUtil confluenceUtil;

    @Autowired
    public ConfluenceProfilePictureAdapter(@ConfluenceImport final AttachmentManager attachmentManager,
                                           @ConfluenceImport final UserAccessor userAccessor,
                                           @ConfluenceImport final TransactionTemplate transactionTemplate,
                                           @ConfluenceImport final PersonalInformationManager personalInformationManager,
                                           final ConfluenceUtil confluenceUtil) {
        this.attachmentManager = attachmentManager;
        this.userAccessor = userAccessor;
        this.transactionTemplate = transactionTemplate;
        this.personalInformationManager = personalInformationManager;
        this.confluenceUtil = confluenceUtil;
    }

    @Override
    public void updateProfilePicture(@Nonnull final AtlasUser atlasUser, @Nonnull final String userKey,
                                     @Nonnull AtlasUserResultBuilder resultBuilder, @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // A missing key leaves the picture untouched, while a key that is present but empty resets
        // the user to the default avatar below.
        if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
            logger.debug("No profile picture data supplied, skipping ConfluenceProfilePictureAdapter.");
            return;
        }
        final Optional<String> optionalProfilePictureData = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");
        // Looked up once here and passed to every helper, which all act on the same user.
        final ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));

        if (!optionalProfilePictureData.isPresent() || StringUtil.isNullOrEmpty(optionalProfilePictureData.get())) {
            logger.debug("Empty profile picture supplied, setting default avatar.");
            // Simulation writes nothing and only reports a change. The ternary keeps ADDED for a
            // new user and otherwise turns the operation into UPDATED, and the same rule is used
            // wherever a change is recorded in this class.
            if (simulatedResultingUserBuilder != null) {
                simulatedResultingUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", "filename not available in simulation");
                resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            } else {
                // If no default attachment exists, the assignment stays as it is, but the cleanup
                // still runs.
                assignAttachmentIfExists(DEFAULT_AVATAR_FILENAME, applicationUser, resultBuilder);
                // A null name to keep means every attachment starting with "atlas-user-" is
                // removed.
                cleanupUnusedAttachments(applicationUser, null, resultBuilder);
            }
            return;
        }

        // split drops trailing empty parts, so "ab12;" yields one part and is rejected here,
        // "a;b;c" yields three and is rejected, and ";xyz" yields two and fails the hash check
        // below.
        final String[] dataComponents = optionalProfilePictureData.get().split(";");
        if (dataComponents.length != 2) {
            logger.debug("Malformed data supplied");
            return;
        }

        final String hash = dataComponents[0];
        if (StringUtil.isNullOrEmpty(hash)) {
            logger.debug("Empty hash supplied");
            return;
        }

        final String avatarBase64 = dataComponents[1];
        if (StringUtil.isNullOrEmpty(avatarBase64)) {
            logger.debug("Empty base64 supplied");
            return;
        }

        // The same hash always gives the same filename, which lets an earlier upload be found and
        // reused instead of stored again.
        final String fileName = getFilename(hash);

        // True when the picture is already assigned or when a matching attachment was just
        // assigned, and the early return also skips cleanup.
        if (assignAttachmentIfExists(fileName, applicationUser, resultBuilder)) {
            logger.debug("Existing avatar was assigned");
            return;
        }

        // Reaching this point means an upload would be needed, so simulation stops here without
        // creating anything.
        if (simulatedResultingUserBuilder != null) {
            simulatedResultingUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", "filename not available in simulation");
            resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            return;
        }

        // The IOException is caught inside the callback, so the transaction receives null instead
        // of an exception and the error is recorded on resultBuilder. A null attachment then skips
        // the assignment.
        final Attachment attachment = transactionTemplate.execute(() -> {
            try {
                return createAttachment(applicationUser, avatarBase64, fileName);
            } catch (IOException e) {
                resultBuilder
                        .addMessage(e.getMessage())
                        .exceptionInfo(ExceptionInfo.from(e))
                        .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            }
            return null;
        });

        if (attachment != null) {
            assignAttachment(attachment, applicationUser, resultBuilder);
        }

        // assignAttachment sets FAILED when no execution user is found, and in that case the old
        // attachments are kept.
        if (resultBuilder.getOperation() != AtlasUserResult.Operation.FAILED) {
            cleanupUnusedAttachments(applicationUser, fileName, resultBuilder);
        }
    }

    /**
     * Checks the currently assigned picture first and returns true without reassigning if its name
     * starts with filename. Otherwise it scans the latest attachment versions and assigns the
     * first one whose name matches that prefix.
     */
    private boolean assignAttachmentIfExists(final String filename, final ConfluenceUser applicationUser, AtlasUserResultBuilder resultBuilder) {
        final String filenameOfAssignedProfilePicture = getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue());
        if (filenameOfAssignedProfilePicture != null && filenameOfAssignedProfilePicture.startsWith(filename)) {
            return true;
        }

        // getOrCreatePersonalInformation may create the personal information object as a side
        // effect of this lookup.
        final PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        final List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);
        for (Attachment latestVersionsOfAttachment : latestVersionsOfAttachments) {
            final String attachmentFileName = latestVersionsOfAttachment.getFileName();
            if (attachmentFileName.startsWith(filename)) {
                assignAttachment(latestVersionsOfAttachment, applicationUser, resultBuilder);
                return true;
            }
        }
        return false;
    }

    /**
     * Only attachments whose names start with "atlas-user-" are candidates, so a stored
     * "default.svg" always survives. For example, with avatarToKeep "atlas-user-ab12" and files
     * "atlas-user-ab12.png", "atlas-user-99ff.png" and "default.svg", only "atlas-user-99ff.png"
     * is removed.
     */
    private void cleanupUnusedAttachments(final ConfluenceUser applicationUser, final String avatarToKeep, AtlasUserResultBuilder resultBuilder) {
        final PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        final List<Attachment> latestVersionsOfAttachments = attachmentManager.getLatestVersionsOfAttachments(personalInformation);
        for (final Attachment attachment : latestVersionsOfAttachments) {
            if (!attachment.getFileName().startsWith("atlas-user-")) {
                continue;
            }
            if (avatarToKeep != null && attachment.getFileName().startsWith(avatarToKeep)) {
                continue;
            }
            logger.debug("Remove attachment with filename `{}`", attachment.getFileName());
            attachmentManager.removeAttachmentFromServer(attachment);
            // Each removal counts as a change, even when the assigned picture itself stayed the
            // same.
            resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
        }
    }

    /**
     * The MIME type is detected from the encoded string before decoding, and the file size is the
     * length of the decoded bytes. The attachment is created as version 1 on the user's personal
     * information.
     */
    private Attachment createAttachment(final ConfluenceUser applicationUser, final String avatarBase64, final String fileName) throws IOException {
        final String mimeType = detectMimeType(avatarBase64);
        final byte[] image = Base64.getDecoder().decode(avatarBase64);
        final PersonalInformation personalInformation = personalInformationManager.getOrCreatePersonalInformation(applicationUser);
        final Attachment attachment = new Attachment();
        attachment.setVersion(1);
        attachment.setMediaType(mimeType);
        attachment.setFileName(fileName);
        attachment.setVersionComment("Uploaded Profile Picture");
        attachment.setFileSize(image.length);
        attachment.setContainer(personalInformation);
        try (final InputStream is = new ByteArrayInputStream(image)) {
            // The null argument means there is no previous version, so this stores a fresh
            // attachment.
            attachmentManager.saveAttachment(attachment, null, is);
        } catch (IOException e) {
            logger.debug("Error saving attachment data: {} ", e.getMessage(), e);
            // Rethrown so the transaction callback in updateProfilePicture can record the error on
            // the result.
            throw e;
        }
        return attachment;
    }

    private void assignAttachment(final Attachment attachment, final ConfluenceUser applicationUser, AtlasUserResultBuilder resultBuilder) {
        logger.debug("Setting custom avatar {} for user {}", attachment.getFileName(), applicationUser.getName());

        // Setting the picture runs as this execution user, and the error text treats it as an
        // admin user.
        final Optional<ConfluenceUser> executionUserOptional = confluenceUtil.findExecutionUser();
        if (!executionUserOptional.isPresent()) {
            resultBuilder.operation(AtlasUserResult.Operation.FAILED);
            resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            resultBuilder.errorString("Cannot set profile picture for user because we could not find an admin user to do so");
            return;
        }
        // asUser returns an AutoCloseable, so try-with-resources closes it once
        // setUserProfilePicture returns or throws.
        try (final AutoCloseable ignored = AuthenticatedUserThreadLocal.asUser(executionUserOptional.get())) {
            userAccessor.setUserProfilePicture(applicationUser, attachment);
        } catch (Exception e) {
            logger.warn("Failed setting profile picture", e);
            resultBuilder
                    .addMessage("Failed setting profile picture: " + e.getMessage())
                    .exceptionInfo(ExceptionInfo.from(e))
                    .errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            return;
        }

        // Caches the new picture for the current thread so that later lookups on this thread see
        // it.
        ThreadLocalProfilePictureCache.cacheHasProfilePicture(applicationUser, new ProfilePictureInfo(attachment));

        // Reads the assignment back and counts it as a change only if the stored filename equals
        // this attachment's name.
        if (Objects.equals(attachment.getFileName(), getFilenameOfAssignedProfilePicture(applicationUser.getKey().getStringValue()))) {
            logger.debug("Profile picture was added or updated");
            resultBuilder.operation(resultBuilder.getOperation() == AtlasUserResult.Operation.ADDED ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
        } else {
            logger.debug("Profile picture was not added or updated");
        }
    }

    @Override
    public void readProfilePictureAttributes(@Nonnull String userKey, @Nonnull AtlasUserBuilder atlasUserBuilder) {
        // Leaves the attribute unset when the user is unknown or has no picture assigned.
        String filenameOfAssignedProfilePicture = getFilenameOfAssignedProfilePicture(userKey);
        if (filenameOfAssignedProfilePicture != null) {
            atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", filenameOfAssignedProfilePicture);
        }
    }

    /**
     * Returns null for an unknown user key or for a user with no assigned picture, and callers
     * treat null as "nothing assigned".
     */
    private String getFilenameOfAssignedProfilePicture(final String userKey) {
        final ConfluenceUser applicationUser = userAccessor.getUserByKey(new UserKey(userKey));
        if (applicationUser == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not load user profile picture filename because ConfluenceUser is null.");
            }
            return null;
        }
        final ProfilePictureInfo userProfilePicture = userAccessor.getUserProfilePicture(applicationUser);
        if (userProfilePicture == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not load user profile picture filename because no profile picture is assigned.");
            }
            return null;
        }
        final String fileName = userProfilePicture.getFileName();
        if (logger.isDebugEnabled()) {
            logger.debug("Current profile picture filename is: {}", fileName);
        }
        return fileName;
    }

}
