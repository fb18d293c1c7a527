package com.melnevo.core.authenticate.base;

import java.util.Collections;
import java.util.List;

/**
 * Strategy for determining user/group auto-completions.
 */
public interface IAutoCompletionStrategy {

	/**
	 * Determines auto-completions or returns an empty list if there was a problem in determining the auto-completions (problem is
	 * only logged but not thrown).
	 */
	List<String> getAutoCompletionsAndHandleErrors(String completePrefix, int limit)
			throws AuthenticationToolException;

	/** An empty auto-completion strategy that always returns an empty list. */
	static IAutoCompletionStrategy empty() {
		// The lambda ignores both arguments, so even an invalid limit returns an empty list
		// without error.
		return (prefix, limit) -> Collections.emptyList();
	}
}
