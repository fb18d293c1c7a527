package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The filter options that can be used to filter an issues table by test gaps. */
@ExportToTypeScript
public enum EIssueTgaFilterOption {

	/** Filter option for displaying all issues. */
	ALL_ISSUES("All issues"),

	/**
	 * Filter option for displaying only issues which contain changes, which may have test gaps.
	 */
	ONLY_WITH_CHANGES("Only issues with changes"),

	/** Filter option for displaying only issues that have test gaps. */
	ONLY_WITH_TEST_GAPS("Only issues with Test Gaps");

	/**
	 * Serialized so the UI receives the display text along with the constant.
	 */
	@JsonProperty("readableName")
	private final String readableName;

	EIssueTgaFilterOption(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Returns the readable name for the given filter option to be used in the UI.
	 */
	public String getReadableName() {
		return readableName;
	}
}
