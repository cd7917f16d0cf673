/*
 * Tests SyncStatusFacadeImpl, the object a running sync uses to record failures and messages,
 * handle cancellation and send heartbeats on its SyncStatus. Each test instance gets a fresh
 * status, created through the repository helpers of SyncStatusRepositoryImplTest over a new
 * in-memory database. The HeartbeatReceiver is shared with that repository, so heartbeats sent by
 * the facade can be read back here. The tests cover how failure messages are built from exception
 * chains and HTTP error bodies, how cancelling and finishing stop checkCancelAndSendHeartbeat, and
 * the null facade, which has no status behind it.
 */
package de.priritor.usersync.impl;

import com.atlassian.event.api.EventPublisher;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.heartbeat.HeartbeatReceiver;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncStatusFacadeImplTest {

    private static final Logger logger = LoggerFactory.getLogger(SyncStatusFacadeImplTest.class);

    /**
     * Shared with the heartbeat sender inside the repository, so the test can observe the
     * heartbeats the facade sends.
     */
    private final HeartbeatReceiver heartbeatReceiver = new HeartbeatReceiver();
    /**
     * The status belongs to connector c1 and is neither simulated nor scheduled.
     */
    private final SyncStatus status = SyncStatusRepositoryImplTest.repository(SyncStatusRepositoryImplTest.migratedActiveObjects(),
            new EventPublisher(), null, heartbeatReceiver).create("c1", false, false);
    private final SyncStatusFacade facade = new SyncStatusFacadeImpl(status);

    @Test
    void failPartiallyKeepsTheSyncRunningAndFailEndsIt() {
        // The status is set to RUNNING first, so the test can show that a partial failure leaves
        // the sync running.
        status.setStatus(Task.Status.RUNNING);
        // The stored message joins the text with the exception chain's messages, and the chain is
        // cut after three levels. The expected message below therefore ends with inner and does
        // not include deepest.
        facade.failPartially("User jdoe failed", new IllegalStateException("outer",
                new RuntimeException("middle", new RuntimeException("inner", new RuntimeException("deepest")))), logger);
        assertEquals(List.of(SyncStatus.Result.PARTIALLY_FAILED, Task.Status.RUNNING), List.of(status.getSyncStatusResult(), status.getStatus()));

        // fail sets the result to FAILED and also ends the task with DONE.
        facade.fail("Fetching users failed", logger);
        assertEquals(List.of(SyncStatus.Result.FAILED, Task.Status.DONE), List.of(status.getSyncStatusResult(), status.getStatus()));
        assertEquals(List.of("User jdoe failed - outer -> middle -> inner", "Fetching users failed"), status.getMessages());
    }

    @Test
    void httpErrorBodyGivesTheServerMessage() {
        // These calls pass an HTTP status, a reason phrase and a response body, and the message is
        // taken from the body where the body allows it.
        facade.failPartially("Token request failed", 400, "Bad Request", "{\"error\":\"invalid_client\",\"error_description\":\"Wrong secret\"}", logger);
        facade.failPartially("Fetching groups failed", 403, "Forbidden", "{\"message\":\"Insufficient privileges\"}", logger);
        facade.failPartially("Fetching users failed", 401, "Unauthorized", "{\"errorSummary\":\"Invalid token\"}", logger);
        facade.failPartially("Fetching photo failed", 500, "Server Error", "<html>oops</html>", logger);
        facade.fail("Fetching manager failed", 502, "Bad Gateway", null, logger);

        // Worked cases: an error_description or a message field replaces the whole text; an
        // errorSummary is appended to context and reason as "Error summary"; an unrecognised body
        // is kept verbatim; a null body leaves context and reason joined by " / ".
        assertEquals(List.of("Wrong secret", "Insufficient privileges", "Fetching users failed / Unauthorized / Error summary: Invalid token",
                "<html>oops</html>", "Fetching manager failed / Bad Gateway"), status.getMessages());
        // The closing fail call sets the result to FAILED even after the earlier partial failures.
        assertEquals(SyncStatus.Result.FAILED, status.getSyncStatusResult());
    }

    @Test
    void cancelStopsTheSyncAtItsNextCheck() {
        status.setStatus(Task.Status.RUNNING);
        // A check while running records a heartbeat time above zero for this status id.
        facade.checkCancelAndSendHeartbeat();
        assertTrue(heartbeatReceiver.getLastHeartbeat(status.getId()) > 0);
        assertTrue(facade.isRunning());

        // cancel only moves the status to CANCELLING. The sync stops at its next check, which
        // throws with CANCELLED.
        facade.cancel();
        assertEquals(Task.Status.CANCELLING, status.getStatus());
        assertTrue(facade.isCancelled());
        assertEquals(Task.Status.CANCELLED, assertThrows(SyncCanceledException.class, facade::checkCancelAndSendHeartbeat).getStatus());

        // Once the status is DONE, the check still throws, but it carries DONE, so a caller can
        // tell a finished sync from a cancelled one.
        status.setStatus(Task.Status.DONE);
        assertFalse(facade.isRunning());
        assertEquals(Task.Status.DONE, assertThrows(SyncCanceledException.class, facade::checkCancelAndSendHeartbeat).getStatus());
    }

    @Test
    void nullFacadeOnlyLogsAndStopsOnInterrupt() {
        // The null facade has no status behind it, so fail, setResultFilePath and the check change
        // nothing, and it reports running and not cancelled.
        final SyncStatusFacade nullFacade = SyncStatusFacade.nullFacade();
        nullFacade.fail("Fetching users failed", logger);
        nullFacade.setResultFilePath("result.json");
        nullFacade.checkCancelAndSendHeartbeat();
        assertTrue(nullFacade.isNullFacade() && nullFacade.isRunning() && !nullFacade.isCancelled());

        // The thread's interrupt flag makes the null facade's check throw with CANCELLED.
        Thread.currentThread().interrupt();
        assertEquals(Task.Status.CANCELLED, assertThrows(SyncCanceledException.class, nullFacade::checkCancelAndSendHeartbeat).getStatus());
    }
}
