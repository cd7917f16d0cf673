/*
 * Computes a JSON change list between two AtlasUser snapshots. Both users become Jackson trees
 * compared with a JSON Patch diff, but the attributes named in ATTRIBUTES_FOR_UPDATE_TO_SET are
 * first removed from both trees and then reported as custom "updateSet" operations listing values
 * removed and added. Those attributes therefore show up only as set differences, never as generic
 * patch operations.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.util.SetUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DiffUtil {
    private DiffUtil() {
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Attributes whose values are compared as sets instead of by the generic diff.
     */
    private static final List<String> ATTRIBUTES_FOR_UPDATE_TO_SET = Arrays.asList(
            "ATTR_GROUPS",
            "JIRA.ATTR_ORGANIZATIONS"
    );

    /**
     * Returns null, not an empty patch, when either user is null.
     */
    @Nullable
    public static JsonNode diff(@Nullable AtlasUser initialUser, @Nullable AtlasUser resultingUser) {
        if (initialUser == null || resultingUser == null) {
            return null;
        }
        JsonNode initialUserNode = objectMapper.valueToTree(initialUser);
        JsonNode resultingUserNode = objectMapper.valueToTree(resultingUser);
        ATTRIBUTES_FOR_UPDATE_TO_SET.forEach(attributeName -> {
            removeAttributes(initialUserNode, attributeName);
            removeAttributes(resultingUserNode, attributeName);
        });
        JsonNode diffNode = JsonDiff.asJson(initialUserNode, resultingUserNode);
        ATTRIBUTES_FOR_UPDATE_TO_SET.forEach(attributeName ->
            addUpdateSetToDiffNode(attributeName, initialUser, resultingUser, diffNode));
        return diffNode;
    }

    /**
     * Appends one operation to diffNode, relying on JsonDiff.asJson producing an array of
     * operations.
     */
    private static void addUpdateSetToDiffNode(@Nonnull String attributeName,
                                               @Nonnull AtlasUser initialUser,
                                               @Nonnull AtlasUser resultingUser,
                                               @Nonnull JsonNode diffNode) {
        Set<String> initialValues = initialUser.getAttributeValues(attributeName);
        Set<String> resultingValues = resultingUser.getAttributeValues(attributeName);
        if (initialValues.equals(resultingValues)) {
            return;
        }
        // Example: initial {a, b} and resulting {b, c} give op updateSet, path
        // /attributes/ATTR_GROUPS, removed [a], added [c]; an empty side is omitted, and equal
        // sets add nothing.
        ObjectNode updateSetNode = objectMapper.createObjectNode();
        updateSetNode.put("op", "updateSet");
        updateSetNode.put("path", "/attributes/" + attributeName);
        Set<String> removedValues = SetUtil.difference(initialValues, resultingValues);
        if (!removedValues.isEmpty()) {
            updateSetNode.set("removed", objectMapper.valueToTree(removedValues));
        }
        Set<String> addedValues = SetUtil.difference(resultingValues, initialValues);
        if (!addedValues.isEmpty()) {
            updateSetNode.set("added", objectMapper.valueToTree(addedValues));
        }
        ((ArrayNode) diffNode).add(updateSetNode);
    }

    /**
     * Removes one attribute from the tree in place; a tree without an attributes object or without
     * that key is left as is.
     */
    private static void removeAttributes(@Nonnull JsonNode jsonNode, @Nonnull String attributeName) {
        JsonNode attributesNode = jsonNode.get("attributes");
        if (attributesNode == null) {
            return;
        }
        JsonNode nodeForAttribute = attributesNode.get(attributeName);
        if (nodeForAttribute == null) {
            return;
        }
        ((ObjectNode)attributesNode).remove(attributeName);
    }
}
