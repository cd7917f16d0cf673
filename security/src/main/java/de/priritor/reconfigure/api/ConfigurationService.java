package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.ResolvableType;

/**
 * The backend of the admin page ({@code AdminServlet}) and of the configuration REST resource of one app.
 *
 * @param <C> the app's configuration
 */
public interface ConfigurationService<C extends Configuration> {

    /**
     * The analytics provider calls this with null request, user and path, so implementations must
     * accept all three as null.
     */
    C getConfiguration(HttpServletRequest request, UserProfile userProfile, String uiPath) throws ConfigurationLoadFailedException;

    /**
     * Stores a configuration that {@link #validate} found valid.
     *
     * @return the stored configuration
     */
    C update(C config, ValidationResult validationResult, String uiPath, UserProfile userProfile) throws ConfigurationSaveFailedException;

    ValidationResult validate(C config, String uiPath);

    /**
     * Validates a part of the admin page's state that is not part of the configuration.
     *
     * @return null if there is no part at that path
     */
    @Nullable
    ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException;

    FrontendDTO<C> getFrontendDTO(HttpServletRequest request, UserProfile userProfile, String uiPath) throws ConfigurationLoadFailedException;

    /**
     * @param supportInformation what the host and the app tell about themselves, to be completed by the service
     * @return the support information; null if there is none
     */
    @Nullable
    Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath,
                                              Map<String, Object> supportInformation, List<String> trackerIds) throws ConfigurationLoadFailedException;

    /**
     * @return who may use the admin page and the REST resource in the given mode
     */
    Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String uiPath);

    /**
     * The family of apps the service belongs to; a meta tag of the admin page.
     */
    String getPluginFamily();

    @Nullable
    DynamicFragmentProvider getDynamicFragmentProvider();

    /**
     * No access needs web sudo unless the service says so.
     */
    default boolean isWebSudoRequired(final PrivilegeChecker.AccessMode accessMode, final HttpServletRequest request,
                                      final UserProfile userProfile, final String uiPath) {
        return false;
    }

    /**
     * @return the UI definition of the admin page: the resource that the plugin property {@code frontendDefinitionPath} names
     */
    default Optional<String> getFrontendDefinition(final String uiPath) {
        // Without the property the app has no UI definition; that gives empty, not an error.
        final String path = PluginProperties.get("frontendDefinitionPath");
        if (path == null) {
            return Optional.empty();
        }
        // Resolved against the implementing class, so a path without a leading slash is looked up
        // in that class's package.
        try (InputStream in = getClass().getResourceAsStream(path)) {
            // A missing resource gives empty; a found one is read whole as UTF-8.
            return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (final IOException e) {
            // Rethrown unchecked because this method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the part of the UI definition that the dynamic fragment provider makes for the identifier
     */
    default Optional<String> getFrontendDefinitionFragment(final String uiPath, final String identifier) {
        final DynamicFragmentProvider provider = getDynamicFragmentProvider();
        // No provider means no dynamic fragments at all.
        return provider == null ? Optional.empty() : provider.getFragment(identifier);
    }

    /**
     * @return the class of C, the type argument the implementation gives to this interface
     */
    default Class<?> getConfigurationClass(final String uiPath) {
        // Resolved from the implementing class's declaration; it yields null if that class leaves
        // the type argument open, such as a raw or generic implementation.
        return ResolvableType.forClass(getClass()).as(ConfigurationService.class).resolveGeneric(0);
    }

    /**
     * Does nothing by default; override it to add, change or remove entries in the given map.
     */
    default void modifyMetaTags(final UserProfile userProfile, final String uiPath, final Map<String, String> metaTags) {
    }
}
