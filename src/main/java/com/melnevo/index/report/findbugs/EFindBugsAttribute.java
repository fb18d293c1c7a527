package com.melnevo.index.report.findbugs;

/** The attributes of FindBugs/SpotBugs XML reports read by {@link FindBugsReportConsumerBase}; names as in the XML. */
public enum EFindBugsAttribute {

	/** The bug type of a bug instance. */
	type,

	/** The first line of a source location. */
	start,

	/** The last line of a source location. */
	end,

	/** The path of the source file, relative to a source directory. */
	sourcepath,

	/** Whether a source location is the primary one of its bug instance. */
	primary
}
