/*
 * Adds a readable explanation to the status message of failed GitLab HTTP responses, leaving the
 * status code and body as they are. A failure is classified first by the JSON body's text "error"
 * property, which maps known token problems to fixed sentences. Otherwise it is classified by
 * status code, and only 401 and 403 get a message. Successful and redirect responses, and failures
 * with no recognised cause, pass through unchanged.
 */
package com.melnevo.index.repository.git.gitlab;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

public class GitLabErrorMessageInterceptor implements Interceptor {

	@Override
	@NonNull
	public Response intercept(@NonNull Chain chain) throws IOException {
		Response response = chain.proceed(chain.request());

		Optional<String> userFriendlyErrorMessage = createUserFriendlyErrorMessage(response);
		// For a 401 whose message is "Unauthorized" and whose body says the token expired, the
		// caller sees "Unauthorized. GitLab Access Token has expired".
		return userFriendlyErrorMessage
				.map(friendlyErrorMessage -> response.newBuilder()
						.message(response.message() + ". " + friendlyErrorMessage).build()).orElse(response);
	}

	private static Optional<String> createUserFriendlyErrorMessage(Response response) {
		if (response.isSuccessful() || response.isRedirect()) {
			return Optional.empty();
		}
		Optional<JsonNode> responseJson = tryParseResponseBodyAsJson(response);
		if (responseJson.isEmpty()) {
			// no body or no json body
			return createMessageFromStatusCode(response.code());
		}

		Optional<String> errorPropertyMessage = createMessageFromErrorProperty(responseJson.get());
		if (errorPropertyMessage.isPresent()) {
			return errorPropertyMessage;
		}

		// json body without error property
		return createMessageFromStatusCode(response.code());
	}

	private static Optional<JsonNode> tryParseResponseBodyAsJson(Response response) {
		try {
			// peekBody buffers a copy of the whole body without consuming it, so response
			// converters further on can still read the body.
			String responseBodyString = response.peekBody(Long.MAX_VALUE).string();
			return Optional.of(JsonUtils.deserializeFromJson(responseBodyString));
		} catch (IOException | JsonSerializationException e) {
			// either couldn't read the response or it isn't a JSON document
			return Optional.empty();
		}
	}

	private static Optional<String> getTextProperty(JsonNode json, String propertyName) {
		// A value that is not text, such as a numeric or object "error", counts as absent, which
		// sends the caller to the status-code fallback.
		if (json.has(propertyName) && json.get(propertyName).isTextual()) {
			return Optional.of(json.get(propertyName).asText());
		}
		return Optional.empty();
	}

	/** The JSON body had some kind of error message. */
	private static Optional<String> createMessageFromErrorProperty(JsonNode responseJson) {
		Optional<String> error = getTextProperty(responseJson, "error");
		return error.map(errorString -> {
			String message = switch (errorString) {
				case "invalid_token" -> createInvalidTokenMessage(responseJson);

				case "insufficient_scope" ->
						"GitLab Access Token has insufficient permissions. api scope is required";

				case "token_revoked" -> "GitLab Access Token has been revoked";

				case "token_expired" -> "GitLab Access Token has expired";

				// Unknown error codes keep GitLab's own wording: error "foo" with description
				// "bar" becomes "GitLab Error: foo (Error Description: bar)".
				default -> createFallbackErrorMessage(responseJson, errorString);
			};
			return message;
		});
	}

	private static String createInvalidTokenMessage(JsonNode responseJson) {
		Optional<String> errorDescription = getTextProperty(responseJson, "error_description");
		// Substring checks on error_description refine a generic invalid_token. "Token is expired"
		// gives the expired message and "Token was revoked" gives the revoked one. Any other
		// description, or none, gives the invalid-token message.
		if (errorDescription.isPresent() && errorDescription.get().contains("Token is expired")) {
			return "GitLab Access Token has expired";
		} else if (errorDescription.isPresent() && errorDescription.get().contains("Token was revoked")) {
			return "GitLab Access Token has been revoked";
		}

		return "GitLab Access Token is invalid";
	}

	private static String createFallbackErrorMessage(JsonNode responseJson, String error) {
		String message = "GitLab Error: " + error;
		Optional<String> errorDescription = getTextProperty(responseJson, "error_description");
		if (errorDescription.isPresent()) {
			message += String.format(" (Error Description: %s)", errorDescription.get());
		}
		return message;
	}

	/**
	 * Handles REST API invocations that don't return a detailed reason in their response body. lists messages for known HTTP response codes.
	 */
	private static Optional<String> createMessageFromStatusCode(int responseCode) {
		// Any other code, such as 404 or 500, yields empty, so the response message stays
		// unchanged.
		return switch (responseCode) {
			case 401 -> Optional.of("GitLab Authentication information is invalid");
			case 403 ->
					Optional.of("GitLab responded with a Forbidden error. Ensure the user has at least 'Reporter', " +
							"for webhook creation at least 'Maintainer' access, and that the URI of the external account for your GitLab instance is correct. " +
							"It should be the base URL of your GitLab instance only \u2014 for example https://gitlab.com, or https://example.com/gitlab if GitLab is served from a sub\u2011path. " +
							"Don't append a group or project path (like /my-group or /my-group/my-repo) \u2014 the specific repository is configured separately, not encoded in the URI");
			default -> Optional.empty();
		};
	}
}
