package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Unique identifier for a single log entry.
 *
 * <p>It is implemented as a 128 bit value where the upper 64 bit are the timestamp and the lower 64 bit combine a
 * random 32 bit instance id of this process with the lower 32 bits of a sequence number.</p>
 */
@IndexValueClass
@ExportToTypeScript
public record LogEntryIdentifier(@JsonProperty("timestamp") long timestamp,
								 @JsonProperty("suffix") long suffix) implements Comparable<LogEntryIdentifier>,
		Serializable {

	/**
	 * Chosen once per process so suffixes from different processes are unlikely to collide at the
	 * same timestamp.
	 */
	private static final int LOG_PROCESS_ID = getLoggerInstanceId();
	private static final AtomicInteger LOG_SEQUENCE_NUMBER = new AtomicInteger(0);

	/**
	 * Decodes the given id. Returns {@code null} if the given id is {@code null}.
	 */
	@JsonCreator
	static @Nullable LogEntryIdentifier getInstance(String encoded) {
		// Null is passed through so an absent JSON value deserializes to null rather than failing.
		if (encoded == null) {
			return null;
		}
		return decodeIdentifier(encoded);
	}

	public LogEntryIdentifier withSuffix(long suffix) {
		return new LogEntryIdentifier(this.timestamp, suffix);
	}

	@Override
	@JsonValue
	public String toString() {
		return encodeIdentifier(this.timestamp, this.suffix);
	}

	/**
	 * Encodes the given identifier to a string.
	 */
	@VisibleForTesting
	public static String encodeIdentifier(long timestamp, long suffix) {
		// Sixteen bytes, big-endian: timestamp first, then suffix, which Base64url without padding
		// turns into 22 characters.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES * 2);
		buffer.putLong(timestamp);
		buffer.putLong(suffix);
		byte[] bytes = buffer.array();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * Decodes the given string to an identifier.
	 */
	public static LogEntryIdentifier decodeIdentifier(String encoded) {
		// Input shorter than 16 bytes makes getLong throw BufferUnderflowException; extra bytes
		// are ignored.
		byte[] bytes = Base64.getUrlDecoder().decode(encoded);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		long timestamp = buffer.getLong();
		long suffix = buffer.getLong();
		return new LogEntryIdentifier(timestamp, suffix);
	}

	@Override
	public int compareTo(LogEntryIdentifier other) {
		int timestampComparison = Long.compare(this.timestamp, other.timestamp);
		if (timestampComparison != 0) {
			return timestampComparison;
		}
		// Suffix comparison is signed, so suffixes with a negative process id sort before positive
		// ones.
		return Long.compare(this.suffix, other.suffix);
	}

	/**
	 * Creates a random 32 bit instance id.
	 */
	private static int getLoggerInstanceId() {
		SecureRandom secureRandom = new SecureRandom();
		return secureRandom.nextInt();
	}

	/** @return The next valid log entry suffix. */
	public static long freshLogEntrySuffix() {
		int logSequenceNumber = LOG_SEQUENCE_NUMBER.incrementAndGet();
		// Masking keeps the counter from sign-extending over the process id; for example id 1 and
		// sequence 2 give 0x0000000100000002. After 2^32 calls the sequence part wraps and can
		// repeat.
		return (long) LOG_PROCESS_ID << Integer.SIZE | (logSequenceNumber & 0xFFFFFFFFL);
	}

	/** @return A new log entry identifier based of the given timestamp. */
	public static LogEntryIdentifier freshWithTimestamp(long timestamp) {
		return new LogEntryIdentifier(timestamp, freshLogEntrySuffix());
	}
}
