/*
 * Bridges the plugin's directory API to the Crowd embedded directory service: it reads, creates,
 * updates, deletes and reorders user directories and turns each Crowd Directory into an
 * AtlasUserDirectory. Directories made by create carry the ATLAS_USER_DIRECTORY marker attribute,
 * and only marked directories may be updated or deleted. Caller attributes are stored under the
 * ATLAS_USER_ATTR_ prefix and have it stripped when read back. Every scan of all directories runs
 * inside transactionTemplate, while id lookups outside delete call the service directly. The
 * private predicates accept null, so the id-based checks return false for unknown ids.
 */
package de.priritor.atlasuser.impl;

import com.atlassian.crowd.directory.InternalDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryCurrentlySynchronisingException;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.MapUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exported as a service, so other bundles obtain it through
 * DirectoryAdapter.
 */
@Component
@ExportAsService
public class CrowdApiDirectoryAdapter implements DirectoryAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CrowdApiDirectoryAdapter.class);

    /**
     * Set to "true" by create; isAtlasUser only tests that the key is present, not its value.
     */
    private static final String ATLAS_USER_DIRECTORY_ATTRIBUTE = "ATLAS_USER_DIRECTORY";

    /**
     * Namespace for caller-defined attributes: key "region" is stored as "ATLAS_USER_ATTR_region",
     * and from strips the prefix again, so callers of from never see Crowd's own attributes.
     */
    private static final String ATTRIBUTE_PREFIX = "ATLAS_USER_ATTR_";

    /**
     * Stored without the prefix, so from does not copy it into the attribute map; it is read
     * separately into useNestedGroups.
     */
    private static final String ATTRIBUTE_USE_NESTED_GROUPS = "useNestedGroups";

    /**
     * Exact keys left out by allAttributesButSanitizedFrom; every other key, even one with a
     * similar name, is passed through.
     */
    private final List<String> directoryAttributesNotToIncludeInSupportInfo = Arrays.asList(
            "ldap.password",
            "ldap.url",
            "application.password",
            "crowd.server.url"
    );

    private final CrowdDirectoryService crowdDirectoryService;
    private final TransactionTemplate transactionTemplate;

    /**
     * Operations granted to directories made by create. CREATE_USER is absent, so a new directory
     * passes isWritable only through the marker and, as created, does not qualify for
     * getFirstWritableDirectoryId.
     */
    private static final Set<OperationType> ALLOWED_OPERATIONS;

    static
    {
        HashSet<OperationType> allowedOperations = new HashSet<>();
        allowedOperations.add(OperationType.UPDATE_USER_ATTRIBUTE);
        allowedOperations.add(OperationType.UPDATE_ROLE_ATTRIBUTE);
        allowedOperations.add(OperationType.UPDATE_GROUP_ATTRIBUTE);
        allowedOperations.add(OperationType.CREATE_GROUP);
        allowedOperations.add(OperationType.CREATE_ROLE);
        allowedOperations.add(OperationType.DELETE_GROUP);
        allowedOperations.add(OperationType.DELETE_USER);
        allowedOperations.add(OperationType.UPDATE_GROUP);
        allowedOperations.add(OperationType.UPDATE_USER);
        // Wrapped unmodifiable so holders of this shared static set cannot alter it.
        ALLOWED_OPERATIONS = Collections.unmodifiableSet(allowedOperations);
    }

    @Autowired
    public CrowdApiDirectoryAdapter(@ComponentImport CrowdDirectoryService crowdDirectoryService, @ComponentImport TransactionTemplate transactionTemplate) {
        this.crowdDirectoryService = crowdDirectoryService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Returns the id of the first active directory, in findAllDirectories order, that allows
     * CREATE_USER, UPDATE_USER and UPDATE_USER_ATTRIBUTE, a narrower test than isWritable. With no
     * match it throws instead of returning null.
     */
    @Nonnull
    @Override
    public Long getFirstWritableDirectoryId() {
        return transactionTemplate.execute(() -> {
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (
                        directory.isActive()
                                && directory.getAllowedOperations().contains(OperationType.CREATE_USER)
                                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER)
                                && directory
                                .getAllowedOperations()
                                .contains(OperationType.UPDATE_USER_ATTRIBUTE)
                ) {
                    logger.debug("First writable Directory is {} with reference {}", directory.getName(), directory.getId());
                    return directory.getId();
                }
            }
            throw new AtlasUserRuntimeException("There is no writable directory");
        });
    }

    /**
     * Updates a Directory
     *
     * @param directoryEntity
     *      the directory to be updated with only the fields "id", "active" "name", "description" and "attributes"
     *      taken into account; the given attributes are added to the existing ones.
     * @return
     *     the updated directory
     * @throws DirectoryNotFoundException
     *      if there is no such Directory
     * @throws InvalidOperationException
     *      if the directory exists but is not an AtlasUser directory
     * @throws DirectoryNameExistsAlreadyException
     *      if another directory already has the given name
     */
    @Nonnull
    @Override
    public AtlasUserDirectory update(final AtlasUserDirectory directoryEntity)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        final Directory directory = crowdDirectoryService.findDirectoryById(directoryEntity.getId());
        if (directory == null) {
            throw new DirectoryNotFoundException(directoryEntity.getId());
        } else if (isAtlasUser(directory)) {

            // A clash needs a different id with an equal name, so a directory may keep its own
            // name. Example: renaming directory 5 to "Staff" fails if directory 7 is already
            // "Staff", but succeeds when only 5 has that name.
            if (getDirectories().stream().anyMatch(dir -> {
                String existingName = dir.getName();
                long existingId = dir.getId();
                boolean directoryDifferent = existingId != directoryEntity.getId();
                boolean nameEquals = Objects.equals(existingName, directoryEntity.getName());
                return directoryDifferent && nameEquals;
            })) {
                throw new DirectoryNameExistsAlreadyException(directoryEntity.getName());
            }

            // Starts from a copy of all current attributes, marker included, so nothing stored is
            // removed; incoming keys are prefixed and overwrite equal keys. Example: stored
            // ATLAS_USER_ATTR_a=1 plus input {a=2, b=3} gives ATLAS_USER_ATTR_a=2 and
            // ATLAS_USER_ATTR_b=3.
            Map<String, String> updatedAttributes = new HashMap<>(directory.getAttributes());
            for (Map.Entry<String, String> entry : directoryEntity.getAttributes().entrySet()) {
                updatedAttributes.put(ATTRIBUTE_PREFIX + entry.getKey(), entry.getValue());
            }

            // The directory returned by the service, not the input, is converted, so the result
            // shows what was stored.
            Directory updated = crowdDirectoryService.updateDirectory(
                    new ChangedDirectory(directory, directoryEntity.getName(), directoryEntity.getDescription(), updatedAttributes, directoryEntity.isActive())
            );
            return from(updated);
        } else {
            throw new InvalidOperationException(directory.getId() + " is no AtlasUser-directory");
        }
    }

    /**
     * Lookup and removal share one transaction; the callback returns the failure as a value, since
     * these checked exceptions cannot leave the callback, and it is rethrown after the
     * transaction. A null result means the directory was removed.
     */
    @Override
    public void delete(final long directoryId) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        final Exception ret = transactionTemplate.execute(() -> {
            final Directory dir = crowdDirectoryService.findDirectoryById(directoryId);
            if (dir == null) {
                return new DirectoryNotFoundException(directoryId);
            } else if (isAtlasUser(dir)) {
                try {
                    crowdDirectoryService.removeDirectory(directoryId);
                    return null;
                } catch (DirectoryCurrentlySynchronisingException e) {
                    // A directory being synchronised is reported as a retryable operation failure
                    // rather than as missing or invalid.
                    return new AtlasUserOperationFailedException("Directory cannot be deleted now, try again later", e);
                }
            } else {
                return new InvalidOperationException("Deleting non-AtlasUser-directories is not allowed");
            }
        });
        if (ret != null) {
            throwException(ret);
        }
    }

    /**
     * Restores the declared checked type; the callback in delete only returns one of these three
     * types or null.
     */
    private void throwException(Exception ex) throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException {
        if (ex instanceof DirectoryNotFoundException) {
            throw (DirectoryNotFoundException) ex;
        } else if (ex instanceof InvalidOperationException) {
            throw (InvalidOperationException) ex;
        } else if (ex instanceof AtlasUserOperationFailedException) {
            throw (AtlasUserOperationFailedException) ex;
        }
    }

    /**
     * The name check runs in its own transaction and the insert in a second one; names are
     * compared exactly and case-sensitively through Objects.equals.
     */
    @Nonnull
    @Override
    public AtlasUserDirectory create(final AtlasUserDirectory directoryEntity) throws DirectoryNameExistsAlreadyException {
        boolean directoryNameAlreadyExists = transactionTemplate.execute(() -> crowdDirectoryService.findAllDirectories().stream().anyMatch(directory -> Objects.equals(directory.getName(), directoryEntity.getName())));
        if (directoryNameAlreadyExists) {
            throw new DirectoryNameExistsAlreadyException(directoryEntity.getName());
        }
        final DirectoryImpl newDirectory = new DirectoryImpl();
        newDirectory.setActive(directoryEntity.isActive());
        newDirectory.setAllowedOperations(ALLOWED_OPERATIONS);
        // Internal type, so isInternal reports true for every directory made here.
        newDirectory.setType(DirectoryType.INTERNAL);
        newDirectory.setName(directoryEntity.getName());
        newDirectory.setDescription(directoryEntity.getDescription());
        newDirectory.setImplementationClass(InternalDirectory.class.getName());

        newDirectory.setAttribute("user_encryption_method", "atlassian-security");
        // This marker is what later lets update and delete accept the directory.
        newDirectory.setAttribute(ATLAS_USER_DIRECTORY_ATTRIBUTE, "true");
        // Same prefixing as update, matching the prefix filter in from.
        for (Map.Entry<String, String> entry : directoryEntity.getAttributes().entrySet()) {
            newDirectory.setAttribute(ATTRIBUTE_PREFIX + entry.getKey(), entry.getValue());
        }

        /*
         * Dummy attributes, so that no message about a directory with too few attributes gets logged.
         */
        newDirectory.setAttribute("DUMMY1", "this is to avoid an Exception ");
        newDirectory.setAttribute("DUMMY2", "Attempting to store directory [10040] with only 2 attributes");
        newDirectory.setAttribute("DUMMY3", "to be logged.");
        // Written only when true; absent reads as false in from and isUseNestedGroups.
        if (directoryEntity.isUseNestedGroups()) {
            newDirectory.setAttribute(ATTRIBUTE_USE_NESTED_GROUPS, "true");
        }
        // The persisted result is converted so the returned entity carries the stored id.
        Directory persistedDirectory = transactionTemplate.execute(() -> crowdDirectoryService.addDirectory(newDirectory));
        return from(persistedDirectory);
    }

    /**
     * Flags come from the predicates below; only prefixed attributes are copied, prefix removed,
     * so the marker and unprefixed attributes stay out of the attribute map.
     */
    private AtlasUserDirectory from(Directory directory) {
        AtlasUserDirectoryBuilder builder = AtlasUserDirectory
                .builder()
                .id(directory.getId())
                .name(directory.getName())
                .description(directory.getDescription())
                .writable(isWritable(directory))
                .atlasUser(isAtlasUser(directory))
                .active(directory.isActive())
                .internal(isInternal(directory))
                .useNestedGroups("true".equals(directory.getAttributes().get(ATTRIBUTE_USE_NESTED_GROUPS)));
        for (Map.Entry<String, String> entry : directory.getAttributes().entrySet()) {
            if (entry.getKey().startsWith(ATTRIBUTE_PREFIX)) {
                // replaceFirst takes a regex, which matches the prefix literally since it holds
                // only letters and underscores; startsWith already passed, so the first match is
                // the leading prefix.
                builder.with(entry.getKey().replaceFirst(ATTRIBUTE_PREFIX, ""), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Same fields as from, but copies every attribute under its raw key, marker and prefixed keys
     * included, except the exact keys in directoryAttributesNotToIncludeInSupportInfo.
     */
    private AtlasUserDirectory allAttributesButSanitizedFrom(Directory directory) {
        AtlasUserDirectoryBuilder builder = AtlasUserDirectory
                .builder()
                .id(directory.getId())
                .name(directory.getName())
                .description(directory.getDescription())
                .writable(isWritable(directory))
                .atlasUser(isAtlasUser(directory))
                .active(directory.isActive())
                .internal(isInternal(directory))
                .useNestedGroups("true".equals(directory.getAttributes().get(ATTRIBUTE_USE_NESTED_GROUPS)));
        directory.getAttributes().forEach((key, value) -> {
            if (!directoryAttributesNotToIncludeInSupportInfo.contains(key)) {
                builder.with(key, value);
            }});
        return builder.build();
    }

    /**
     * Returns null for an unknown id, where update and delete throw DirectoryNotFoundException.
     */
    @Override
    public AtlasUserDirectory get(final long id) {
        final Directory directory = crowdDirectoryService.findDirectoryById(id);
        if (directory == null) {
            return null;
        }
        return from(directory);
    }

    /**
     * Returns every directory with exactly this name; the list is empty when none match.
     */
    @Override
    public List<AtlasUserDirectory> get(String name) {
        return getDirectories()
                .stream()
                .filter(directory -> Objects.equals(name, directory.getName()))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getDirectories() {
        return transactionTemplate.execute(() -> crowdDirectoryService.findAllDirectories().stream().map(this::from).collect(Collectors.toList()));
    }

    @Override
    public boolean exists(@Nonnull String directoryName) {
        return getDirectories()
                .stream()
                .anyMatch(directoryEntity -> Objects.equals(directoryEntity.getName(), directoryName));
    }

    /**
     * Keeps directories that are both writable and marked; a marked directory lacking, say,
     * DELETE_GROUP is left out.
     */
    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAtlasUserDirectories() {
        return transactionTemplate.execute(() -> crowdDirectoryService.findAllDirectories()
                .stream()
                .filter(this::isWritable)
                .filter(this::isAtlasUser)
                .map(this::from)
                .collect(Collectors.toList()));
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getWritableDirectories() {
        return transactionTemplate.execute(() -> crowdDirectoryService.findAllDirectories()
                .stream()
                .filter(this::isWritable)
                .map(this::from)
                .collect(Collectors.toList())
        );
    }

    /**
     * Same test as isAtlasUser(long): applicable means the marker attribute is present.
     */
    @Override
    public boolean isApplicable(long directoryId) {
        Directory dir = crowdDirectoryService.findDirectoryById(directoryId);
        return isAtlasUser(dir);
    }

    @Override
    public boolean isWritable(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isWritable(directory);
    }

    @Override
    public boolean isAtlasUser(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isAtlasUser(directory);
    }

    /**
     * False for an unknown id, a missing attribute, or any value other than exactly "true".
     */
    @Override
    public boolean isUseNestedGroups(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        Map<String, String> attributes = directory == null ? null : directory.getAttributes();
        return attributes != null && "true".equals(attributes.get(ATTRIBUTE_USE_NESTED_GROUPS));
    }

    @Override
    public boolean isActive(long directoryId) {
        Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
        return isActive(directory);
    }

    private boolean isAtlasUser(Directory directory) {
        return directory != null && directory.getAttributes().containsKey(ATLAS_USER_DIRECTORY_ATTRIBUTE);
    }

    private boolean isInternal(Directory directory) {
        return directory.getType() == DirectoryType.INTERNAL;
    }

    /**
     * Besides the CREATE_USER-or-marker condition, all six group and user change operations are
     * required; ALLOWED_OPERATIONS holds all six. Null gives false.
     */
    private boolean isWritable(Directory directory) {
        // AtlasUser directories count as writable without CREATE_USER
        return directory != null && (isAtlasUser(directory) || directory.getAllowedOperations().contains(OperationType.CREATE_USER))
                && directory.getAllowedOperations().contains(OperationType.CREATE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.DELETE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.DELETE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER)
                && directory.getAllowedOperations().contains(OperationType.UPDATE_USER_ATTRIBUTE);
    }

    private boolean isActive(Directory directory) {
        return directory != null && directory.isActive();
    }

    @Override
    public boolean exists(final long directoryId) {
        return crowdDirectoryService.findDirectoryById(directoryId) != null;
    }

    /**
     * The callback must return a value, so 0 is returned and discarded.
     */
    @Override
    public void setPosition(long directoryId, int position) {
        transactionTemplate.execute(() -> {
            crowdDirectoryService.setDirectoryPosition(directoryId, position);
            return 0;
        });
    }

    /**
     * Position is the index in findAllDirectories order, or -1 if no directory has the id.
     * Example: directories listed as 10, 3, 7 give position 2 for id 7.
     */
    @Override
    public int getPosition(long directoryId) {
        return transactionTemplate.execute(() -> {
            List<Directory> directories = crowdDirectoryService.findAllDirectories();
            for (int i = 0; i < directories.size(); ++i) {
                if (directories.get(i).getId() == directoryId) {
                    return i;
                }
            }
            return -1;
        });
    }

    /**
     * -1 serves as "none seen yet" and is also the result when there are no directories. Example:
     * ids 10, 3, 7 give 3.
     */
    @Override
    public long getLowestDirectoryId() {
        return transactionTemplate.execute(() -> {
            long directoryId = -1;
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {
                if (directoryId == -1 || directory.getId() < directoryId) {
                    directoryId = directory.getId();
                }
            }
            return directoryId;
        });
    }

    /**
     * Every directory, with attributes filtered by allAttributesButSanitizedFrom instead of the
     * prefix rule of from.
     */
    public List<AtlasUserDirectory> getDirectoriesForSupportInformation() {
        return transactionTemplate.execute(() -> crowdDirectoryService
                .findAllDirectories()
                .stream()
                .map(this::allAttributesButSanitizedFrom)
                .collect(Collectors.toList()));
    }

    /**
     * Counts directories per implementation class name, merge adding 1 per occurrence, and wraps
     * each count in its own MapUtil.of map. Example: two directories of one class and one of
     * another give two maps, with counts 2 and 1. The callback fills the outer map and returns an
     * unused null; list order follows HashMap iteration.
     */
    public List<Map<String, Integer>> getDirectoryAnalyticsInformation() {
        Map<String, Integer> directoryClassOccurrences = new HashMap<>();
        transactionTemplate.execute(
                () -> {
                    crowdDirectoryService
                            .findAllDirectories()
                            .stream()
                            .map(Directory::getImplementationClass)
                            .forEach(className -> directoryClassOccurrences.merge(className, 1, Integer::sum));
                    return null;
                });
        return directoryClassOccurrences.entrySet()
                .stream()
                .map(entry -> MapUtil.of(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }
}
