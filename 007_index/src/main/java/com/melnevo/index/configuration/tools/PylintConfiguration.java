package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

/**
 * Extension of {@link ToolConfigurationBase} for Pylint.
 */
public class PylintConfiguration extends ToolConfigurationBase {

	/**
	 * Name of the parent ProjectConfigurationCategory.
	 */
	public static final String CATEGORY_NAME = "Pylint";

	/** TSV file containing the check mappings. */
	public static final String PYLINT_MAPPINGS_TSV = "pylint/check-mappings.tsv";

	/** Path to the descriptions of the checks. */
	private static final String DESCRIPTIONS_PATH = "pylint";

	/** Constructor */
	public PylintConfiguration() throws ProjectConfigurationException {
		// The trailing empty string is the same final constructor argument that PHPStan passes.
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, DESCRIPTIONS_PATH, PYLINT_MAPPINGS_TSV, "");
	}
}
