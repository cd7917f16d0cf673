/*
 * Captures a Throwable as a serialisable record of class name, message, creation time and cause
 * chain, and converts it to and from pretty-printed JSON with Jackson. The Throwable constructor
 * builds one record per nested cause by recursion, and only the outermost record is logged and
 * flagged as logged. The @JsonCreator constructor rebuilds records from the JSON that fromJson
 * reads.
 */
package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.atlasuser.api.ExceptionInfo;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class ExceptionInfoImpl implements ExceptionInfo {
    private static final Logger logger = LoggerFactory.getLogger(ExceptionInfoImpl.class);

    /**
     * Shared by asJson and fromJson; the writer adds indentation.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();
    private final static ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();

    private final ExceptionInfoImpl cause;
    private final String className;
    private final String message;
    private final long creationNanoTime;
    private final boolean logged;

    @JsonCreator
    public ExceptionInfoImpl(
            @JsonProperty("cause") ExceptionInfoImpl cause,
            @JsonProperty("className") String className,
            @JsonProperty("message") String message,
            @JsonProperty("creationTime") long creationNanoTime,
            @JsonProperty("logged") boolean logged
    ) {
        this.cause = cause;
        this.className = className;
        this.message = message;
        this.creationNanoTime = creationNanoTime;
        this.logged = logged;
    }

    /**
     * creationNanoTime comes from System.nanoTime, so it only orders or times records from the
     * same JVM and is not a wall-clock time.
     */
    public ExceptionInfoImpl(Throwable ex, boolean logException) {
        creationNanoTime = System.nanoTime();
        if (logException) {
            logger.debug("Creating ExceptionInfo with creationNanoTime =={}== for:", creationNanoTime, ex);
        }
        this.logged = logException;
        Throwable causeEx = ex.getCause();
        if (causeEx != null) {
            // Causes pass false, so a chain of three throwables gives one debug entry, from the
            // outermost, whose stack trace includes the causes.
            this.cause = new ExceptionInfoImpl(causeEx, false);
        } else {
            this.cause = null;
        }
        // getCanonicalName returns null for anonymous and local classes.
        this.className = ex.getClass().getCanonicalName();
        this.message = ex.getMessage();
    }

    @Override
    public ExceptionInfoImpl getCause() {
        return cause;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public long getCreationNanoTime() {
        return creationNanoTime;
    }

    @Override
    public boolean isLogged() {
        return logged;
    }

    /**
     * Does not throw: if serialisation fails it logs the error and returns a one-field error
     * object holding the failure's class and message.
     */
    @Override
    public String asJson() {
        try {
            return objectWriter.writeValueAsString(this);
        } catch (Exception e) {
            logger.error("Writing JSON failed", e);
            return "{\"error\" : \"" + e.getClass().getCanonicalName() + ": " + e.getMessage() + "\"}";
        }
    }

    public static ExceptionInfoImpl fromJson(@Nonnull String jsonString) throws IOException {
        return objectMapper.readValue(jsonString, ExceptionInfoImpl.class);
    }
}
