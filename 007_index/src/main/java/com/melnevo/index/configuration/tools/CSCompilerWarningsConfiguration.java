/*
 * Configures C# compiler warnings as a rule-based tool, with its rules supplied by
 * CSCompilerWarningsMessageManager.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/** Assessment configuration for C# Compiler warnings. */
public class CSCompilerWarningsConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	public CSCompilerWarningsConfiguration() throws ProjectConfigurationException {
		super(CSCompilerWarningsMessageManager.getInstance(), EAnalysisTool.CS_COMPILER, "C# Compiler");
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguage(Rule rule) {
		// Every rule is reported for C# only, regardless of the rule passed in.
		return EnumSet.of(ELanguage.CS);
	}
}
