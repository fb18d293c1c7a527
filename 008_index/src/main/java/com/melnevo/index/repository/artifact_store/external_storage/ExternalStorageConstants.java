package com.melnevo.index.repository.artifact_store.external_storage;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;

import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Holds the directory markers and regex patterns for external-storage upload paths. A path reads
 * branch, timestamp or revision, then partition, then report, each value preceded by its marker
 * directory.
 */
public final class ExternalStorageConstants {

	/** Sub-directoy to specify the branch of a report. */
	public static final String BRANCH_SEPARATOR_DIRECTORY = "__branches__";
	/** Sub-directoy to specify the timestamp of a report. */
	public static final String TIMESTAMP_SEPARATOR_DIRECTORY = "__timestamps__";
	/**
	 * Sub-directoy to indicate that the following directory specifies the name of the
	 * report.
	 */
	public static final String REPORT_SEPARATOR_DIRECTORY = "__reports__";
	/** Sub-directoy to specify the partition of a report. */
	public static final String PARTITION_SEPARATOR_DIRECTORY = "__partitions__";
	/** Sub-directoy to specify the revision or commit */
	public static final String REVISION_SEPARATOR_DIRECTORY = "__revisions__";
	/** Sub-directory to store metadata and reserved uploads. */
	public static final String METADATA_DIRECTORY = "__metadata__";

	/**
	 * Formatter for creating date-based directories, e.g. based on the current timestamp.
	 */
	public static final DateTimeFormatter DATE_DIRECTORY_FORMATTER = DateTimeUtils.createDateTimeFormatter(
			"yyyy-MM-dd");

	/**
	 * Pattern to extract the branch name from paths. Created using
	 * {@link #createExtractionPattern(String, String)} with parameters
	 * {@link #BRANCH_SEPARATOR_DIRECTORY} and {@link #TIMESTAMP_SEPARATOR_DIRECTORY}.
	 */
	public static final String BRANCH_EXTRACTION_PATTERN = createExtractionPattern(
			BRANCH_SEPARATOR_DIRECTORY, ExternalStorageConstants.TIMESTAMP_SEPARATOR_DIRECTORY);
	/**
	 * Pattern to extract the timestamp from paths. Created using
	 * {@link #createExtractionPattern(String, String)} with parameters
	 * {@link #TIMESTAMP_SEPARATOR_DIRECTORY} and {@link #PARTITION_SEPARATOR_DIRECTORY}.
	 */
	public static final String TIMESTAMP_EXTRACTION_PATTERN = createExtractionPattern(
			ExternalStorageConstants.TIMESTAMP_SEPARATOR_DIRECTORY, PARTITION_SEPARATOR_DIRECTORY);

	/**
	 * Pattern to extract the revision from paths.
	 */
	public static final String REVISION_EXTRACTION_PATTERN = createExtractionPattern(
			ExternalStorageConstants.REVISION_SEPARATOR_DIRECTORY,
			PARTITION_SEPARATOR_DIRECTORY);

	/**
	 * Pattern to extract the partition name from paths.
	 */
	public static final String PARTITION_EXTRACTION_PATTERN = createExtractionPattern(
			PARTITION_SEPARATOR_DIRECTORY, REPORT_SEPARATOR_DIRECTORY);

	/** Pattern to match all prefixes. */
	public static final String PREFIX_EXTRACTION_PATTERN = "(.*)";

	/**
	 * Fixed identifier of the external-storage connector. It is also the prefix of its trigger
	 * names.
	 */
	public static final String CONNECTOR_IDENTIFIER = "external-analysis-data";
	public static final String OVERWRITE_EXTERNAL_STORAGE_NAME = "##external-storage-overwrite##";

	/**
	 * Builds a trigger name that is scoped to CONNECTOR_IDENTIFIER and the simple name of the
	 * given change retriever step.
	 */
	public static @NonNull String getChangeRetrieverTriggerName(
			Class<? extends ChangeRetrieverAnalysisStep> changeRetrieverClass) {
		return TriggerBuilder.buildTriggerName(CONNECTOR_IDENTIFIER,
				TriggerBuilder.getSimpleTriggerName(changeRetrieverClass));
	}

	/**
	 * Creates an extraction pattern for retrieving data from the group of the matcher. The result
	 * of the group will be surrounded by {@code /}.
	 *
	 * @param initializingSeparator initializing string must not contain {@code /}
	 * @param terminatingSeparator terminating string must not contain {@code /}
	 */
	private static @NonNull String createExtractionPattern(@NonNull String initializingSeparator,
			@NonNull String terminatingSeparator) {
		checkNonEmpty(initializingSeparator, "initializingSeparator");
		checkNonEmpty(terminatingSeparator, "terminatingSeparator");
		// For example, ("__partitions__", "__reports__") gives
		// "/__partitions__/(.*)/__reports__/". Group 1 is greedy, so it can span several path
		// segments.
		return "/" + initializingSeparator + "/(.*)/" + terminatingSeparator + "/";
	}

	// ensure that the values are non-empty and helpful for creating patterns
	private static void checkNonEmpty(String string, String referenceName)
			throws IllegalArgumentException {
		// Guava only applies its own %s substitution to extra arguments, so the message is
		// formatted beforehand.
		Preconditions.checkArgument(!StringUtils.isEmpty(string), "%s must not be empty".formatted(referenceName));
	}

	private ExternalStorageConstants() {
		// Throwing here stops reflective instantiation as well, not just ordinary construction.
		throw new UnsupportedOperationException("Avoid initialization of this class.");
	}
}
