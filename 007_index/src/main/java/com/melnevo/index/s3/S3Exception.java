/*
 * Wraps S3 failures in a checked exception whose message names the bucket plus a cause-specific
 * explanation. The SdkBaseException constructor builds that text through
 * extractDetailedErrorMessage, which explains HTTP status errors by code and otherwise looks one
 * level into the SDK exception's cause. isNotFoundError later reads the status code back or,
 * lacking it, searches the message text.
 */
package com.melnevo.index.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.util.Optional;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.UnsupportedSchemeException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/** Exception for errors that occur when accessing S3. */
public class S3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Standard constructor
	 */
	S3Exception(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an exception that corresponds to an {@link SdkBaseException}. This wraps several different types of
	 * exceptions and tries to provide a useful error.
	 */
	S3Exception(SdkBaseException cause, String bucket) {
		super("Connection to S3 bucket '" + bucket + "' failed: " + extractDetailedErrorMessage(cause), cause);
	}

	/** Returns <code>true</code> if underlying cause is an S3 404 error. */
	public boolean isNotFoundError() {
		// A wrapped AmazonS3Exception gives the code directly; any other cause is judged by the
		// SDK's message format, so it counts as not-found only when its message contains that
		// marker.
		if (getCause() instanceof AmazonS3Exception) {
			return ((AmazonS3Exception) getCause()).getStatusCode() == 404;
		}
		return getMessage().contains("Status Code: 404;");
	}

	private static String extractDetailedErrorMessage(SdkBaseException cause) {
		if (cause instanceof AmazonS3Exception) {
			return getDescriptionForAmazonS3Exception((AmazonS3Exception) cause);
		}

		// Non-status failures are classified by the SDK exception's immediate cause; a protocol
		// error with no message anywhere in its chain falls through to the stack-trace text.
		if (cause.getCause() instanceof ClientProtocolException) {
			Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(cause.getCause());
			if (message.isPresent()) {
				return message.get();
			}
		} else if (cause.getCause() instanceof UnsupportedSchemeException) {
			return ((UnsupportedSchemeException) cause.getCause()).getMessage();
		} else if (cause.getCause() instanceof SdkClientException) {
			return ((SdkClientException) cause.getCause()).getMessage();
		}

		return "Could not determine a useful message. Please provide the stacktrace to the Melnevo support team to improve " +
				"the error messages in the future: " + ExceptionUtils.getStacktraceAsString(cause);
	}

	private static String getDescriptionForAmazonS3Exception(AmazonS3Exception cause) {
		switch (cause.getStatusCode()) {
		case 403:
			return "The user may not have access to the bucket or doesn't have sufficient permissions.\n Details from S3:";
		case 404:
			return "Bucket does not exist.\n Details from S3:";
		default:
			// Other codes give just the number, e.g. 500 becomes "Error code 500.".
			return "Error code %s.".formatted(cause.getStatusCode());
		}
	}
}
