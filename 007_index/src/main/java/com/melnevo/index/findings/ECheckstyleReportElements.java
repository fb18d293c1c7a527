package com.melnevo.index.findings;

/** XML elements of checkstyle reports. */
public enum ECheckstyleReportElements {
	/** Checkstyle report: analyzed file */
	file,
	/** Checkstyle report: finding occurred */
	error
}
