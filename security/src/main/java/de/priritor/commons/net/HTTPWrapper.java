/*
 * Sends HTTP GET, POST, PUT, PATCH and DELETE requests through one OkHttp client per instance and
 * returns each outcome as a ResponseWrapper instead of throwing on I/O failure. Every public
 * request method builds an OkHttp Request, adds the shared default headers first and the per-call
 * headers second, then hands the request to execute, which runs it synchronously. The
 * default-header map is instance state read by every request builder, so adding or removing a
 * default header affects all later calls. String-URL overloads either parse into an HttpUrl and
 * delegate, or pass the string straight to the request builder.
 */
package de.priritor.commons.net;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTPWrapper class allows interaction with Web APIs using the HTTP protocol
 */
public class HTTPWrapper {
	/**
	 * Also serves as the sink of the logging interceptor, which writes through its debug method.
	 */
	private static final Logger logger = LoggerFactory.getLogger(HTTPWrapper.class);

	private static final String APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Built once per instance and reused by every call; the no-argument constructor uses OkHttp
	 * defaults without a logging interceptor.
	 */
	private final OkHttpClient okHttpClient;
	/**
	 * Keyed by header name, so adding a name again replaces its value; values stay objects until a
	 * request is built, where String.valueOf turns an Integer 5 into "5".
	 */
	private final Map<String, Object> defaultHeaders = new HashMap<>();

	public HTTPWrapper() {
		okHttpClient = new OkHttpClient();
	}

	/**
	 * @param connectTimeout Connect Timeout in Seconds
	 * @param readTimeout    Read Timeout in Seconds
	 * @param httpLogLevel   Log level of the HTTP logging interceptor
	 */
	public HTTPWrapper(int connectTimeout, int readTimeout, @Nonnull HttpLoggingInterceptor.Level httpLogLevel) {
		// Both timeouts are taken in seconds, so connectTimeout 10 allows ten seconds to connect;
		// the logging interceptor is added as an application interceptor and sees every call of
		// this client.
		okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.addInterceptor(createHttpLoggingInterceptor(httpLogLevel))
				.build();
	}

	/**
	 * Add default header that will be sent with every request
	 *
	 * @param name  Name of the header
	 * @param value Value of the header
	 */
	public void addDefaultHeader(@Nonnull String name, @Nonnull Object value) {
		// A later call with the same name overwrites the earlier value rather than adding a second
		// header.
		defaultHeaders.put(name, value);
	}

	@Nullable
	public Object removeDefaultHeader(@Nonnull String name) {
		// Returns the value that was stored for the name, or null when none was set.
		return defaultHeaders.remove(name);
	}

	@Nonnull
	public ResponseWrapper get(@Nonnull String url) {
		return get(url, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper get(@Nonnull HttpUrl url, @Nonnull Map<String, ?> headers) {
		return get(url.toString(), headers);
	}

	@Nonnull
	public ResponseWrapper get(@Nonnull String url, @Nonnull Map<String, ?> headers) {
		final var reqBuilder = new Request.Builder().url(url);
		// addHeader appends instead of replacing, so a name present both here and in the per-call
		// map is sent twice, default value first.
		defaultHeaders.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));
		return execute(reqBuilder.build());
	}

	@Nonnull
	public ResponseWrapper postAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields) {
		return postAsForm(url, formFields, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper postAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields, @Nonnull Map<String, ?> headers) {
		final var formBuilder = new FormBody.Builder();
		// Keys and values are converted with toString, so a null key or value fails with a
		// NullPointerException before any request is sent.
		formFields.forEach((k, v) -> formBuilder.add(k.toString(), v.toString()));
		// The Content-Type header is set explicitly beside the form body's own media type; default
		// or caller headers with the same name are appended after it.
		final var reqBuilder = new Request.Builder()
				.url(url)
				.post(formBuilder.build())
				.addHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");

		defaultHeaders.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));

		return execute(reqBuilder.build());
	}

	@Nonnull
	public ResponseWrapper putAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields) {
		return putAsForm(url, formFields, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper putAsForm(@Nonnull String url, @Nonnull Map<Object, Object> formFields, @Nonnull Map<String, ?> headers) {
		final var formBuilder = new FormBody.Builder();
		formFields.forEach((k, v) -> formBuilder.add(k.toString(), v.toString()));
		// Same steps as postAsForm, differing only in using PUT for the form body.
		final var reqBuilder = new Request.Builder()
				.url(url)
				.put(formBuilder.build())
				.addHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");

		defaultHeaders.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));

		return execute(reqBuilder.build());
	}


	@Nonnull
	public ResponseWrapper postJson(@Nonnull String url, @Nonnull String json, @Nonnull Map<String, String> headers) {
		return postJson(HttpUrl.parse(url), json, headers);
	}

	@Nonnull
	public ResponseWrapper postJson(@Nonnull String url, @Nonnull String json) {
		return postJson(HttpUrl.parse(url), json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper postJson(@Nonnull HttpUrl url, @Nonnull String json, @Nonnull Map<String, ?> headers) {
		// The body carries the application/json media type, from which OkHttp derives the
		// Content-Type header sent with the request.
		final var body = RequestBody.create(json, MediaType.parse(APPLICATION_JSON));
		final var requestBuilder = new Request.Builder()
				.url(url)
				.post(body);

		defaultHeaders.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));

		return execute(requestBuilder.build());
	}

	@Nonnull
	public ResponseWrapper postJson(@Nonnull HttpUrl url, @Nonnull String json) {
		return postJson(url, json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper putJson(@Nonnull String url, @Nonnull String json, @Nonnull Map<String, String> headers) {
		return putJson(HttpUrl.parse(url), json, headers);
	}

	@Nonnull
	public ResponseWrapper putJson(@Nonnull String url, @Nonnull String json) {
		return putJson(HttpUrl.parse(url), json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper putJson(@Nonnull HttpUrl url, @Nonnull String json) {
		return putJson(url, json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper putJson(@Nonnull HttpUrl url, @Nonnull String json, @Nonnull Map<String, ?> headers) {
		// Mirrors postJson, only the method is PUT.
		final var body = RequestBody.create(json, MediaType.parse(APPLICATION_JSON));
		final var requestBuilder = new Request.Builder()
				.url(url)
				.put(body);

		defaultHeaders.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));

		return execute(requestBuilder.build());
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull String url, @Nonnull String json) {
		return patchJson(HttpUrl.parse(url), json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull HttpUrl url, @Nonnull String json) {
		return patchJson(url, json, Collections.emptyMap());
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull HttpUrl url, @Nonnull String json, @Nonnull Map<String, ?> headers) {
		// Picks the body media type from the caller's headers: a non-empty String under the exact
		// key "Content-Type" wins, e.g. "application/merge-patch+json"; an empty string, a
		// non-String value or a differently cased key falls back to application/json.
		String contentType = null;
		if (headers.containsKey(CONTENT_TYPE)) {
			final var o = headers.get(CONTENT_TYPE);
			if (o instanceof String && !((String) o).isEmpty()) {
				contentType = (String) o;
			}
		}


		if (contentType != null) {
			return patchJson(url, json, contentType, headers);
		}

		return patchJson(url, json, APPLICATION_JSON, headers);
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull HttpUrl url, @Nonnull String json, @Nonnull String contentType, @Nonnull Map<String, ?> headers) {
		// The chosen content type becomes the body media type; the caller's headers are still
		// added afterwards, including any Content-Type entry.
		final var body = RequestBody.create(json, MediaType.parse(contentType));
		final var requestBuilder = new Request.Builder()
				.url(url)
				.patch(body);

		defaultHeaders.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> requestBuilder.addHeader(k, String.valueOf(v)));

		return execute(requestBuilder.build());
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull String url, @Nonnull String json, @Nonnull String contentType, @Nonnull Map<String, ?> headers) {
		return patchJson(HttpUrl.parse(url), json, contentType, headers);
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull String url, @Nonnull String json, @Nonnull Map<String, ?> headers) {
		final HttpUrl httpUrl = HttpUrl.parse(url);
		// Unlike the other String-URL overloads, this one checks the parse result and raises
		// HTTPWrapperException for a URL that HttpUrl cannot parse.
		if (httpUrl == null) {
			throw new HTTPWrapperException("URL parsed from String " + url + " must not be null!");
		}

		return patchJson(httpUrl, json, headers);
	}

	@Nonnull
	public ResponseWrapper patchJson(@Nonnull String url, @Nonnull String json, String contentType) {
		final HttpUrl httpUrl = HttpUrl.parse(url);
		// Same parse check as the overload above, with no per-call headers added.
		if (httpUrl == null) {
			throw new HTTPWrapperException("URL parsed from String " + url + " must not be null!");
		}

		return patchJson(httpUrl, json, contentType, Collections.emptyMap());
	}

	public ResponseWrapper delete(@Nonnull String url) {
		return delete(url, null, Collections.emptyMap());
	}

	public ResponseWrapper delete(@Nonnull String url, @Nonnull Map<String, ?> headers) {
		return delete(url, null, headers);
	}

	public ResponseWrapper delete(@Nonnull String url, @Nullable String json) {
		return delete(url, json, Collections.emptyMap());
	}

	public ResponseWrapper delete(@Nonnull String url, @Nullable String json, @Nonnull Map<String, ?> headers) {
		// A null json sends the DELETE without any body; otherwise the body is typed as
		// application/json.
		final var body = json == null ? null : RequestBody.create(json, MediaType.parse(APPLICATION_JSON));
		final var reqBuilder = new Request.Builder()
				.delete(body)
				.url(url);
		defaultHeaders.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));
		headers.forEach((k, v) -> reqBuilder.addHeader(k, String.valueOf(v)));

		return execute(reqBuilder.build());
	}

	@Nonnull
	private ResponseWrapper execute(@Nonnull Request request) {
		try {
			// Blocks until the response arrives; the ResponseWrapper constructor reads the whole
			// body, so the caller receives fully read content, and only IOException is turned into
			// a failed wrapper while other exceptions propagate.
			final var response = okHttpClient.newCall(request).execute();
			return new ResponseWrapper(response);
		} catch (IOException e) {
			return new ResponseWrapper(e);
		}
	}

	@Nonnull
	private HttpLoggingInterceptor createHttpLoggingInterceptor(@Nonnull HttpLoggingInterceptor.Level logLevel) {
		// Output goes to debug, so it appears only when debug logging is enabled for this class;
		// Authorization and Cookie values are redacted from the logged headers.
		final var loggingInterceptor = new HttpLoggingInterceptor(logger::debug);
		loggingInterceptor.redactHeader("Authorization");
		loggingInterceptor.redactHeader("Cookie");
		loggingInterceptor.setLevel(logLevel);
		return loggingInterceptor;
	}

}
