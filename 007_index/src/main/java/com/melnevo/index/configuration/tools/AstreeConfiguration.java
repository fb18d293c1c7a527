/*
 * Configures Astrée as a rule-based findings tool and reports every one of its rules as applying
 * to C and C++.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/**
 * Rule-based configuration for the <a href="https://www.absint.com/astree/index.htm">Astrée</a>
 * findings plugin.
 */
public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

	/**
	 * Defines a new instance of AstreeConfiguration.
	 */
	protected AstreeConfiguration() throws ProjectConfigurationException {
		super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
	}

	@Override
	protected EnumSet<ELanguage> getSupportedLanguage(Rule rule) {
		// The rule argument is ignored, and EnumSet.of builds a new set on each call, so a caller
		// may change it without affecting other rules.
		return EnumSet.of(ELanguage.CPP, ELanguage.C);
	}

}
