package de.priritor.usersync.heartbeat;

import de.priritor.usersync.impl.SyncStatusCheck;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Named;

/**
 * Keeps the time of the last heartbeat of each running sync.
 */
@Named("heartbeatReceiver")
public class HeartbeatReceiver {

    /**
     * Keyed by sync status id. The map is concurrent so heartbeats can arrive while cleanup runs.
     */
    private final Map<Integer, Long> lastHeartbeats = new ConcurrentHashMap<>();

    void receiveHeartbeat(final int syncStatusId, final long time) {
        // Keeps the latest time, so an older heartbeat that arrives late never moves it back.
        lastHeartbeats.merge(syncStatusId, time, Math::max);
    }

    /**
     * @return the time in milliseconds of the last heartbeat of the sync, or -1 if none was received
     */
    public long getLastHeartbeat(final int syncStatusId) {
        return lastHeartbeats.getOrDefault(syncStatusId, -1L);
    }

    /**
     * Forgets the heartbeats that are too old to keep a sync alive.
     */
    public void cleanup() {
        final long oldest = System.currentTimeMillis() - SyncStatusCheck.MAX_HEARTBEAT_AGE;
        // Removed entries read as -1 afterwards, and the check then falls back to the creation
        // time.
        lastHeartbeats.values().removeIf(time -> time < oldest);
    }
}
