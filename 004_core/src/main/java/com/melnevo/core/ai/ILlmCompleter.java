package com.melnevo.core.ai;

import com.melnevo.commons.service.client.ServiceCallException;

/**
 * Interface for executing LLM completions.
 */
public interface ILlmCompleter {

	/** Asks the LLM to continue the given prompt and returns its response. */
	String complete(String prompt) throws ServiceCallException;
}
