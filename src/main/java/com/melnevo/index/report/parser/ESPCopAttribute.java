package com.melnevo.index.report.parser;

/** The XML attributes of SPCop reports read by the {@link SPCopReportParser}; the constant names are the names. */
public enum ESPCopAttribute {

	/** The name of a visitor group or notification. */
	Name,

	/** The ID of the check that created a notification. */
	CheckID,

	/** The severity of a notification (see {@link ESpCopSeverity}). */
	Severity
}
