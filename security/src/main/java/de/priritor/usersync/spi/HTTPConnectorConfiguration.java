/*
 * Extends connector configurations with HTTP client settings: timeouts in seconds, the OkHttp
 * logging interceptor level and a retry limit.
 */
package de.priritor.usersync.spi;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

public interface HTTPConnectorConfiguration extends ConnectorConfiguration {

    /**
     * @return seconds
     */
    int getConnectTimeout();

    /**
     * @return seconds
     */
    int getReadTimeout();

    @Nonnull
    HttpLoggingInterceptor.Level getHttpLogLevel();

    int getMaxRetries();
}
