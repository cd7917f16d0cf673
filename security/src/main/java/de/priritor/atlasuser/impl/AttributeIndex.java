package de.priritor.atlasuser.impl;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Index of one user attribute of a directory: attribute value to the user's external id.
 */
public class AttributeIndex {

    private final String attributeName;
    private final Map<String, String> indexMap;

    /**
     * The index map is held as given, not copied, so later changes to it show through getIndexMap.
     */
    public AttributeIndex(@Nonnull final String attributeName,
                          @Nonnull final Map<String, String> indexMap,
                          @Nonnull final Map<String, Set<String>> duplicateMap) {
        this.attributeName = attributeName;
        this.indexMap = indexMap;
    }

    @Nonnull
    public String getAttributeName() {
        return attributeName;
    }

    @Nonnull
    public Map<String, String> getIndexMap() {
        return indexMap;
    }
}
