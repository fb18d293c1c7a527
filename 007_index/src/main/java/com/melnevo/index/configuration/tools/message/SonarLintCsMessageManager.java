package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.SonarLintCsConfiguration;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Message manager responsible for providing the messages, findings descriptions and the finding category name for C#
 * SonarLint findings.
 */
public class SonarLintCsMessageManager extends TsvMessageManagerBase {

	private static SonarLintCsMessageManager instance;

	private SonarLintCsMessageManager() {
		// Loads a different file from SonarLintMessageManager, which also reads via
		// SonarLintCsConfiguration.
		super(Resource.of(SonarLintCsConfiguration.class, "sonarlint-cs/check-mappings.tsv"));
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed.
	 */
	public static synchronized SonarLintCsMessageManager getInstance() {
		if (instance == null) {
			instance = new SonarLintCsMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingCategoryName() {
		// Fixed lowercase category name used for all C# SonarLint findings.
		return "sonarlint";
	}
}
