/*
 * Registers Security Code Scan as a RAËX-based C# analysis under the shared RAËX category, taking
 * its check mappings from the TSV below.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

/** Configuration class to set up imports from the Security Code Scan tool**/
public class SecurityCodeScanConfiguration extends RaexConfigurationBase {

	private static final String SCS_MAPPINGS_TSV = "security_code_scan/check-mappings.tsv";

	/**
	 * The base constructor turns this into the description path "raex/security-code-scan".
	 */
	private static final String DESCRIPTIONS_PATH = "security-code-scan";

	public SecurityCodeScanConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SECURITY_CODE_SCAN, CATEGORY_NAME, DESCRIPTIONS_PATH, SCS_MAPPINGS_TSV);
	}

}
