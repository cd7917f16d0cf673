package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for HTTP connectors. Every GET goes through one retry loop that handles reauthentication on
 * 401/403, rate limiting on 429 and backoff on 5xx. All of these causes share a single retryCount.
 */
public abstract class AbstractHTTPConnector<T extends HTTPConnectorConfiguration> extends AbstractConnector<T> {
    @Nonnull
    protected static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    @Nonnull
    private static final Logger logger = LoggerFactory.getLogger(AbstractHTTPConnector.class);
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    @Nonnull
    protected final HTTPWrapper httpWrapper;
    @Nonnull
    private final Random random = new SecureRandom();

    protected AbstractHTTPConnector(
            @Nonnull final ConnectorService connectorService,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            @Nonnull final T configuration,
            final boolean newConnector,
            final long lastUpdated,
            @Nullable final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {

        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);

        // The wrapper is built once from the configuration's timeout and log-level values.
        // Changing those settings on the configuration afterwards does not affect this wrapper.
        httpWrapper = new HTTPWrapper(configuration.getConnectTimeout(), configuration.getReadTimeout(), configuration.getHttpLogLevel());
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return true;
    }

    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url, @Nonnull final SyncStatusFacade syncStatusFacade) {
        // By default, rate limit rules apply and error retries are enabled.
        return performGetRequest(url, true, true, syncStatusFacade);
    }

    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url,
                                                final boolean applyRateLimitRules,
                                                @Nonnull final SyncStatusFacade syncStatusFacade) {
        return performGetRequest(url, applyRateLimitRules, true, syncStatusFacade);
    }

    @Nonnull
    protected ResponseWrapper performGetRequest(@Nonnull final String url,
                                                final boolean applyRateLimitRules,
                                                final boolean retryRequestOnError,
                                                @Nonnull final SyncStatusFacade syncStatusFacade) {
        // When retryRequestOnError is false, maxRetries becomes 0, so the first backoff throws and
        // nothing is retried after waiting. The single reauthentication retry on 401/403 still
        // happens. With the default of 5, a request is sent at most six times.
        return performGetRequest(url, applyRateLimitRules, 0, retryRequestOnError ? configuration.getMaxRetries() : 0, syncStatusFacade);
    }

    /*
    The following HTTP status codes are handled in different ways:
    1. 401 Unauthorized - Reauthenticate the session one time, if this results in 401 again, fail.
    2. 403 Forbidden - Handled like 401: reauthenticate one time, if this results in 403 again, fail.
    3. 429 Too Many Requests (RFC 6585) - Wait according to the rate limit rules and retry.
    4. 5yz (Server Error) - These codes represent scenarios when the service fails to fulfill a valid request.
                            Some times these could be resolved by retrying the request.
                            Perform an exponential backoff and retry.
    */

    @Nonnull
    private ResponseWrapper performGetRequest(@Nonnull final String url,
                                              final boolean applyRateLimitRules,
                                              final int retryCount,
                                              final int maxRetries,
                                              @Nonnull final SyncStatusFacade syncStatusFacade) {

        final String authHeader;
        // First gather or recheck access tokens on early stage.
        try {
            // The header is fetched before every attempt, so a retry after reauthentication uses
            // the refreshed token.
            authHeader = getAuthorizationHeaderValue();
        } catch (AccessTokenException e) {
            //Abort here
            if (retryCount >= maxRetries) {
                return new ResponseWrapper(e);
            }

            //Reauthenticate connector
            if (!reauthenticateConnector()) {
                return new ResponseWrapper(new AccessTokenException("Failed to refresh access token during retry"));
            }

            try {
                // retryCount is already below maxRetries here, so this only aborts if the sleep is
                // interrupted.
                applyExponentialBackoffAndWait(retryCount, maxRetries, syncStatusFacade);
            } catch (RequestFailedException ex) {
                // Abort here
                return new ResponseWrapper(ex);
            }

            // Retry original HTTP GET request
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        // Request API endpoints and receive a response containing status code and the returned data
        // Please note: Following HTTP status code handling is not part of the connector and is generic through each connector implementation
        final ResponseWrapper responseWrapper = httpWrapper.get(url, Collections.singletonMap(HEADER_KEY_AUTHORIZATION, authHeader));

        // 401 and 403 are treated alike: reauthenticate once and retry.
        if (responseWrapper.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED || responseWrapper.getCode() == HttpURLConnection.HTTP_FORBIDDEN) {

            // Abort if you've tried at least a time, return already an error message
            if (retryCount > 0) {
                if (responseWrapper.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    responseWrapper.setErrorMessage("Backend returned status 401 Unauthorized. Please check if your credentials are still valid.");
                }

                if (responseWrapper.getCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    responseWrapper.setErrorMessage("Backend returned status 403 Forbidden. You're not authorized to request this resource.");
                }

                return responseWrapper;
            }

            // Reauthenticate once, then retry the original HTTP GET request
            if (!reauthenticateConnector()) {
                responseWrapper.setErrorMessage("Unable to reauthenticate connector.");
                return responseWrapper;
            }

            // Retry original HTTP GET request
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        // 429 is tested before the >= 500 branch. Every other 4xx falls through and is returned
        // unchanged.
        if (responseWrapper.getCode() == HTTP_STATUS_TOO_MANY_REQUESTS) {
            // HTTP status code 429 Too Many Request

            try {
                // Subclasses may override this to honour Retry-After. It throws once retryCount
                // reaches maxRetries, which ends the loop.
                applyRateLimitRulesAndWait(responseWrapper, retryCount, maxRetries, syncStatusFacade);
            } catch (RequestFailedException e) {
                // Abort here
                return new ResponseWrapper(e);
            }

            // Retry original HTTP GET request
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        } else if (responseWrapper.getCode() >= 500) {
            // 5yz Server Error code

            try {
                applyExponentialBackoffAndWait(retryCount, maxRetries, syncStatusFacade);
            } catch (RequestFailedException e) {
                // Abort here
                return new ResponseWrapper(e);
            }
            // Retry original HTTP GET request
            return performGetRequest(url, applyRateLimitRules, retryCount + 1, maxRetries, syncStatusFacade);
        }

        // 2xx, 3xx and the other 4xx codes come back unchanged, so the caller must check the code
        // itself.
        return responseWrapper;
    }

    /**
     * Reauthenticates the connector, if 401 or 403 error.
     * Must be implemented inside of connector.
     *
     * @return true if reauthentication was successful, false otherwise
     */
    protected abstract boolean reauthenticateConnector();

    /**
     * <p>Analyse the given response and wait with the next request according to the status code and the WWW-Authenticate and Retry-After headers of the response.</p>
     * <p>Default implementation is to just call {@link #applyExponentialBackoffAndWait(int, int, SyncStatusFacade)}</p>
     *
     * @param responseWrapper Response for getting the current rate limit of the backend.
     * @param retryCount      Retry number of the current request.
     * @param maxRetries      the max number of retries to try before failing.
     * @throws RequestFailedException If the request shall be completely aborted.
     * @see #applyExponentialBackoffAndWait(int, int, SyncStatusFacade)
     */
    protected void applyRateLimitRulesAndWait(@Nonnull final ResponseWrapper responseWrapper,
                                              final int retryCount,
                                              final int maxRetries,
                                              @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {

        applyExponentialBackoffAndWait(retryCount, maxRetries, syncStatusFacade);
    }

    /**
     * <p>Wait for a specific delay based on the given retry number.</p>
     * <p>Currently implemented as exponential backoff with jitter.</p>
     *
     * @param retryCount Retry number of the current request.
     * @param maxRetries maximum number of retries.
     * @throws RequestFailedException If the request shall be completely aborted.
     */
    protected void applyExponentialBackoffAndWait(final int retryCount,
                                                  final int maxRetries,
                                                  @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {

        // Every waiting retry path passes through here, so this is what bounds them by maxRetries.
        // Waits happen for retryCount 0 to maxRetries-1.
        if (retryCount >= maxRetries) {
            throw new RequestFailedException("Request failed after max retries");
        }

        try {
            // The wait is 2^(retryCount+1) seconds plus 0–999 ms of jitter. For example,
            // retryCount 0 gives 2000–2999 ms and retryCount 4 gives 32000–32999 ms. Five retries
            // add up to about 62–67 s in total.
            final double waitingTimeInMilliseconds = Math.pow(2, retryCount + 1) * 1000.0d + (random.nextInt(1000));

            syncStatusFacade.add("Retry request after " + waitingTimeInMilliseconds + " ms.", SyncStatusFacade.LogLevel.DEBUG, logger);

            Thread.sleep((long) waitingTimeInMilliseconds);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see the interruption
            // after the request aborts.
            Thread.currentThread().interrupt();
            throw new RequestFailedException("Request retryRequestOnError interrupted: " + e.getMessage(), e);
        }
    }

    /**
     * <p>Returns the value for the {@code Authorization} header field in the HTTP request.</p>
     *
     * @return The header value {@code <type> <credentials>}.
     * @throws AccessTokenException If Authorization value could not be fetched for the given {@link #configuration}.
     */
    @Nonnull
    protected abstract String getAuthorizationHeaderValue() throws AccessTokenException;
}
