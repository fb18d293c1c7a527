package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Concrete data of a finding diff. */
@IndexValueClass(containedInBackup = true)
public class DiffInfo implements Serializable {

	/**
	 * The JSON property names below are part of the stored format; renaming one breaks reading
	 * existing backups.
	 */
	private static final long serialVersionUID = 1L;

	/** Transformed content of the changed finding in the first revision. */
	private static final String PROPERTY_CHANGED_CONTENT_LEFT = "diffContentLeft";

	/** Transformed content of the changed finding in the second revision. */
	private static final String PROPERTY_CHANGED_CONTENT_RIGHT = "diffContentRight";

	/** Diff for the changed finding. */
	private static final String PROPERTY_DIFFS = "diffs";

	/** Log entry of the first revision. */
	private static final String PROPERTY_CHANGE_COMMIT_LEFT = "diffLogEntryLeft";

	/** Log entry of the second revision. */
	private static final String PROPERTY_CHANGE_COMMIT_RIGHT = "diffLogEntryRight";

	/** Diff for the changed finding. */
	@JsonProperty(PROPERTY_DIFFS)
	private final List<DiffDescription> diffs;

	/** Log entry of the first revision. */
	@JsonProperty(PROPERTY_CHANGE_COMMIT_LEFT)
	private final WrappedLogEntry diffLogEntryLeft;

	/** Log entry of the second revision. */
	@JsonProperty(PROPERTY_CHANGE_COMMIT_RIGHT)
	private final WrappedLogEntry diffLogEntryRight;

	/** Transformed content of the changed finding in the first revision. */
	@JsonProperty(PROPERTY_CHANGED_CONTENT_LEFT)
	private final SelfContainedFinding.FindingContent diffContentLeft;

	/** Transformed content of the changed finding in the second revision. */
	@JsonProperty(PROPERTY_CHANGED_CONTENT_RIGHT)
	private final SelfContainedFinding.FindingContent diffContentRight;

	/** Constructor. */
	@JsonCreator
	public DiffInfo(@JsonProperty(PROPERTY_CHANGED_CONTENT_LEFT) SelfContainedFinding.FindingContent diffContentLeft,
					@JsonProperty(PROPERTY_CHANGED_CONTENT_RIGHT) SelfContainedFinding.FindingContent diffContentRight,
					@JsonProperty(PROPERTY_DIFFS) List<DiffDescription> diffs,
					@JsonProperty(PROPERTY_CHANGE_COMMIT_LEFT) WrappedLogEntry diffLogEntryLeft,
					@JsonProperty(PROPERTY_CHANGE_COMMIT_RIGHT) WrappedLogEntry diffLogEntryRight) {
		// All five values are stored as given, with no null checks or copies, so a caller that
		// keeps the diffs list can still change it.
		this.diffContentLeft = diffContentLeft;
		this.diffContentRight = diffContentRight;
		this.diffs = diffs;
		this.diffLogEntryLeft = diffLogEntryLeft;
		this.diffLogEntryRight = diffLogEntryRight;
	}

}
