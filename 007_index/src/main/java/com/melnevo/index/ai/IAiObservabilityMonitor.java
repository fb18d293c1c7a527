package com.melnevo.index.ai;

/**
 * A monitor for AI observability. See {@link ILlmEngine#answerPrompt(String, IAiObservabilityMonitor)}.
 */
public interface IAiObservabilityMonitor {

	/*
	 * Reports an intermediate step of the AI process, e.g., the prompt that is sent or a response received
	 * from an API.
	 */
	void reportIntermediateStep(String name, String content);

	/**
	 * Reports a metric about the LLM process. The name is the name of the metric, e.g., "token-count" and the value
	 * is the value of the metric, e.g., the number of tokens used in this LLM query.
	 */
	void reportMetric(String name, double value);

}
