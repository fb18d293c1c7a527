/*
 * Holds three immutable pre-commit upload limits (file count, total file size in bytes, analysis
 * time in seconds) that Jackson builds through the annotated constructor, and compares them by
 * value. The shared property-name constants keep the JSON keys on the fields and on the
 * constructor parameters identical.
 */
package com.melnevo.service.precommit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;

/** Server limits for pre-commit uploads. */
public final class PreCommitServerLimits implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each key is used both on its field and on its constructor parameter, so renaming a constant
	 * changes the JSON key for reading and writing together.
	 */
	private static final String TIME_LIMIT_IN_SECONDS_PROPERTY = "timeLimitInSeconds";
	private static final String FILE_SIZE_LIMIT_IN_BYTES_PROPERTY = "fileSizeLimitInBytes";
	private static final String FILE_COUNT_LIMIT_PROPERTY = "fileCountLimit";

	@JsonProperty(TIME_LIMIT_IN_SECONDS_PROPERTY)
	private final int timeLimitInSeconds;

	@JsonProperty(FILE_SIZE_LIMIT_IN_BYTES_PROPERTY)
	private final long fileSizeLimitInBytes;

	@JsonProperty(FILE_COUNT_LIMIT_PROPERTY)
	private final int fileCountLimit;

	/** Constructor. */
	@JsonCreator
	public PreCommitServerLimits(@JsonProperty(FILE_COUNT_LIMIT_PROPERTY) int fileCountLimit,
			@JsonProperty(FILE_SIZE_LIMIT_IN_BYTES_PROPERTY) long fileSizeLimitInBytes,
			@JsonProperty(TIME_LIMIT_IN_SECONDS_PROPERTY) int timeLimitInSeconds) {
		// The parameter order is count, size, time, which is not the field order; for example, new
		// PreCommitServerLimits(100, 1048576L, 60) means 100 files, 1048576 bytes and 60 seconds.
		this.fileCountLimit = fileCountLimit;
		this.fileSizeLimitInBytes = fileSizeLimitInBytes;
		this.timeLimitInSeconds = timeLimitInSeconds;
	}

	/** The maximum time limit of a pre-commit analysis in seconds. */
	public int getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	/** The maximum overall file size limit in bytes of a pre-commit upload. */
	public long getFileSizeLimitInBytes() {
		return fileSizeLimitInBytes;
	}

	/** The maximum number of files in one pre-commit upload. */
	public int getFileCountLimit() {
		return fileCountLimit;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		// Requires the exact same runtime class, so a null or any other type is never equal.
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		PreCommitServerLimits that = (PreCommitServerLimits) object;
		// Objects.equals boxes the primitives but still compares by value; these same three fields
		// feed hashCode, which keeps equal objects' hashes equal.
		return Objects.equals(timeLimitInSeconds, that.timeLimitInSeconds) && Objects.equals(fileSizeLimitInBytes,
				that.fileSizeLimitInBytes) && Objects.equals(fileCountLimit, that.fileCountLimit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timeLimitInSeconds, fileSizeLimitInBytes, fileCountLimit);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
