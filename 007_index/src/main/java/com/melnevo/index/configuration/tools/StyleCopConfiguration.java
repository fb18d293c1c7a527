package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

/**
 * Configures StyleCop through the "RAËX" runner base, using StyleCop's own check mappings and
 * descriptions.
 */
public class StyleCopConfiguration extends RaexConfigurationBase {

	/**
	 * Path of the check-mapping TSV file associating every check id of StyleCop with its Melnevo finding group, useful
	 * for resolving any IDs to proper messages or other attributes.
	 */
	private static final String STYLECOP_MAPPINGS_TSV = "stylecop/check-mappings.tsv";

	private static final String DESCRIPTIONS_PATH = "stylecop";

	public StyleCopConfiguration() throws ProjectConfigurationException {
		// Unlike the SonarLint base constructor, this one takes no options file, so the StyleCop
		// checks carry no options here.
		super(EAnalysisTool.STYLECOP, "RAËX", DESCRIPTIONS_PATH, STYLECOP_MAPPINGS_TSV);
	}
}
