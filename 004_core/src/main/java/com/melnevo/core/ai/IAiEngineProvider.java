package com.melnevo.core.ai;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.List;

/** Interface for providers for connection details of the different configured AI engines. */
public interface IAiEngineProvider {

	/** Message channel name for updates of a single config option. */
	String OPTIONS_CHANGED_CHANNEL = "ai-options-changed";

	/** Returns a list of all available AI engines configured on the current instance. */
	List<AiEngineDescription> listAvailableAiEngines();

	/**
	 * Queries an LLM with the given prompt and returns its response.
	 *
	 * @param internalAiEngineName
	 *            internal name of the AI engines as given by {@link AiEngineDescription#internalName}.
	 * @param prompt
	 *            the prompt to send to the LLM.
	 * @return the LLM's response.
	 */
	String complete(String internalAiEngineName, String prompt) throws ServiceCallException;

	/**
	 * Data class with information about an available AI engine.
	 *
	 * @param internalName
	 *            the internal name used to identify the engine. May contain special characters and is intended to be
	 *            used for querying the engine.
	 * @param displayName
	 *            the name that should be shown to the user when an AI engine is listed
	 */
	record AiEngineDescription(String internalName, String displayName) {
	}
}
