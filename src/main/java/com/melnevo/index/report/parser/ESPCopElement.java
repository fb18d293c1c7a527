package com.melnevo.index.report.parser;

/** The XML elements of SPCop reports read by the {@link SPCopReportParser}; the constant names are the tag names. */
public enum ESPCopElement {

	/** A group of checks (visitors), whose notifications it contains. */
	VisitorGroup,

	/** A notification, i.e. a finding. */
	Notification,

	/** The location of the notification's file in the SharePoint hive. */
	HiveLocation,

	/** The location of the notification's file relative to the solution package (WSP). */
	WSPRelativeLocation,

	/** The message of the notification. */
	Message,

	/** The line of the notification. */
	LineNumber
}
