/*
 * Supplies the internal Cppcheck variant's mapping resource, its tool constant, a descriptor
 * factory and an expert-level option that filters which checks run on C code. All catalogue
 * building and trigger creation happen in the base class.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Configuration for the internal cppcheck version.
 */
public class CppcheckInternalConfiguration extends CppcheckConfigurationBase {

	/**
	 * Path is relative to CppcheckSynchronizer's resources; the base class resolves it there.
	 */
	private static final String CPPCHECK_MAPPINGS_TSV = "2_17_1/check-mappings.tsv";
	public static final String VERSION_FILE = "2_17_1/version.txt";
	/**
	 * The default ".*" matches every check name, so all checks run on C code unless an expert
	 * narrows the regex.
	 */
	public static final String DEFAULT_ENABLED_CHECKS_FOR_C_REGEX = ".*";

	@ConfigExposed(name = "Cppcheck: Enabled Checks for C", description = "Regex filter for cppcheck check names that can be run on C code (all checks are executed for C++ code). Checks are executed if the corresponding rule is selected in the analysis profile.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	public String enabledChecksForCRegex = DEFAULT_ENABLED_CHECKS_FOR_C_REGEX;

	public CppcheckInternalConfiguration() {
		super(EAnalysisTool.CPPCHECK_INTERNAL);
		// Runs after the field initializers have set the default regex, so the exposed option
		// starts from that value.
		autoExpose();
	}

	@Override
	protected String getCppCheckMappingsFile() {
		return CPPCHECK_MAPPINGS_TSV;
	}

	@Override
	protected EAnalysisTool getAnalysisTool() {
		return EAnalysisTool.CPPCHECK_INTERNAL;
	}

	@Override
	protected String getEnabledChecksForCRegex() {
		return enabledChecksForCRegex;
	}

	@Override
	protected FindingDescriptor createFindingsDescriptor(String checkname, String readableCheckName,
			EFindingEnablement findingEnablement, String checkDescription) {
		// The descriptor uses the base class's tool field and the synchronizer's supported
		// languages for every check.
		return new FindingDescriptor(checkname, readableCheckName, tool, CppcheckSynchronizer.SUPPORTED_LANGUAGES,
				findingEnablement, checkDescription);
	}
}
