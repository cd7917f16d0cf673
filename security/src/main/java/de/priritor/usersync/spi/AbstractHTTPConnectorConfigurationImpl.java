/*
 * Holds the HTTP settings that AbstractHTTPConnector reads when it is built: it passes the connect
 * and read timeouts and the log level to its HTTPWrapper, and uses getMaxRetries as the retry
 * limit for each GET request.
 */
package de.priritor.usersync.spi;

import de.priritor.commons.util.Elvis;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base class for HTTP based connector configurations.
 * <p>
 * Provides the base HTTP related configuration like {@link #getConnectTimeout()}, {@link #getReadTimeout()} and {@link #getHttpLogLevel()}.
 * </p>
 */
public abstract class AbstractHTTPConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements HTTPConnectorConfiguration {

    /**
     * Default of 20 for both timeouts, passed unchanged to the HTTPWrapper constructor.
     */
    private int connectTimeout = 20;
    private int readTimeout = 20;
    @Nonnull
    private HttpLoggingInterceptor.Level httpLogLevel = HttpLoggingInterceptor.Level.NONE;
    /**
     * With the default of 5, a request can be retried up to five times; the backoff waits grow as
     * 2, 4, 8, 16 and 32 seconds, each plus up to 999 ms of random jitter.
     */
    private int maxRetries = 5;

    protected AbstractHTTPConnectorConfigurationImpl() {
    }

    /**
     * Copies through the setters, so a null log level from the source becomes NONE here too.
     */
    protected AbstractHTTPConnectorConfigurationImpl(final HTTPConnectorConfiguration other) {
        super(other);
        this.setConnectTimeout(other.getConnectTimeout());
        this.setReadTimeout(other.getReadTimeout());
        this.setHttpLogLevel(other.getHttpLogLevel());
        this.setMaxRetries(other.getMaxRetries());
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    @Nonnull
    public HttpLoggingInterceptor.Level getHttpLogLevel() {
        return httpLogLevel;
    }

    public void setHttpLogLevel(@Nullable final HttpLoggingInterceptor.Level httpLogLevel) {
        // A null level is stored as NONE, so getHttpLogLevel never returns null.
        this.httpLogLevel = Elvis.ifNull(httpLogLevel, HttpLoggingInterceptor.Level.NONE);
    }

    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

}
