package com.melnevo.index.repository.git;

import com.melnevo.core.rest.client.HttpRequestRateLimiter;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A {@link JDKHttpConnectionFactory} which records responses of the
 * {@code Retry-After} HTTP header for the currently active
 * {@linkplain #doWhileRecording recording}.
 */
/* package */ class RetryAfterRecorder extends JDKHttpConnectionFactory {

	/**
	 * This is the upper bound for a delay taken from a 429 response, so that a server cannot stall
	 * operations for longer than this.
	 */
	@VisibleForTesting
	/* package */ static final Duration MAX_RETRY_AFTER = Duration.ofHours(1);

	@VisibleForTesting
	/* package */ static final Duration MAX_RETRY_AFTER_ON_SUCCESS = Duration.ofMinutes(5);

	private static final int HTTP_TOO_MANY_REQUESTS = 429;

	/** Thread-local for the currently active recording or {@code null} if there is none. */
	private static final ThreadLocal<@Nullable Recording> ACTIVE_RECORDING = new ThreadLocal<>();

	@Override
	public HttpConnection create(URL url) throws IOException {
		return new RetryAfterRecordingHttpConnection(url);
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy) throws IOException {
		return new RetryAfterRecordingHttpConnection(url, proxy);
	}

	/**
	 * Executes the given consumer while recording {@code Retry-After} headers received in response of
	 * HTTP requests within the current thread.
	 */
	public static <E extends Exception> void doWhileRecording(ConsumerWithException<Recording, E> consumer) throws E {
		// The enclosing recording is saved so that nested calls can restore it. Headers received
		// inside the nested call go only to the inner recording.
		Recording enclosingRecording = ACTIVE_RECORDING.get();
		Recording recording = new Recording();
		ACTIVE_RECORDING.set(recording);
		try {
			consumer.accept(recording);
		} finally {
			// restore potentially nested recordings
			if (enclosingRecording == null) {
				ACTIVE_RECORDING.remove();
			} else {
				ACTIVE_RECORDING.set(enclosingRecording);
			}
		}
	}

	/**
	 * Records the given {@code retryAfter} to an active {@link #doWhileRecording recording} if existent.
	 */
	@VisibleForTesting
	/* package */ static void recordRetryAfter(Instant retryAfter) {
		Recording recording = ACTIVE_RECORDING.get();
		if (recording != null) {
			// A later header overwrites an earlier one, so the recording keeps only the most
			// recently received value, not the largest.
			recording.retryAfter = retryAfter;
		}
	}

	/**
	 * Parses the given {@code headerValue} of a {@code Retry-After} header.
	 * The retry timestamp is determined relative to the HTTP response timestamp {@code now}.
	 * The delay is capped at {@code maximumDelay}.
	 */
	/* package */ @VisibleForTesting
	static Optional<Instant> parseRetryAfterHeader(@Nullable String headerValue, Instant now, Duration maximumDelay) {
		if (headerValue == null) {
			return Optional.empty();
		}
		return HttpRequestRateLimiter.parseRetryAfterDelay(headerValue, now)
				.map(delay -> now.plus(DurationUtils.getSmallerDuration(delay, maximumDelay)));
	}

	public static class Recording {

		private @Nullable Instant retryAfter = null;

		private Recording() {
		}

		/** Retrieves the latest received {@code Retry-After} timestamp during the {@link #doWhileRecording recording}. */
		public Optional<Instant> getRetryAfter() {
			return Optional.ofNullable(retryAfter);
		}

	}

	private static class RetryAfterRecordingHttpConnection extends JDKHttpConnection {

		private RetryAfterRecordingHttpConnection(URL url) throws IOException {
			super(url);
		}

		private RetryAfterRecordingHttpConnection(URL url, Proxy proxy) throws IOException {
			super(url, proxy);
		}

		@Override
		public int getResponseCode() throws IOException {
			// The header is examined whenever JGit asks for the status code; each such call with
			// the header present records a new value.
			int responseCode = super.getResponseCode();
			// Limit retry-after to a few minutes for successful requests that contain the header as well.
			Duration maximumDelay = MAX_RETRY_AFTER_ON_SUCCESS;
			if (responseCode == HTTP_TOO_MANY_REQUESTS) {
				// For status code 429, we allow a longer retry time.
				maximumDelay = MAX_RETRY_AFTER;
			}
			parseRetryAfterHeader(getHeaderField("Retry-After"), DateTimeUtils.now(), maximumDelay)
					.ifPresent(RetryAfterRecorder::recordRetryAfter);
			return responseCode;
		}
	}
}
