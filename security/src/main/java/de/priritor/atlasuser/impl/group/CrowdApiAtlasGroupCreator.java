/*
 * Writes groups into Crowd through its DirectoryManager. create looks the group up first, refuses
 * an existing one, then adds it, stores its plain attributes and reads it back to report the
 * stored state; updateCrowdAttributes makes an existing group's attributes match a wanted group
 * and hands the result builder back to the caller. Attributes named in
 * CrowdApiAtlasGroupAdapter.SPECIAL_ATTRIBUTES are skipped by both.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates groups with their attributes in a directory and writes the attributes of existing groups.
 */
@Component
public class CrowdApiAtlasGroupCreator {

    private final DirectoryManager directoryManager;

    @Autowired
    public CrowdApiAtlasGroupCreator(@ComponentImport final DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    @Nonnull
    public AtlasGroupResult create(@Nonnull final AtlasGroup atlasGroup) {
        final AtlasGroupReference reference = atlasGroup.getReference();
        final AtlasGroupResultBuilder resultBuilder = AtlasGroupResult.builder(reference).inputGroup(atlasGroup);
        try {
            // A successful lookup means the name is taken in that directory, so the result fails
            // with NOT_UNIQUE and carries the reference in its message.
            directoryManager.findGroupByName(reference.getDirectoryId(), reference.getGroupName());
            return resultBuilder
                    .errorType(AtlasGroupResult.ErrorType.NOT_UNIQUE)
                    .errorString(reference + " exists already")
                    .build();
        } catch (GroupNotFoundException e) {
            // the group is created below
        } catch (DirectoryNotFoundException | OperationFailedException e) {
            // A missing directory or a failed lookup stops creation before anything is written.
            return resultBuilder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e)).build();
        }

        try {
            // From here any exception marks the result OPERATION_FAILED; a failure after addGroup
            // leaves the created group in place although the result reports failure.
            directoryManager.addGroup(reference.getDirectoryId(), new GroupTemplate(reference.getGroupName(), reference.getDirectoryId()));
            final Map<String, Set<String>> attributes = new HashMap<>();
            atlasGroup.getAttributes().forEach((key, values) -> {
                // Special keys and keys with empty value sets are left out, e.g. {a:[1], b:[]}
                // stores only a; if nothing remains the store call is skipped.
                if (!CrowdApiAtlasGroupAdapter.SPECIAL_ATTRIBUTES.contains(key) && !values.isEmpty()) {
                    attributes.put(key, values);
                }
            });
            if (!attributes.isEmpty()) {
                directoryManager.storeGroupAttributes(reference.getDirectoryId(), reference.getGroupName(), attributes);
            }
            // Reads the group back so the resulting group shows what the directory holds rather
            // than the input.
            final GroupWithAttributes createdGroup = directoryManager.findGroupWithAttributesByName(reference.getDirectoryId(), reference.getGroupName());
            resultBuilder.operation(AtlasGroupResult.Operation.ADDED).resultingGroup(CrowdApiAtlasGroupAdapter.buildAtlasGroup(createdGroup));
        } catch (Exception e) {
            resultBuilder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e));
        }
        return resultBuilder.build();
    }

    /**
     * Stores the attributes of the wanted group on the existing one: attributes with values are added or replaced,
     * attributes given without values are removed.
     */
    @Nonnull
    public AtlasGroupResultBuilder updateCrowdAttributes(@Nonnull final GroupWithAttributes existingGroup,
                                                         @Nonnull final AtlasGroup wantedGroup,
                                                         @Nonnull final Collection<String> keysToIgnore,
                                                         @Nonnull final AtlasGroupResultBuilder resultBuilder)
            throws DirectoryNotFoundException, OperationFailedException, GroupNotFoundException {
        final long directoryId = existingGroup.getDirectoryId();
        final String groupName = existingGroup.getName();
        final Map<String, Set<String>> attributesToStore = new HashMap<>();
        try {
            for (Map.Entry<String, Set<String>> entry : wantedGroup.getAttributes().entrySet()) {
                final String key = entry.getKey();
                // Keys the caller asks to ignore are treated like special ones and never touched.
                if (CrowdApiAtlasGroupAdapter.SPECIAL_ATTRIBUTES.contains(key) || keysToIgnore.contains(key)) {
                    continue;
                }
                final Set<String> existingValues = existingGroup.getValues(key);
                // An empty wanted set means delete: the removal runs at once, and only if
                // getValues found the attribute on the existing group.
                if (entry.getValue().isEmpty()) {
                    if (existingValues != null) {
                        directoryManager.removeGroupAttributes(directoryId, groupName, key);
                    }
                } else if (!entry.getValue().equals(existingValues)) {
                    // Values differing from the existing set, or keys the group lacks (null never
                    // equals a set), are batched. Example: existing {a:[1], b:[2]}, wanted {a:[],
                    // b:[3], c:[4]} removes a and stores {b:[3], c:[4]}.
                    attributesToStore.put(key, entry.getValue());
                }
            }
            // Attributes absent from the wanted map stay as they are; only the collected changes
            // are written, in one call.
            if (!attributesToStore.isEmpty()) {
                directoryManager.storeGroupAttributes(directoryId, groupName, attributesToStore);
            }
        } catch (DirectoryPermissionException e) {
            // Only a permission error is recorded on the builder; the other checked exceptions in
            // the signature propagate to the caller, and removals done before the error stay done.
            resultBuilder.errorType(AtlasGroupResult.ErrorType.OPERATION_FAILED).exceptionInfo(ExceptionInfo.from(e));
        }
        return resultBuilder;
    }
}
