package com.melnevo.index.quality_report;

/** The kinds of quality artifacts; the readable name is stored as the type in the {@link QualityArtifactMetaInfo}. */
public enum EQualityArtifactTypes {

	/** A quality report, a list of slides. */
	REPORT("Report"),

	/** A retrospective over a period of time. */
	RETROSPECTIVE("Retrospective"),

	/** A series of retrospectives created by a schedule. */
	RECURRING_RETROSPECTIVE("Recurring Retrospective");

	/** The readable name. */
	private final String readableName;

	EQualityArtifactTypes(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}
}
