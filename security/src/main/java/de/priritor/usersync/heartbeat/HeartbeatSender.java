package de.priritor.usersync.heartbeat;

import de.priritor.usersync.api.SyncStatus;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Sends the heartbeat of a running sync to the {@link HeartbeatReceiver} (one node: in memory).
 */
@Named("heartbeatSender")
public class HeartbeatSender {

    private final HeartbeatReceiver heartbeatReceiver;

    @Inject
    public HeartbeatSender(final HeartbeatReceiver heartbeatReceiver) {
        this.heartbeatReceiver = heartbeatReceiver;
    }

    /**
     * Called on every isCancelled poll of a sync status, so a polling sync keeps itself alive.
     */
    public void sendHeartbeat(@Nonnull final SyncStatus syncStatus) {
        heartbeatReceiver.receiveHeartbeat(syncStatus.getId(), System.currentTimeMillis());
    }
}
