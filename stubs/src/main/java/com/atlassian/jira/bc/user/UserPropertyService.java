// Stand-in for Jira's user property service: JSON entity properties of users, in memory; a value that is not JSON,
// or a user that does not exist, is refused.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserPropertyService {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final UserManager userManager;
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();

    public UserPropertyService(final UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * The calling user is ignored here and in every method of this stub, so no permission is
     * checked, unlike Jira's service, which refuses a caller lacking the right to see or edit the
     * user.
     */
    public EntityPropertyService.PropertyKeys<ApplicationUser> getPropertiesKeys(final ApplicationUser user, final String userKey) {
        return new EntityPropertyService.PropertyKeys<>(new ArrayList<>(propertiesOf(userKey).keySet()));
    }

    public EntityPropertyService.PropertyResult getProperty(final ApplicationUser user, final String userKey, final String propertyKey) {
        return new EntityPropertyService.PropertyResult(Option.option(propertiesOf(userKey).get(propertyKey)).map(EntityProperty::new));
    }

    public EntityPropertyService.SetPropertyValidationResult validateSetProperty(final ApplicationUser user, final String userKey,
                                                                                 final EntityPropertyService.PropertyInput input) {
        // Only whether the user exists and whether the value parses as JSON are checked, while
        // Jira also limits the length of the key and value.
        final ErrorCollection errors = checkUser(userKey);
        try {
            OBJECT_MAPPER.readTree(input.getPropertyValue());
        } catch (final JsonProcessingException e) {
            errors.addErrorMessage("The property value of " + input.getPropertyKey() + " is not valid JSON");
        }
        return new EntityPropertyService.SetPropertyValidationResult(errors, userKey, input.getPropertyKey(), input.getPropertyValue());
    }

    public void setProperty(final ApplicationUser user, final EntityPropertyService.SetPropertyValidationResult result) {
        propertiesOf(result.getEntityKey()).put(result.getPropertyKey(), result.getPropertyValue());
    }

    public EntityPropertyService.DeletePropertyValidationResult validateDeleteProperty(final ApplicationUser user, final String userKey,
                                                                                       final String propertyKey) {
        return new EntityPropertyService.DeletePropertyValidationResult(checkUser(userKey), userKey, propertyKey);
    }

    public void deleteProperty(final ApplicationUser user, final EntityPropertyService.DeletePropertyValidationResult result) {
        propertiesOf(result.getEntityKey()).remove(result.getPropertyKey());
    }

    private ErrorCollection checkUser(final String userKey) {
        final ErrorCollection errors = new ErrorCollection();
        if (userManager.getUserByKey(userKey) == null) {
            errors.addErrorMessage("User " + userKey + " does not exist");
        }
        return errors;
    }

    private Map<String, String> propertiesOf(final String userKey) {
        return properties.computeIfAbsent(userKey, key -> new ConcurrentHashMap<>());
    }
}
