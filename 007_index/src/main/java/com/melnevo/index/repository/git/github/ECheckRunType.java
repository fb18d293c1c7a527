package com.melnevo.index.repository.git.github;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enumeration of various different types of GitHub check runs and checks suites for which Melnevo could report back
 */
@IndexValueClass
public enum ECheckRunType {

	/**
	 * The identifier is the internal key; the readable name and default summary are user-facing
	 * text.
	 */
	FINDINGS("findings", "Findings", "Voting for findings is disabled"),
	TEST_GAPS("test-gaps", "Test Gaps", "Test gap integration is disabled"),
	TEST_COVERAGE("test-coverage", "Test Coverage", "Voting for test coverage is disabled");

	/** Identifier for the check run type, to be used for internal processing / differentiating */
	private final String identifier;

	/** Human-readable name for the check run type */
	private final String readableName;

	/** Default summary for the check run type */
	private final String defaultSummary;

	ECheckRunType(String identifier, String readableName, String defaultSummary) {
		this.identifier = identifier;
		this.readableName = readableName;
		this.defaultSummary = defaultSummary;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getDefaultSummary() {
		return defaultSummary;
	}
}
