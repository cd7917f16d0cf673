// Stand-in for the value types of Jira's entity property services.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

import java.util.List;

/**
 * Jira's interface is generic in the entity type and declares the get, set and delete methods,
 * while here it only holds the value classes.
 */
public interface EntityPropertyService {

    class PropertyKeys<E> {

        private final List<String> keys;

        public PropertyKeys(final List<String> keys) {
            this.keys = keys;
        }

        public List<String> getKeys() {
            return keys;
        }
    }

    /**
     * Jira's PropertyResult also carries an error collection, while this one holds only the
     * optional property.
     */
    class PropertyResult {

        private final Option<EntityProperty> entityProperty;

        public PropertyResult(final Option<EntityProperty> entityProperty) {
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return entityProperty;
        }
    }

    class PropertyInput {

        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(final String propertyValue, final String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    /** A checked set or delete of the property of an entity; valid when it has no errors. */
    class ValidationResult {

        private final ErrorCollection errorCollection;
        private final String entityKey;
        private final String propertyKey;
        private final String propertyValue;

        public ValidationResult(final ErrorCollection errorCollection, final String entityKey, final String propertyKey,
                                final String propertyValue) {
            this.errorCollection = errorCollection;
            this.entityKey = entityKey;
            this.propertyKey = propertyKey;
            this.propertyValue = propertyValue;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public String getEntityKey() {
            return entityKey;
        }

        public String getPropertyKey() {
            return propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }
    }

    class SetPropertyValidationResult extends ValidationResult {

        public SetPropertyValidationResult(final ErrorCollection errorCollection, final String entityKey,
                                           final String propertyKey, final String propertyValue) {
            super(errorCollection, entityKey, propertyKey, propertyValue);
        }
    }

    class DeletePropertyValidationResult extends ValidationResult {

        public DeletePropertyValidationResult(final ErrorCollection errorCollection, final String entityKey,
                                              final String propertyKey) {
            super(errorCollection, entityKey, propertyKey, null);
        }
    }
}
