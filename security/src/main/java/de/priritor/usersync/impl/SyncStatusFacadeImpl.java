/*
 * Wraps an optional SyncStatus so sync code can record failures, per-user results, messages and
 * cancellation checks without null checks of its own. When no status is held, the status updates
 * are skipped, but messages are still written to the given logger. The fail and failPartially
 * overloads all funnel into their six-argument forms, which treat a statusCode of -1 as meaning
 * there is no HTTP response. With -1 they store the message and throwable chain directly.
 * Otherwise they go through the private HTTP variant, which picks a readable error out of the
 * response body and then calls back into the public add.
 */
package de.priritor.usersync.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.SyncCanceledException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class SyncStatusFacadeImpl implements SyncStatusFacade {
	private static final String JSON_KEY_ERROR_DESCRIPTION = "error_description";
	private static final String JSON_KEY_MESSAGE = "message";
	private static final String JSON_KEY_ERROR_SUMMARY = "errorSummary";

	private final SyncStatus syncStatus;

	/**
	 * Creates a null facade: every status update becomes a no-op and isNullFacade returns true.
	 */
	public SyncStatusFacadeImpl() {
		this(null);
	}

	/**
	 * Unlike most members, this reads syncStatus without a null check, so call it only when
	 * isNullFacade returns false.
	 */
	@Override
	public int getId() {
		return syncStatus.getId();
	}

	public SyncStatusFacadeImpl(@Nullable SyncStatus syncStatus) {
		this.syncStatus = syncStatus;
	}

	@Nullable
	@Override
	public SyncStatus getSyncStatus() {
		return syncStatus;
	}

	@Override
	public void fail(@Nonnull String message, @Nonnull Logger logger) {
		fail(message, null, -1, null, null, logger);
	}

	@Override
	public void fail(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger) {
		fail(message, exception, -1, null, null, logger);
	}

	@Override
	public void fail(@Nonnull Exception exception, @Nonnull Logger logger) {
		fail(exception.getMessage(), exception, -1, null, null, logger);
	}

	@Override
	public void fail(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body, Logger logger) {
		fail(message, null, statusCode, statusText, body, logger);
	}

	/**
	 * Setting the task to DONE besides FAILED is what makes the next checkCancelAndSendHeartbeat
	 * throw with Task.Status.DONE, stopping the running sync.
	 */
	@Override
	public void fail(@Nonnull String message, @Nullable Exception exception, int statusCode, @Nullable String statusText, @Nullable String body, @Nonnull Logger logger) {
		if (statusCode == -1) {
			add(message, exception, LogLevel.ERROR, logger);
		} else {
			add(message, statusCode, statusText, body, exception, logger);
		}

		if (syncStatus != null) {
			syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
			syncStatus.setStatus(Task.Status.DONE);
		}
	}

	@Override
	public void failPartially(@Nonnull String message, @Nonnull Logger logger) {
		failPartially(message, null, -1, null, null, logger);
	}

	@Override
	public void failPartially(@Nonnull String message, @Nonnull Exception exception, @Nonnull Logger logger) {
		failPartially(message, exception, -1, null, null, logger);
	}

	@Override
	public void failPartially(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body, @Nonnull Logger logger) {
		failPartially(message, null, statusCode, statusText, body, logger);
	}

	/**
	 * Only the result is changed and the task status is left alone, so checkCancelAndSendHeartbeat
	 * keeps letting the sync continue.
	 */
	@Override
	public void failPartially(@Nonnull String message, @Nullable Exception exception, int statusCode, @Nullable String statusText, @Nullable String body, @Nonnull Logger logger) {
		if (statusCode == -1) {
			add(message, exception, LogLevel.ERROR, logger);
		} else {
			add(message, statusCode, statusText, body, exception, logger);
		}

		if (syncStatus != null) {
			syncStatus.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
		}
	}

	@Override
	public void addFiltered() {
		if (syncStatus != null) {
			syncStatus.addFiltered();
		}
	}

	@Override
	public void add(@Nonnull AtlasUserResult result) {
		if (syncStatus != null) {
			syncStatus.add(result);
		}
	}

	@Override
	public void add(@Nonnull SyncUserResult result) {
		if (syncStatus != null) {
			syncStatus.add(result);
		}
	}

	@Override
	public boolean isNullFacade() {
		return syncStatus == null;
	}

	@Override
	public void add(@Nonnull String message, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
		add(message, null, logLevel, logger);
	}

	/**
	 * The stored message carries the throwable chain, while the logger gets the bare message plus
	 * the throwable itself. For example, "Load failed" with an exception "timeout" caused by
	 * "reset" is stored as "Load failed - timeout -> reset".
	 */
	@Override
	public void add(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
		if (syncStatus != null) {
			StringBuilder fullMessage = new StringBuilder(message);

			if (throwable != null) {
				fullMessage.append(" - ").append(throwable.getMessage());

				// append the messages of at most two nested causes
				Throwable cause = throwable.getCause();
				int depth = 0;

				// Stops after two causes, so a deeper chain contributes at most three messages in
				// total.
				while (cause != null && depth < 2) {
					fullMessage.append(" -> ").append(cause.getMessage());

					cause = cause.getCause();
					depth++;
				}
			}

			syncStatus.addMessage(fullMessage.toString());
		}

		printToLogger(message, throwable, logLevel, logger);
	}

	@Override
	public void setResultFilePath(String resultFilePath) {
		if (syncStatus != null) {
			syncStatus.setResultFilePath(resultFilePath);
		}
	}

	@Override
	public void checkCancelAndSendHeartbeat() {
		// Thread.interrupted also clears the interrupt flag. The flag is checked first, so an
		// interrupted thread reports CANCELLED even if the status says otherwise.
		if (Thread.interrupted()) {
			throw new SyncCanceledException(Task.Status.CANCELLED, "Thread was interrupted!");
		}

		if (this.syncStatus != null && this.syncStatus.isCancelled()) {
			throw new SyncCanceledException(Task.Status.CANCELLED, "Stopping sync because it was cancelled");
		}

		// The status becomes DONE through fail, so a failure recorded elsewhere ends this sync at
		// its next heartbeat.
		if (this.syncStatus != null && this.syncStatus.getStatus() == Task.Status.DONE) {
			throw new SyncCanceledException(Task.Status.DONE, "Stopping sync because process was interrupted");
		}
	}

	@Override
	public void cancel() {
		if (syncStatus != null) {
			syncStatus.cancel();
		}
	}

	@Override
	public boolean isRunning() {
		// A null facade always counts as running, so loops that poll this method never stop on
		// their own.
		return isNullFacade() || (syncStatus != null && syncStatus.getStatus() == Task.Status.RUNNING);
	}

	@Override
	public void setStatusMessage(@Nonnull String newStatusMessage) {
		if (syncStatus != null) {
			syncStatus.setStatusMessage(newStatusMessage);
		}
	}

	@Override
	public void clearStatusMessage() {
		if (syncStatus != null) {
			syncStatus.clearStatusMessage();
		}
	}

	@Override
	public boolean isCancelled() {
		return syncStatus != null && syncStatus.isCancelled();
	}

	/**
	 * Clears the status message, logs a summary at ERROR and the raw body at DEBUG, then stores a
	 * single message chosen by body content. For example, status 404 with body {"message":"Not
	 * found"} stores "Not found".
	 */
	private void add(@Nonnull String message, int statusCode, @Nullable String statusText, @Nullable String body, @Nullable Throwable throwable, @Nonnull Logger logger) {
		clearStatusMessage();

		if (statusCode != -1) {
			printToLogger(message + ", Status " + statusCode + ": " + statusText, throwable, LogLevel.ERROR, logger);
			printToLogger("Response Body: " + body, throwable, LogLevel.DEBUG, logger);

			if (body != null) {
				try {
					// Text that is not JSON throws JsonProcessingException and is stored as is.
					// Valid JSON without any of the three keys falls through to storing the whole
					// body.
					JsonNode jsonNode = new ObjectMapper().readTree(body);

					if (jsonNode.hasNonNull(JSON_KEY_ERROR_DESCRIPTION)) {
						add(jsonNode.get(JSON_KEY_ERROR_DESCRIPTION).asText(), throwable, LogLevel.ERROR, logger);
					} else if (jsonNode.hasNonNull(JSON_KEY_MESSAGE)) {
						add(jsonNode.get(JSON_KEY_MESSAGE).asText(), throwable, LogLevel.ERROR, logger);
					} else if (jsonNode.hasNonNull(JSON_KEY_ERROR_SUMMARY)) {
						// errorSummary alone is less self-explanatory, so the caller's message and
						// the status text are prefixed. Example: "Sync / Bad Request / Error
						// summary: Invalid field".
						add(message + " / " + statusText + " / Error summary: " + jsonNode.get(JSON_KEY_ERROR_SUMMARY).asText(), throwable, LogLevel.ERROR, logger);
					} else {
						add(body, throwable, LogLevel.ERROR, logger);
					}
				} catch (JsonProcessingException e) {
					add(body, throwable, LogLevel.ERROR, logger);
				}
			} else {
				// Without a body, the message and the status text are the only information stored.
				add(message + " / " + statusText, throwable, LogLevel.ERROR, logger);
			}
		} else if (throwable != null) {
			add(throwable.getMessage(), throwable, LogLevel.ERROR, logger);
		}
	}

	/**
	 * Maps the facade's LogLevel onto the matching slf4j method, and any level not listed falls
	 * back to error.
	 */
	private void printToLogger(@Nonnull String message, @Nullable Throwable throwable, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
		switch (logLevel) {
			case DEBUG:
				logger.debug(message, throwable);
				break;
			case INFO:
				logger.info(message, throwable);
				break;
			case WARN:
				logger.warn(message, throwable);
				break;
			case ERROR:
			default:
				logger.error(message, throwable);
				break;
		}
	}
}
