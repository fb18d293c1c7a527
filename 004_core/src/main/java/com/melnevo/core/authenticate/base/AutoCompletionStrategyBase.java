package com.melnevo.core.authenticate.base;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for strategies that determine auto-completion matches for a prefix ("toComplete") for an authentication tool.
 * <p>
 * Implemented by unified and tool-specific strategies.
 *
 * @param <ServerDescription>
 * 		Type of the server description (e.g. TFS server description).
 */
public abstract class AutoCompletionStrategyBase<ServerDescription extends ServerDescriptionBase> extends
		AuthenticationToolStrategyBase<ServerDescription> implements IAutoCompletionStrategy {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	protected AutoCompletionStrategyBase(NamedServer<ServerDescription> server) {
		super(server);
	}

	@Override
	public List<String> getAutoCompletionsAndHandleErrors(String completePrefix, int limit)
			throws AuthenticationToolException {

		// A zero or negative limit is an error that is thrown, unlike lookup failures, which are
		// swallowed below.
		if (limit <= 0) {
			throw new AuthenticationToolException("Invalid auto-completion limit provided: " + limit);
		}

		try {
			// Results are sorted here, so implementations may return them in any order.
			return CollectionUtils.sort(getAutoCompletions(completePrefix, limit));
		} catch (AuthenticationToolException e) {
			// Failures are logged at info level and yield an empty list, so auto-completion stays
			// quiet when the remote server is unreachable.
			LOGGER.info("Failed to run autocompletion for " + completePrefix + ": " + e.getMessage(), e);
			// Rationale: If the client lookup fails, the auto-completion results are empty,
			// but the error is not thrown (only a log message is given).
			return Collections.emptyList();
		}
	}

	/**
	 * Determines auto-completions, but may throw an {@link AuthenticationToolException}.
	 */
	protected abstract List<String> getAutoCompletions(String completePrefix, int limit)
			throws AuthenticationToolException;

}
