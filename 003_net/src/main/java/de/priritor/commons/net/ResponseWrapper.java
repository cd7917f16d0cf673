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

/**
 * Wraps an optional {@link okhttp3.Response} to always provide the same interface, even if an error occurred.
 */
public class ResponseWrapper {
	private static final Logger logger = LoggerFactory.getLogger(ResponseWrapper.class);

	@Nullable
	private String bodyString;

	@Nullable
	private Response wrappedResponse;

	@Nullable
	private Exception exception;

	@Nullable
	private String errorMessage;

	@Nullable
	private ObjectMapper objectMapper;

	/**
	 * The request failed, the wrapped response is null.
	 *
	 * @param e an exception that was thrown while executing a request
	 */
	public ResponseWrapper(@Nonnull Exception e) {
		logger.warn("HTTP Request failed", e);
		this.exception = e;
	}

	/**
	 * The request returned a response.
	 *
	 * @param response the response returned by the request
	 */
	public ResponseWrapper(@Nonnull Response response) {
		this.wrappedResponse = response;

		// the body of a okhttp Response can only be read once -- otherwise this method creates an exception
		@Nullable ResponseBody body = wrappedResponse.body();
		if (body == null) {
			this.bodyString = null;
			this.wrappedResponse.close();
		} else {
			try {
				this.bodyString = body.string();
			} catch (IOException e) {
				this.bodyString = null;
				this.exception = e;
			}
		}
	}

	/**
	 * Overrides the internal error message.
	 *
	 * @param errorMessage the new error message
	 * @return this, to chain method calls
	 */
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
		if (bodyString == null) {
			return StructuredData.create();
		} else {
			return StructuredData.parseJson(bodyString);
		}
	}

	@Nonnull
	public JsonNode getBodyAsJsonNode() {
		try {
			return getObjectMapper().readTree(bodyString);
		} catch (JsonProcessingException e) {
			throw new JSONUtil.JsonDeserializationFailedException(e);
		}
	}

	@Nonnull
	public <T> T getBodyAs(@Nonnull Class<T> clazz) {
		try {
			return getObjectMapper().readValue(bodyString, clazz);
		} catch (IOException e) {
			throw new JSONUtil.JsonDeserializationFailedException(e);
		}
	}

	public int getCode() {
		if (wrappedResponse == null) {
			return -1;
		}
		return wrappedResponse.code();
	}

	@Nullable
	public Exception getException() {
		return exception;
	}

	public boolean isSuccess() {
		return wrappedResponse != null && wrappedResponse.isSuccessful() && exception == null;
	}

	public boolean isNotFound() {
		return wrappedResponse != null && wrappedResponse.code() == 404;
	}

	@Nullable
	public String getMessage() {
		if (errorMessage != null) {
			return errorMessage;
		}
		if (wrappedResponse == null) {
			return null;
		}
		return wrappedResponse.message();
	}

	@Nullable
	public Response getWrappedResponse() {
		return wrappedResponse;
	}

	@Nonnull
	private ObjectMapper getObjectMapper() {
		if (objectMapper == null) {
			objectMapper = new ObjectMapper();
		}
		return objectMapper;
	}

}
