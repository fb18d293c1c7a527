// Stand-in for langchain4j-http-client-okhttp (not served by any registry): builds a langchain4j HTTP client on OkHttp.
package dev.langchain4j.http.client.okhttp;

import static dev.langchain4j.http.client.sse.ServerSentEventListenerUtils.ignoringExceptions;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.exception.TimeoutException;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpMethod;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A langchain4j {@link HttpClient} that sends requests with an {@link OkHttpClient}. Responses outside 2xx become an
 * {@link HttpException}, OkHttp timeouts a {@link TimeoutException}.
 */
class OkHttpHttpClient implements HttpClient {

	private final OkHttpClient client;

	OkHttpHttpClient(OkHttpClient client) {
		this.client = client;
	}

	/**
	 * Sends the request and returns the response with its whole body.
	 */
	@Override
	public SuccessfulHttpResponse execute(HttpRequest request) throws HttpException {
		try (Response response = client.newCall(toOkHttpRequest(request)).execute()) {
			byte[] body = response.body().bytes();
			if (!response.isSuccessful()) {
				throw new HttpException(response.code(), new String(body, StandardCharsets.UTF_8));
			}
			return toResponse(response).body(body).build();
		} catch (InterruptedIOException e) {
			throw new TimeoutException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the request asynchronously and hands the server-sent events of the response body to the listener, parsed
	 * by the given parser. Failures are reported through {@link ServerSentEventListener#onError}.
	 */
	@Override
	public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
		client.newCall(toOkHttpRequest(request)).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				ignoringExceptions(() -> listener.onError(e instanceof InterruptedIOException ? new TimeoutException(e) : e));
			}

			@Override
			public void onResponse(Call call, Response response) {
				try (response) {
					if (!response.isSuccessful()) {
						HttpException exception = new HttpException(response.code(), response.body().string());
						ignoringExceptions(() -> listener.onError(exception));
						return;
					}
					SuccessfulHttpResponse successfulResponse = toResponse(response).build();
					ignoringExceptions(() -> listener.onOpen(successfulResponse));
					parser.parse(response.body().byteStream(), listener);
					ignoringExceptions(listener::onClose);
				} catch (IOException e) {
					ignoringExceptions(() -> listener.onError(e));
				}
			}
		});
	}

	private static Request toOkHttpRequest(HttpRequest request) {
		Request.Builder builder = new Request.Builder().url(request.url());
		request.headers().forEach((name, values) -> values.forEach(value -> builder.addHeader(name, value)));
		RequestBody body;
		if (!request.formDataFields().isEmpty() || !request.formDataFiles().isEmpty()) {
			MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
			request.formDataFields().forEach(multipart::addFormDataPart);
			request.formDataFiles().forEach((name, file) -> multipart.addFormDataPart(name, file.fileName(),
					RequestBody.create(file.content(),
							file.contentType() == null ? null : MediaType.parse(file.contentType()))));
			body = multipart.build();
			builder.header("Content-Type", body.contentType().toString());
		} else if (request.body() != null) {
			body = RequestBody.create(request.body(), null);
		} else {
			// OkHttp requires a body for POST.
			body = request.method() == HttpMethod.POST ? RequestBody.create(new byte[0], null) : null;
		}
		return builder.method(request.method().name(), body).build();
	}

	private static SuccessfulHttpResponse.Builder toResponse(Response response) {
		return SuccessfulHttpResponse.builder().statusCode(response.code()).headers(response.headers().toMultimap());
	}
}
