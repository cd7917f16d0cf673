/*
 * Routes profile attribute reads, writes and attribute listing to one of two adapters: a real one
 * built on two OSGi service trackers, or a no-op one. The choice depends on whether those trackers
 * currently see services. init must run first, because it stores the transaction template, obtains
 * both trackers by service class name and makes the first choice. Every public call then re-checks
 * the trackers through the synchronized updateDelegate before forwarding, so the delegate follows
 * the profile plugin's services as they appear and disappear.
 */
package de.priritor.atlasuser.impl.user.communardo;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DelegatingCommunardoProfileAdapter implements CommunardoUserProfileAdapter {

    private final static Logger logger = LoggerFactory.getLogger(DelegatingCommunardoProfileAdapter.class);

    /**
     * A single no-op instance is shared, so falling back never allocates and the instanceof checks
     * in updateDelegate can tell the two states apart.
     */
    private final NoOpCommunardoUserProfileAdapter noOpCommunardoUserProfileAdapter = new NoOpCommunardoUserProfileAdapter();

    private TransactionTemplate transactionTemplate;

    private ServiceTracker<?, ?> dataMgrTracker;
    private ServiceTracker<?, ?> mgrTracker;

    /**
     * Volatile so the public methods see the latest delegate without taking the lock; it is only
     * written inside the synchronized updateDelegate.
     */
    private volatile CommunardoUserProfileAdapter delegate = noOpCommunardoUserProfileAdapter;

    protected void init(@Nullable final OsgiContainerManager osgiContainerManager,
                        final TransactionTemplate transactionTemplate) {
        // The template is stored before the null check, so it is set even when init throws.
        this.transactionTemplate = transactionTemplate;

        if (osgiContainerManager == null) {
            throw new AtlasUserRuntimeException("Could not load OsgiContainerManager");
        }

        this.dataMgrTracker = osgiContainerManager
              .getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service" +
                                 ".UppProfileElementDataManager");

        this.mgrTracker = osgiContainerManager
              .getServiceTracker("de.communardo.atlassian.plugins.userprofile.external.api.service" +
                                 ".UppProfileElementManager");

        // Both trackers must exist, because updateDelegate calls size() on them without a null
        // check.
        if (dataMgrTracker == null || mgrTracker == null) {
            throw new AtlasUserRuntimeException("Service Tracker for UppProfileElementManager or UppProfileElementDataManager is null");
        }
        // The delegate starts as the no-op adapter, so this first check switches to the real one
        // only if both trackers already hold at least one service.
        updateDelegate(null);
    }

    /**
     * Two-state switch: real to no-op when either tracker is empty, no-op to real when both are
     * non-empty, otherwise unchanged; for example real with mgrTracker.size()=1 and
     * dataMgrTracker.size()=0 falls back to no-op. The builder is null on read paths, so notes are
     * added only during updates.
     */
    private synchronized void updateDelegate(@Nullable final AtlasUserResultBuilder atlasUserResultBuilder) {
        if (delegate instanceof CommunardoUserProfileAdapterImpl && (mgrTracker.size() == 0 || dataMgrTracker.size() == 0)) {
            logger.warn("Communardo User Profile Plugin seems not available, switching to NoOp-implementation.");
            if (atlasUserResultBuilder != null) {
                atlasUserResultBuilder.addMessage("CommunardoUserProfileAdapter is not available, falling back to NoOp-implementation.");
            }
            delegate = noOpCommunardoUserProfileAdapter;
        } else if (delegate instanceof NoOpCommunardoUserProfileAdapter && mgrTracker.size() > 0 && dataMgrTracker.size() > 0) {
            logger.info("Communardo User Profile Plugin seems available, switching to real implementation");

            try {
                delegate = new CommunardoUserProfileAdapterImpl(transactionTemplate, mgrTracker, dataMgrTracker);
            } catch (NoClassDefFoundError e) {
                logger.error("#### Failed to load CommunardoUserProfileAdapter, falling back to NoOp-implementation, see https://docs.vendor.example/go/UppReinstall");
                if (logger.isDebugEnabled()) {
                    logger.debug("Failed to load CommunardoUserProfileAdapter", e);
                }
                if (atlasUserResultBuilder != null) {
                    atlasUserResultBuilder.addMessage("NoClassDefFoundError loading CommunardoUserProfileAdapter, falling back to NoOp-Implementation");
                }
                delegate = noOpCommunardoUserProfileAdapter;
            }
        } else {
            logger.debug("No need to change the delegate");
        }
    }

    @Override
    public AtlasUserBuilder readProfileAttributes(final @Nonnull String userKey, final @Nonnull AtlasUserBuilder atlasUserBuilder) {
        // No result builder exists on reads, so a switch here is only logged.
        updateDelegate(null);
        return delegate.readProfileAttributes(userKey, atlasUserBuilder);
    }

    @Override
    public AtlasUserResultBuilder updateProfileAttributes(final @Nonnull String userKey,
                                                    final @Nonnull AtlasUser atlasUser,
                                                    final @Nonnull AtlasUserResultBuilder atlasUserResultBuilder,
                                                          @Nullable AtlasUserBuilder simulatedResultingUserBuilder) {
        // Passing the caller's result builder lets a switch to or from the no-op adapter show up
        // as a message in the update result.
        updateDelegate(atlasUserResultBuilder);
        return delegate.updateProfileAttributes(userKey ,atlasUser, atlasUserResultBuilder, simulatedResultingUserBuilder);
    }

    @Override
    public Map<Integer, String> getAvailableAttributes() {
        updateDelegate(null);
        return delegate.getAvailableAttributes();
    }
}
