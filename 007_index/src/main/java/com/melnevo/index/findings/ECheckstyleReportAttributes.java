package com.melnevo.index.findings;

/** XML attributes of checkstyle reports. */
public enum ECheckstyleReportAttributes {
	/** Checkstyle report: result message */
	message,

	/** Checkstyle report: line finding occurred */
	line,

	/** Checkstyle report: rule name (= finding type). */
	name
}
