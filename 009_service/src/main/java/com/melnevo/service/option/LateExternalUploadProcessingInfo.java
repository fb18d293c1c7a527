package com.melnevo.service.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Returned by {@link LateExternalUploadInfoService#getLateExternalUploadProcessingInfo()}. Contains information
 * relevant to the uploader in order to decide on the urgency of its uploads.
 */
public class LateExternalUploadProcessingInfo {

	/**
	 * These names are shared by the field annotations and the creator parameters, so serialization
	 * and deserialization stay in sync.
	 */
	public static final String NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY = "nextLateProcessingTimestamp";
	public static final String LATE_PROCESSING_AGE_THRESHOLD_PROPERTY = "lateProcessingAgeThreshold";
	public static final String MAX_UPLOAD_AGE_PROPERTY = "maxUploadAge";

	/** Timestamp of the next late processing of overdue external uploads in milliseconds since epoch */
	@JsonProperty(NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY)
	@Nullable
	Long nextLateProcessingTimestamp;

	/**
	 * The age threshold for external uploads being considered late in days. Any upload overdue by this number of days is
	 * included when the late processing occurs in the next timestamp.
	 */
	@JsonProperty(LATE_PROCESSING_AGE_THRESHOLD_PROPERTY)
	@Nullable
	Integer lateProcessingAgeThreshold;

	/** The maximum upload age for external uploads in days. All uploads older are rejected. */
	@JsonProperty(MAX_UPLOAD_AGE_PROPERTY)
	@Nullable
	Integer maxUploadAge;

	/**
	 * All three values are nullable; null means the value is not configured or could not be
	 * determined.
	 */
	@JsonCreator
	public LateExternalUploadProcessingInfo(
			@JsonProperty(NEXT_LATE_PROCESSING_TIMESTAMP_PROPERTY) @Nullable Long nextLateProcessingTimestamp,
			@JsonProperty(LATE_PROCESSING_AGE_THRESHOLD_PROPERTY) @Nullable Integer lateProcessingAgeThreshold,
			@JsonProperty(MAX_UPLOAD_AGE_PROPERTY) @Nullable Integer maxUploadAge) {
		this.nextLateProcessingTimestamp = nextLateProcessingTimestamp;
		this.lateProcessingAgeThreshold = lateProcessingAgeThreshold;
		this.maxUploadAge = maxUploadAge;
	}
}
