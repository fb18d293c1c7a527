package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * The identifiers of log entries. This ID is unique for each individual log entry.
 */
@IndexValueClass
@ExportToTypeScript
public record LogEntryIdentifier(@JsonProperty long timestamp, @JsonProperty long suffix) implements Comparable<LogEntryIdentifier>, Serializable {

	/** Random id of this logger instance, stored in the upper bits of each log entry suffix. */
	private static final int LOG_PROCESS_ID = getLoggerInstanceId();

	/** Each log entry has a sequence number to further deduplicate entries. */
	private static final AtomicInteger LOG_SEQUENCE_NUMBER = new AtomicInteger(0);

	/**
	 * Creates an identifier from its Base64 encoded form, or returns null for a null input.
	 */
	@JsonCreator
	static @Nullable LogEntryIdentifier getInstance(String encoded) {
		// Null input maps to a null identifier so Jackson can deserialize an absent id.
		if (encoded == null) {
			return null;
		}
		return decodeIdentifier(encoded);
	}

	public LogEntryIdentifier withSuffix(long suffix) {
		return new LogEntryIdentifier(timestamp, suffix);
	}

	@Override
	@JsonValue
	public String toString() {
		return encodeIdentifier(timestamp, suffix);
	}

	/**
	 * Encodes a timestamp and suffix into a single string.
	 */
	@VisibleForTesting
	public static String encodeIdentifier(long timestamp, long suffix) {
		// 16 bytes: the timestamp then the suffix, each 8 bytes big-endian; unpadded URL-safe
		// Base64 gives 22 characters.
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(timestamp);
		buffer.putLong(suffix);
		byte[] bytes = buffer.array();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * Parses an identifier in an encoded format earlier transformed with
	 * {@link #encodeIdentifier(long, long)}.
	 */
	public static LogEntryIdentifier decodeIdentifier(String encoded) {
		// Input shorter than 16 bytes makes getLong throw BufferUnderflowException; extra trailing
		// bytes are ignored.
		byte[] bytes = Base64.getUrlDecoder().decode(encoded);

		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		long timestamp = buffer.getLong();
		long suffix = buffer.getLong();

		return new LogEntryIdentifier(timestamp, suffix);
	}

	@Override
	public int compareTo(LogEntryIdentifier other) {
		int timestampComparison = Long.compare(timestamp, other.timestamp);
		if (timestampComparison != 0) {
			return timestampComparison;
		}
		// Entries with equal timestamps are ordered by suffix, so two distinct ids compare equal
		// only if both fields match.
		return Long.compare(suffix, other.suffix);
	}

	private static int getLoggerInstanceId() {
		SecureRandom secureRandom = new SecureRandom();
		return secureRandom.nextInt();
	}

	public static long freshLogEntrySuffix() {
		int logSequenceNumber = LOG_SEQUENCE_NUMBER.incrementAndGet();
		// Upper 32 bits hold the per-process random id, lower 32 bits the sequence number; the
		// mask stops a negative int from sign-extending over the process id. Example: process id
		// 1, sequence 2 gives 0x0000000100000002.
		return ((long) LOG_PROCESS_ID << 32) | (logSequenceNumber & 0xFFFFFFFFL);
	}

	public static LogEntryIdentifier freshWithTimestamp(long timestamp) {
		return new LogEntryIdentifier(timestamp, freshLogEntrySuffix());
	}

}
