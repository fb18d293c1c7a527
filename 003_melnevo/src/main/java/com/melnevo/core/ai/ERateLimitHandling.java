package com.melnevo.core.ai;

/** How to handle rate limit errors. */
public enum ERateLimitHandling {

	/** Throw an exception when a rate limit is exceeded. */
	FAIL_FAST,

	/** Wait and retry when a rate limit is exceeded. */
	WAIT_AND_RETRY,
}
