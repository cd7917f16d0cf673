/*
 * POST endpoint that turns a serialized single-user sync result into data for display. It builds
 * key/value rows for the resulting, initial and input user, joins the messages, and passes the
 * error type along. When a diff is present and both initial and resulting user exist, it also
 * builds one styled DiffEntry per changed attribute. createDiffEntry reads each diff node's op and
 * path, takes values from the two users, shortens long lists with truncateListWithSummary and
 * builds download text with createDownloadResult. Rows and entries are ordered by
 * sortAttributesByKeyWithCustomOrder.
 */
package de.priritor.usersync.rest;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.SetUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.helpers.LozengeStyle;
import de.priritor.usersync.api.GenericUserSyncResult;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.rest.entities.SyncStatusDiffResultEntity;
import de.priritor.usersync.util.KeyValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Named("syncStatusDiffRestResource")
@Path("/usersync/syncStatusDiff")
public class SyncStatusDiffRestResource {

    /**
     * Maximum number of values shown in one old/new cell. Any further values are collapsed into a
     * single summary entry.
     */
    private static final int MAX_NUMBER_ATTR_VALUES_IN_ROW = 10;
    private final PrivilegeChecker privilegeChecker;
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    @Inject
    public SyncStatusDiffRestResource(PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    public Response createSyncStatusDiffForSingleUserUpdate(String syncSingleUserResultString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
    {
        privilegeChecker.checkSysAdmin(request);

        if (syncSingleUserResultString == null) {
            return Response.status(400).entity(" {\"message\": \"No input given\"}").build();
        }
        GenericUserSyncResult genericSingleUserResult;
        try {
            // The input is always parsed as the concrete SyncUserResult type. Any parse failure
            // returns 400 instead of propagating.
            genericSingleUserResult = JSONUtil.fromJson(syncSingleUserResultString, SyncUserResult.class);
        } catch (Exception e) {
            return Response.status(400).entity(" {\"message\": \"Deserialse wrongD\"}").build();
        }


        // Without an AtlasUserResult, every field is null and the error type is NONE, but the
        // status is still 200.
        if (genericSingleUserResult.getAtlasUserResult() == null) {
            SyncStatusDiffResultEntity entity = new SyncStatusDiffResultEntity(null, null, null,null, null, AtlasUserResult.ErrorType.NONE);
            return Response.ok().entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache).build();
        }

        // Each of the three users is optional. An absent user becomes null, and its row list then
        // stays null.
        AtlasUser resultingUser = genericSingleUserResult.getAtlasUserResult().getResultingUser().orElse(null);
        AtlasUser initialUser = genericSingleUserResult.getAtlasUserResult().getInitialUser().orElse(null);
        AtlasUser inputUser = genericSingleUserResult.getAtlasUserResult().getInputUser().orElse(null);

        String messages = null;
        List<KeyValue> resultingUserResultForUi = null;
        List<KeyValue> initialUserForUi = null;
        List<KeyValue> inputUserForUi = null;
        List<SyncStatusDiffResultEntity.DiffEntry> diffResult = null;

        if (resultingUser != null) {
            resultingUserResultForUi = createUserResultForUi(resultingUser);
        }
        if (initialUser != null) {
            initialUserForUi = createUserResultForUi(initialUser);
        }
        if (inputUser != null) {
            inputUserForUi = createUserResultForUi(inputUser);
        }

        Optional<List<String>> messagesOptional = genericSingleUserResult.getAtlasUserResult().getMessages();
        if(messagesOptional.isPresent()) {
            // Messages are joined with a comma and space, so ["a","b"] becomes "a, b". If messages
            // are absent, the value stays null.
            messages = String.join(", ", messagesOptional.get());
        }
        AtlasUserResult.ErrorType errorType = genericSingleUserResult.getAtlasUserResult().getErrorType();
        Optional<JsonNode> diffJsonOptional = genericSingleUserResult.getAtlasUserResult().getDiff();

        if(!diffJsonOptional.isPresent()) {
            // No diff at all yields an empty diff list, not null, and the user rows and messages
            // are still returned.
            return Response.ok().entity(JSONUtil.asJson(new SyncStatusDiffResultEntity(Collections.emptyList(), resultingUserResultForUi , initialUserForUi, inputUserForUi, messages, errorType))).cacheControl(ccNoCache).build();
        }

        // Only if both are given we can compute a diff
        if(initialUser != null && resultingUser != null) {
            JsonNode diffJson = diffJsonOptional.get();
            // create diff from diff
            diffResult = StreamSupport.stream(diffJson.spliterator(), false)
                    .map(node -> createDiffEntry(resultingUser, initialUser, node))
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted((e1, e2) -> sortAttributesByKeyWithCustomOrder(e1.getKey(), e2.getKey()))
                    .collect(Collectors.toList());
        }

        return Response.ok().entity(JSONUtil.asJson(new SyncStatusDiffResultEntity(diffResult, resultingUserResultForUi, initialUserForUi, inputUserForUi, messages, errorType))).cacheControl(ccNoCache).build();
    }


    @Nonnull
    private static List<KeyValue> createUserResultForUi(AtlasUser atlasUser) {
        // ATLAS_USER_TIMESTAMP is left out, and each attribute's values are formatted into one
        // string. Keys are replaced by UI names before sorting, so the custom order is matched
        // against UI names such as "Email".
        return atlasUser.getAttributeKeys().stream()
                .filter(key -> !key.equals("ATLAS_USER_TIMESTAMP"))
                .map(key -> new KeyValue(AtlasUserKeys.getNameForUi(key), CollectionUtil.formatAsString(atlasUser.getAttributeValues(key))))
                .sorted((e1, e2) -> sortAttributesByKeyWithCustomOrder(e1.getKey(), e2.getKey()))
                .collect(Collectors.toList());
    }


    @Nullable
    private SyncStatusDiffResultEntity.DiffEntry createDiffEntry(@Nonnull AtlasUser resultingUser , @Nonnull AtlasUser initialUser, @Nonnull JsonNode node) {
        // A node without both op and path is skipped.
        if(node.has("op") && node.has("path")) {
            String op = node.get("op").asText();
            String path = node.get("path").asText();
            // Paths under /reference are skipped entirely.
            if(path.startsWith("/reference")) {
                return null;
            }
            // The leading slash yields an empty first element, which is why the attribute name is
            // index 2. For example, "/x/EMAIL/0" splits into ["", "x", "EMAIL", "0"], giving
            // "EMAIL". A path like "/x" splits into two elements and is skipped.
            String[] attrArr = path.split("/");
            if (attrArr.length < 3) {
                return null;
            }
            String attr = attrArr[2];
            if(attr.equals("ATLAS_USER_TIMESTAMP")) {
                return null;
            }

            // Values come from the two users, not from the diff node, so the row shows the whole
            // before and after state. They are sorted case-insensitively so the display order is
            // stable.
            List<String> oldValues = initialUser.getAttributeValues(attr).stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            List<String> newValues = resultingUser.getAttributeValues(attr).stream()
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());

            // Truncation affects only the old and new display strings. The added, removed and
            // unchanged texts below are built from the full sets.
            oldValues = truncateListWithSummary(oldValues);
            newValues = truncateListWithSummary(newValues);
            String oldValue = CollectionUtil.formatAsString(oldValues);
            String newValue = CollectionUtil.formatAsString(newValues);

            Set<String> initialSet = initialUser.getAttributeValues(attr);
            Set<String> resultingSet = resultingUser.getAttributeValues(attr);

            // Each text holds one value per line. For example, initial {a,b} and resulting {b,c}
            // give added "c", removed "a" and unchanged "b".
            String addedValues = SetUtil.difference(resultingSet, initialSet).stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining("\n"));
            String removedValues = SetUtil.difference(initialSet, resultingSet).stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining("\n"));
            String unchangedValues = SetUtil.intersect(initialSet, resultingSet).stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining("\n"));

            // Only multi-valued attributes get a new label; a single value keeps the op from the
            // diff node. In the example above, op becomes "ADDED and REMOVED". If both sets are
            // equal, the original op is kept.
            if (initialSet.size() > 1 || resultingSet.size() > 1 ) {
                // replace the replace in the attributes with some more details.
                if (!addedValues.isEmpty() && !removedValues.isEmpty()) {
                    op = "ADDED and REMOVED";
                } else if (!addedValues.isEmpty()) {
                    op = "ADD";
                } else if (!removedValues.isEmpty()) {
                    op = "REMOVED";
                }
            }

            String style = LozengeStyle.GREY.getStyle();
            // equalsIgnoreCase lets lowercase ops such as "replace" from the diff node match. Any
            // op not listed keeps the grey style.
            if (op.equalsIgnoreCase("REPLACE")) {
                style = LozengeStyle.ORANGE.getStyle();
            } else if (op.equalsIgnoreCase( "ADD")) {
                style = LozengeStyle.GREEN.getStyle();
            } else if (op.equalsIgnoreCase("REMOVED") || op.equalsIgnoreCase("REMOVE")) {
                style = LozengeStyle.RED.getStyle();
            } else if (op.equalsIgnoreCase("ADDED and REMOVED")) {
                style = LozengeStyle.PURPLE.getStyle();
            }

            // The multi-valued flag uses the same condition as the relabeling above.
            return new SyncStatusDiffResultEntity.DiffEntry(AtlasUserKeys.getNameForUi(attr), oldValue, newValue, op, style,initialSet.size() > 1 || resultingSet.size() > 1 , addedValues, removedValues, unchangedValues, createDownloadResult(addedValues, removedValues, unchangedValues) );
        }
        return null;
    }

    /**
     * Truncates an input list of strings to the {@link #MAX_NUMBER_ATTR_VALUES_IN_ROW} first entries.
     * @return a List
     */
    @Nonnull
    private static List<String> truncateListWithSummary(@Nonnull List<String> values) {
        // Example: 13 values become the first 10 plus " ... and 3 more", 11 elements in total. A
        // list of 10 or fewer is returned as the same object.
        if(values.size() > MAX_NUMBER_ATTR_VALUES_IN_ROW) {
            int oldSize = values.size();
            values = values.subList(0, MAX_NUMBER_ATTR_VALUES_IN_ROW);
            values.add(" ... and " + (oldSize - MAX_NUMBER_ATTR_VALUES_IN_ROW) +" more");
        }
        return values;
    }

    /**
     * Creates the download file content from the added,removed und unchanged strings.
     * @param addedValues the list of newly added attribute values
     * @param removedValues the list of removed attribute values
     * @param unchangedValues the list of unchanged attribute values
     */
    @Nonnull
    private static String createDownloadResult(@Nonnull String addedValues, @Nonnull String removedValues, @Nonnull String unchangedValues) {
        // Sections are separated by blank lines. An empty values string leaves that section's body
        // empty.
        return "Added\n"
                + "=====\n"
                + "\n"
                + addedValues+"\n"
                + "\n"
                + "\n"
                + "Removed\n"
                + "=======\n"
                + "\n"
                + removedValues+ "\n"
                + "\n"
                + "\n"
                + "Unchanged\n"
                + "========\n"
                + "\n"
                + unchangedValues
                + "\n";
    }

    /**
     * Custom comparator to sort attributes in a specific order:
     * Username, Firstname, Lastname, Fullname, Email, Groups.
     * All other attributes are sorted alphabetically by key name after these six.
     */
    private static int sortAttributesByKeyWithCustomOrder(@Nonnull String key1, @Nonnull String key2) {
        // Keys are compared with the six names exactly and case-sensitively. For example, "Email"
        // against "Department" gives -1, so Email comes first. Two unlisted keys use
        // String.compareTo, which puts uppercase before lowercase.
        List<String> order = Arrays.asList( "Username", "Firstname", "Lastname", "Fullname", "Email", "Groups");
        int index1 = order.indexOf(key1);
        int index2 = order.indexOf(key2);

        if (index1 != -1 && index2 != -1) {
            return Integer.compare(index1, index2);
        }

        if (index1 != -1) {

            return -1;
        }

        if (index2 != -1) {
            return 1;
        }

        return key1.compareTo(key2);
    }
}
