package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

/**
 * Configures SonarLint for C# through the "RAËX" runner base, using its own check mappings and
 * descriptions.
 */
public class SonarLintCsConfiguration extends RaexConfigurationBase {

	/**
	 * Path of the check-mapping TSV file associating every check id of SonarLint for C# with its Melnevo finding group,
	 * useful for resolving any IDs to proper messages or other attributes.
	 */
	public static final String SONARLINT_CS_MAPPINGS_TSV = "sonarlint-cs/check-mappings.tsv";

	private static final String DESCRIPTIONS_PATH = "sonarlint-cs";

	public SonarLintCsConfiguration() throws ProjectConfigurationException {
		// Registered under the same SONAR_LINT tool as the non C# SonarLint configuration, but
		// with separate mapping and description resources.
		super(EAnalysisTool.SONAR_LINT, "RAËX", DESCRIPTIONS_PATH, SONARLINT_CS_MAPPINGS_TSV);
	}
}
