/*
 * Wires the real atlasuser components over a single InMemoryCrowd, so tests go through the
 * adapters and check the same store they write to. Construction order matters: the directory
 * adapter and group creator come first, the validator then gets its two fields, then the user
 * searcher and user adapter are built, and the group adapter comes last because it needs the group
 * creator, user adapter and directory adapter. The static user() gives a builder with derived
 * name, email and full name, and create() runs it through the user adapter and throws unless a
 * user was added.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.stub.InMemoryCrowd;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.user.ApplicationAccessAdapter;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.atlasuser.impl.group.CrowdApiAtlasGroupAdapter;
import de.priritor.atlasuser.impl.group.CrowdApiAtlasGroupCreator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The atlasuser components wired on the Crowd stand-in as the host wires them: one internal directory of the
 * host and, on request, AtlasUser directories. Admins are the members of "admins".
 */
public class AtlasUserTestHost {

    /** Application "software" is given by the group "software-users". */
    private static final ApplicationAccessAdapter APPLICATION_ACCESS = new ApplicationAccessAdapter() {
        @Override
        public Set<String> getAvailableApplicationKeys() {
            return Collections.singleton("software");
        }

        @Override
        public Set<String> getGroupsGivingAccess(String applicationKey) {
            // A query for ANY_APPLICATION gets the same group as "software", the only application
            // offered.
            return "software".equals(applicationKey) || "ANY_APPLICATION".equals(applicationKey)
                    ? Collections.singleton("software-users") : Collections.emptySet();
        }

        @Override
        public Collection<String> getUsersWithDirectAccess(String applicationKey) {
            // No user has access except through a group.
            return Collections.emptySet();
        }
    };

    public final InMemoryCrowd crowd = new InMemoryCrowd();
    /**
     * Field initialisers run before the constructor body, so the internal directory exists, and is
     * the first directory, before any adapter is built.
     */
    public final long internalDirectoryId = crowd.addInternalDirectory("Internal").getId();
    public final EventPublisher eventPublisher = new EventPublisher();
    public final CrowdApiDirectoryAdapter directoryAdapter;
    public final CrowdApiAtlasGroupCreator groupCreator;
    public final UserSearcher userSearcher;
    /**
     * Its collaborators are set as fields in the constructor rather than passed in, so it must not
     * be used before that.
     */
    public final UserRenamingBreaksMappingValidator validator = new UserRenamingBreaksMappingValidator();
    public final CrowdApiAtlasUserAdapter userAdapter;
    public final CrowdApiAtlasGroupAdapter groupAdapter;

    public AtlasUserTestHost() {
        // One transaction template serves both the directory and user adapters.
        final TransactionTemplate transactionTemplate = new TransactionTemplate();
        final NoopApplicationAttributeAdapter applicationAttributeAdapter = new NoopApplicationAttributeAdapter();
        directoryAdapter = new CrowdApiDirectoryAdapter(crowd.getCrowdDirectoryService(), transactionTemplate);
        groupCreator = new CrowdApiAtlasGroupCreator(crowd);
        validator.directoryAdapter = directoryAdapter;
        validator.directoryManager = crowd;
        userSearcher = new UserSearcher(directoryAdapter, APPLICATION_ACCESS, applicationAttributeAdapter, crowd, crowd);
        // the product's LicenseCountProvider comes with the product adapters
        userAdapter = new CrowdApiAtlasUserAdapter(crowd, validator, applicationAttributeAdapter, crowd,
                crowd.getCrowdDirectoryService(), crowd, directoryAdapter,
                new PermissionChecker(new UserManager(crowd, "admins", "sysadmins")), transactionTemplate,
                APPLICATION_ACCESS, userSearcher, null, groupCreator, eventPublisher);
        // Built last, because it takes the already wired group creator, user adapter and directory
        // adapter.
        groupAdapter = new CrowdApiAtlasGroupAdapter(groupCreator, userAdapter, directoryAdapter, crowd);
    }

    public long addAtlasUserDirectory(String name, boolean useNestedGroups) throws Exception {
        // Returns the new directory's id; useNestedGroups decides whether groups in it may contain
        // groups.
        return directoryAdapter.create(AtlasUserDirectory.builder().name(name).useNestedGroups(useNestedGroups).build()).getId();
    }

    /** A user to create: name, email and full name, found by its name. */
    public static AtlasUserBuilder user(long directoryId, String name, String... groups) {
        return AtlasUser.builder().findBy("ATTR_NAME", name).in(directoryId)
                .with("ATTR_NAME", name)
                .with("ATTR_EMAIL", name + "@example.test")
                .with("ATTR_FULLNAME", "User " + name)
                .with("ATTR_GROUPS", new HashSet<>(java.util.Arrays.asList(groups)));
    }

    public AtlasUser create(AtlasUserBuilder user) {
        final AtlasUserResult result = userAdapter.create(user.build());
        // Any other operation, such as a failure for a duplicate name, aborts the test's setup
        // with the result's messages instead of leaving it half done.
        if (result.getOperation() != AtlasUserResult.Operation.ADDED) {
            throw new IllegalStateException("Creating the user failed: " + result.getMessages());
        }
        return result.getResultingUser().get();
    }
}
