package com.melnevo.index.report.findbugs;

/** The elements of FindBugs/SpotBugs XML reports read by {@link FindBugsReportConsumerBase}; names as in the XML. */
public enum EFindBugsElement {

	/** A bug found, with its type as attribute. */
	BugInstance,

	/** The class of a bug instance. */
	Class,

	/** A source location (file and lines) of a bug instance or its class. */
	SourceLine,

	/** The long message of a bug instance. */
	LongMessage,

	/** The short message of a bug instance. */
	ShortMessage
}
