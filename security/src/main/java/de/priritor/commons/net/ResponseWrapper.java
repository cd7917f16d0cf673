/*
 * Holds the outcome of one HTTP call: either the exception that prevented a response, or the
 * response with its body read into a String at construction. Accessors answer status code,
 * headers, message and success from that stored state, returning -1, null or empty values when
 * there is no response. The body can be parsed as StructuredData, a Jackson tree or a typed
 * object, the last two through an ObjectMapper created on first use.
 */
package de.priritor.commons.net;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseWrapper {
	private static final Logger logger = LoggerFactory.getLogger(ResponseWrapper.class);

	@javax.annotation.Nullable
	private String bodyString;

	@javax.annotation.Nullable
	private Response wrappedResponse;

	@javax.annotation.Nullable
	private Exception exception;

	@javax.annotation.Nullable
	private String errorMessage;

	@javax.annotation.Nullable
	private ObjectMapper objectMapper;

	/**
	 * With no response stored, getCode returns -1, isSuccess and isNotFound are false and header
	 * lookups are empty.
	 */
	public ResponseWrapper(@Nonnull Exception e) {
		logger.warn("HTTP Request failed", e);
		this.exception = e;
	}

	public ResponseWrapper(@Nonnull Response response) {
		wrappedResponse = response;
		// body.string() reads the whole body and closes it, so getBody can be called any number of
		// times afterwards.
		final var body = wrappedResponse.body();
		if (body == null) {
			bodyString = null;
			wrappedResponse.close();
		} else {
			try {
				bodyString = body.string();
			} catch (IOException e) {
				// A failed read records the exception, which makes isSuccess false even for a 2xx
				// status.
				bodyString = null;
				exception = e;
			}
		}
	}

	@Nonnull
	public ResponseWrapper setErrorMessage(@Nonnull String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	@Nullable
	public String getHeader(@Nonnull String name) {
		if (wrappedResponse == null) {
			return null;
		}

		return wrappedResponse.header(name);
	}

	@Nonnull
	public List<String> getHeaders(@Nonnull String name) {
		if (wrappedResponse == null) {
			return Collections.emptyList();
		}

		return wrappedResponse.headers(name);
	}

	@Nullable
	public String getBody() {
		return bodyString;
	}

	@Nonnull
	public StructuredData getBodyAsStructuredData() {
		// A missing body yields an empty StructuredData instead of a parse attempt.
		if (bodyString == null) {
			return StructuredData.create();
		}

		return StructuredData.parseJson(bodyString);
	}

	@Nonnull
	public JsonNode getBodyAsJsonNode() {
		try {
			// Parse errors are rethrown as JSONUtil.JsonDeserializationFailedException, so callers
			// handle one unchecked type.
			return getObjectMapper().readTree(bodyString);
		} catch (JsonProcessingException e) {
			throw new JSONUtil.JsonDeserializationFailedException(e);
		}
	}

	/**
	 * @param clazz type to deserialize the body into
	 * @param <T>   type to return
	 * @return Body is deserialized into class type
	 */
	@Nonnull
	public <T> T getBodyAs(@Nonnull Class<T> clazz) {
		try {
			return getObjectMapper().readValue(bodyString, clazz);
		} catch (IOException e) {
			throw new JSONUtil.JsonDeserializationFailedException(e);
		}
	}

	/**
	 * @return return HTTP Status Code, or -1 if there is no response
	 */
	public int getCode() {
		if (wrappedResponse == null) {
			return -1;
		}

		return wrappedResponse.code();
	}

	@javax.annotation.Nullable
	public Exception getException() {
		return exception;
	}

	/**
	 * @return true when httpStatus is 2xx and no exception occurred
	 */
	public boolean isSuccess() {
		// Both conditions matter: a 200 response whose body failed to read returns false because
		// exception is set.
		return wrappedResponse != null && wrappedResponse.isSuccessful() && exception == null;
	}

	public boolean isNotFound() {
		return wrappedResponse != null && wrappedResponse.code() == 404;
	}

	@javax.annotation.Nullable
	public String getMessage() {
		// Order: explicit error message, then the response's reason phrase, else null when only an
		// exception exists.
		if (errorMessage != null) {
			return errorMessage;
		}

		if (wrappedResponse == null) {
			return null;
		}

		return wrappedResponse.message();
	}

	@javax.annotation.Nullable
	public Response getWrappedResponse() {
		return wrappedResponse;
	}

	@javax.annotation.Nonnull
	private ObjectMapper getObjectMapper() {
		// Created on first use and kept, so repeated parses of one wrapper share the same mapper.
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		return objectMapper;
	}
}
