package com.melnevo.index.ai;

import com.melnevo.commons.service.client.ServiceCallException;

/**
 * An interface for providing an LLM service to the Melnevo index, e.g., to implement the AI-based resolution of
 * findings.
 */
public interface ILlmEngine {

	/**
	 * Invokes the underlying LLM (=large language model) with the given prompt. Returns the output from the AI.
	 * Throws if the LLM call fails.
	 */
	String answerPrompt(String prompt, IAiObservabilityMonitor observabilityMonitor) throws ServiceCallException;
}
