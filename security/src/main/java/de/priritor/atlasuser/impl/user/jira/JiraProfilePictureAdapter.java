package de.priritor.atlasuser.impl.user.jira;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AbstractProfilePictureAdapter;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ProfilePictureAdapter;
import de.priritor.commons.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraProfilePictureAdapter extends AbstractProfilePictureAdapter implements ProfilePictureAdapter {

    public static final String DEFAULT_AVATAR_FILENAME = "Avatar-default.svg";
    private static final Logger logger = LoggerFactory.getLogger(JiraProfilePictureAdapter.class);
    private static final String SYS_ADMIN_NOT_FOUND = "Could not find any user with System Administrator privileges";

    private final JiraUtil jiraUtil;
    private final AvatarService avatarService;
    private final AvatarManager avatarManager;
    private final UserManager jiraUserManager;

    public JiraProfilePictureAdapter(JiraUtil jiraUtil,
                                     @JiraImport AvatarService avatarService,
                                     @JiraImport AvatarManager avatarManager,
                                     @JiraImport("jiraUserManager") UserManager jiraUserManager) {
        this.jiraUtil = jiraUtil;
        this.avatarService = avatarService;
        this.avatarManager = avatarManager;
        this.jiraUserManager = jiraUserManager;
    }

    @Override
    public void updateProfilePicture(@Nonnull AtlasUser atlasUser,
                                     @Nonnull String userKey,
                                     @Nonnull AtlasUserResultBuilder resultBuilder,
                                     @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {

        // An absent attribute leaves the avatar untouched, while a present but empty value resets
        // the user to the default avatar below.
        if (!atlasUser.containsKey("ATTR_PROFILE_PICTURE_DATA")) {
            logger.debug("No profile picture data supplied, skipping JiraProfilePictureAdapter.");
            return;
        }

        Optional<String> optionalProfilePictureData = atlasUser.get("ATTR_PROFILE_PICTURE_DATA");

        ApplicationUser applicationUser = jiraUserManager.getUserByKey(userKey);

        // Every later step needs the Jira user, so an unknown key only adds a message to the
        // result.
        if (applicationUser == null) {
            resultBuilder.addMessage("Could not update profile picture because the ApplicationUser was null.");
            return;
        }

        if (!optionalProfilePictureData.isPresent() || StringUtil.isNullOrEmpty(optionalProfilePictureData.get())) {

            // if no profile picture data provided, set the default avatar and clean up old (unused) avatar files
            logger.debug("Empty profile picture supplied, setting default avatar.");
            // The default is assigned before cleanup, so the avatar being deleted is no longer the
            // one assigned; with null to keep, every avatar whose name starts with "atlas-user-"
            // is removed.
            assignAvatarIfExists(DEFAULT_AVATAR_FILENAME, applicationUser, resultBuilder);
            cleanupUnusedAvatars(userKey, null, resultBuilder);
            return;
        }

        String profilePictureData = optionalProfilePictureData.get();

        // Expected form is "hash;base64". A trailing ';' gives one component, since split drops
        // trailing empty strings, so it counts as malformed.
        String[] dataComponents = profilePictureData.split(";");

        if (dataComponents.length != 2) {
            logger.warn("The profile picture attribute for user '{}' contained malformed data: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' contained malformed data.");
            return;
        }

        String hash = dataComponents[0];
        if (StringUtil.isNullOrEmpty(hash)) {
            logger.warn("The profile picture attribute for user '{}' did not contain a valid hash: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' did not contain a valid hash.");
            return;
        }

        String avatarBase64 = dataComponents[1];
        if (StringUtil.isNullOrEmpty(avatarBase64)) {
            logger.warn("The profile picture attribute for user '{}' did not contain valid image data: {}", applicationUser.getUsername(), optionalProfilePictureData);
            resultBuilder.addMessage("The profile picture attribute for user '" + applicationUser.getUsername() + "' did not contain valid image data.");
            return;
        }

        // for simulation, just ensure that the resulting user has an avatar filename set
        if (simulatedResultingUserBuilder != null) {
            // Simulation returns after validation, so malformed data is still reported, but before
            // any avatar lookup, creation or assignment.
            simulatedResultingUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", "filename not available in simulation");
            // A user already marked ADDED keeps that operation; any other state becomes UPDATED.
            resultBuilder.operation(AtlasUserResult.Operation.ADDED == resultBuilder.getOperation() ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
            return;
        }

        String fileName = getFilename(hash);
        // test if avatar already exists
        if (assignAvatarIfExists(fileName, applicationUser, resultBuilder)) {
            logger.debug("Existing avatar was assigned");
            return;
        }

        Avatar avatar;
        try {
            avatar = createAvatar(userKey, avatarBase64, fileName);
        } catch (IOException e) {
            // On failure nothing is assigned and no cleanup runs, so the current avatar and older
            // files remain.
            resultBuilder.addMessage(e.getMessage()).exceptionInfo(ExceptionInfo.from(e)).errorType(AtlasUserResult.ErrorType.OPERATION_FAILED);
            return;
        }

        assignAvatar(avatar, applicationUser, resultBuilder);

        // Only avatars whose name does not start with the new file name are deleted.
        cleanupUnusedAvatars(userKey, fileName, resultBuilder);
    }

    /**
     * Clean up unused profile pictures for this user by deleting existing avatars created by this app that are not in use.
     * Avatars are identified by their filename.
     * <br><br>
     * If a new avatar was uploaded, we keep that one and delete all other existing avatars of the user from our app.
     * If no new avatar was uploaded (i.e. avatarToKeep is {@code null}), we delete all avatars of the user from our app.
     *
     * @param userKey the user key
     * @param avatarToKeep the avatar file name, if a new avatar was uploaded, or {@code null} if no new image was uploaded
     */
    private void cleanupUnusedAvatars(@Nonnull String userKey,
                                      @Nullable String avatarToKeep,
                                      @Nonnull AtlasUserResultBuilder resultBuilder) {
        Collection<Avatar> existingAvatars = this.avatarManager.getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, userKey);
        for (Avatar existingAvatar : existingAvatars) {
            // only handle "our" avatars (= with file name starting with "atlas-user-")
            // leave all other avatar files untouched
            if (!existingAvatar.getFileName().startsWith("atlas-user-")) {
                continue;
            }
            // if we have no new avatar uploaded (avatarToKeep is null), we delete all existing avatars of the user from our app
            if (avatarToKeep == null || !existingAvatar.getFileName().startsWith(avatarToKeep)) {
                logger.debug("Remove unused avatar: {}", existingAvatar.getFileName());
                // A failed delete is only logged and does not change the result's operation.
                boolean delete = this.avatarManager.delete(existingAvatar.getId());
                if (delete) {
                  resultBuilder.operation(AtlasUserResult.Operation.ADDED == resultBuilder.getOperation() ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
                } else {
                  logger.debug("Deleting avatar {} for userKey {} failed", existingAvatar.getFileName(), userKey);
                }
            }
        }
    }

    /**
     * Reuse existing avatar image, if it is already assigned or exists among the user's custom avatars.
     *
     * @return {@code true} if a matching avatar is assigned, otherwise {@code false}
     */
    private boolean assignAvatarIfExists(@Nonnull String filename,
                                         @Nonnull ApplicationUser applicationUser,
                                         @Nonnull AtlasUserResultBuilder resultBuilder) {

        // Avatar lookups run as the first active system administrator; without one nothing is
        // assigned and false sends the caller on to create a new avatar.
        Optional<ApplicationUser> executionUser = this.jiraUtil.findSystemAdmin();
        if (!executionUser.isPresent()) {
            logger.error(SYS_ADMIN_NOT_FOUND);
            return false;
        }

        Avatar assignedAvatar = avatarService.getAvatar(executionUser.get(), applicationUser);
        logger.debug("assignedAvatar: {}", assignedAvatar.getFileName());
        // Matching is by prefix, so a stored file name that begins with the requested name counts
        // as the same image.
        if (assignedAvatar.getFileName().startsWith(filename)) {
            logger.debug("Avatar is already assigned, all fine");
            return true;
        }

        // The user key is the owner id used by createAvatar, so avatars created there are found
        // here.
        Collection<Avatar> avatars = this.avatarManager.getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, applicationUser.getKey());
        for (Avatar avatar : avatars) {
            if (avatar.getFileName().startsWith(filename)) {
                logger.debug("Avatar already exists");
                assignAvatar(avatar, applicationUser, resultBuilder);
                return true;
            }
        }
        return false;
    }

    /**
     * Assign the given Avatar object to the given User.
     *
     * @param avatar          the avatar
     * @param applicationUser the ApplicationUser of the user to assign the Avatar to
     */
    private void assignAvatar(@Nonnull Avatar avatar,
                              @Nonnull ApplicationUser applicationUser,
                              @Nonnull AtlasUserResultBuilder resultBuilder) {

        logger.debug("Setting custom avatar {} for user {}", avatar.getFileName(), applicationUser.getName());
        Optional<ApplicationUser> executionUser = this.jiraUtil.findSystemAdmin();
        // Without an active system administrator the avatar stays unassigned and the result's
        // operation is unchanged.
        if (!executionUser.isPresent()) {
            logger.error(SYS_ADMIN_NOT_FOUND);
            return;
        }

        avatarService.setCustomUserAvatar(executionUser.get(), applicationUser, avatar.getId());
        resultBuilder.operation(AtlasUserResult.Operation.ADDED == resultBuilder.getOperation() ? AtlasUserResult.Operation.ADDED : AtlasUserResult.Operation.UPDATED);
    }

    /**
     * Creates a new Avatar from the given Base64 data, with the filename given by the
     * {@code fileName} parameter.
     *
     * @param userKey      the user key
     * @param avatarBase64 Base64 representation of the profile picture data (without mime type prefix)
     * @param fileName     the filename to use for the avatar
     * @return the created Avatar
     * @throws IOException if the avatar creation failed
     */
    @Nonnull
    private Avatar createAvatar(@Nonnull String userKey, @Nonnull String avatarBase64, @Nonnull String fileName) throws IOException {
        logger.debug("Create new avatar");

        // The MIME type is detected from the encoded text, before decoding.
        String mimeType = detectMimeType(avatarBase64);

        byte[] image = Base64.getDecoder().decode(avatarBase64);
        InputStream is = new ByteArrayInputStream(image);

        // The user key becomes the owner id, which cleanup and reuse rely on to find this avatar
        // again.
        return this.avatarManager.create(fileName, mimeType, IconType.USER_ICON_TYPE, new IconOwningObjectId(userKey), is, null);
    }

    @Override
    public void readProfilePictureAttributes(@Nonnull String userKey,
                                             @Nonnull AtlasUserBuilder atlasUserBuilder) {

        ApplicationUser applicationUser = this.jiraUserManager.getUserByKey(userKey);

        Optional<ApplicationUser> sysAdmin = this.jiraUtil.findSystemAdmin();
        // Without an active system administrator the filename attribute is left unset.
        if (!sysAdmin.isPresent()) {
            logger.error(SYS_ADMIN_NOT_FOUND);
            return;
        }
        Avatar assignedAvatar = avatarService.getAvatar(sysAdmin.get(), applicationUser);
        atlasUserBuilder.with("ATTR_PROFILE_PICTURE_FILENAME", assignedAvatar.getFileName());
    }

}
