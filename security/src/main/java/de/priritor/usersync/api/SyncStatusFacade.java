/*
 * Lets sync code report progress and failures in a single call: every fail, failPartially and
 * logging add variant takes the caller's logger alongside the status update. nullFacade returns an
 * instance from the no-argument SyncStatusFacadeImpl constructor, and isNullFacade lets callers
 * tell that kind apart.
 */
package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Writes to a {@link SyncStatus} and the log at once; the null facade has no status and only logs.
 */
public interface SyncStatusFacade {

    enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    @Nonnull
    static SyncStatusFacade nullFacade() {
        // A new instance on every call, not a shared one.
        return new SyncStatusFacadeImpl();
    }

    int getId();

    @Nullable
    SyncStatus getSyncStatus();

    /**
     * fail and failPartially share the same overload shapes: a message alone, a message with an
     * exception, a message with statusCode, statusText and body, and a longest form taking all of
     * these.
     */
    void fail(@Nonnull String message, @Nonnull Logger logger);

    void fail(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger);

    void fail(@Nonnull Exception exception, @Nonnull Logger logger);

    void fail(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body, Logger logger);

    /**
     * The exception is nullable here, so this form also serves calls that have only a status code
     * and body.
     */
    void fail(@Nonnull String message, @Nullable Exception exception, int statusCode, @Nullable String statusText,
              @Nullable String body, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger);

    void failPartially(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body,
                       @Nonnull Logger logger);

    void failPartially(@Nonnull String message, @Nullable Exception exception, int statusCode,
                       @Nullable String statusText, @Nullable String body, @Nonnull Logger logger);

    void addFiltered();

    void add(@Nonnull AtlasUserResult result);

    void add(@Nonnull SyncUserResult result);

    boolean isNullFacade();

    void add(@Nonnull String message, @Nonnull LogLevel logLevel, @Nonnull Logger logger);

    void add(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel logLevel, @Nonnull Logger logger);

    void setResultFilePath(String resultFilePath);

    /**
     * @throws de.priritor.usersync.api.exception.SyncCanceledException if the sync was cancelled or is done
     */
    void checkCancelAndSendHeartbeat();

    void cancel();

    boolean isRunning();

    void setStatusMessage(@Nonnull String statusMessage);

    void clearStatusMessage();

    boolean isCancelled();
}
