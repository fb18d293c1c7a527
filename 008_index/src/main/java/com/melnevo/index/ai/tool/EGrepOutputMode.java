package com.melnevo.index.ai.tool;

/** The output mode of a grep search. */
public enum EGrepOutputMode {

	/** List only matching file paths. */
	FILES_WITH_MATCHES,

	/** Output the matching lines. */
	CONTENT,

	/** Output the number of matches. */
	COUNT
}
