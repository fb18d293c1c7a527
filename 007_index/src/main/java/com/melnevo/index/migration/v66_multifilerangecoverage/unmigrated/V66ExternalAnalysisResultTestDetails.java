package com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated;

import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;

/**
 * Details about a test
 */
public class V66ExternalAnalysisResultTestDetails extends MigratedV48ExternalAnalysisResult<V66TestDetails> {

	/**
	 * Keep this value fixed, or instances stored under it will no longer deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** The actual details. */
	public final V66TestDetails testDetails;

	/** Marks whether this data is part of a partial upload. */
	private boolean partOfPartialReport;

	/** Constructor */
	public V66ExternalAnalysisResultTestDetails(V66TestDetails testDetails) {
		// The reference is stored as given; null is not rejected.
		this.testDetails = testDetails;
	}

	/**
	 * Returns the test details.
	 */
	public V66TestDetails getTestDetails() {
		return testDetails;
	}

	/** Whether this data is part of a partial upload. */
	public boolean isPartOfPartialReport() {
		// Nothing shown here sets this flag, so it is false unless deserialization restores it.
		return partOfPartialReport;
	}

	@Override
	public V66TestDetails getData() {
		return null;
	}
}
