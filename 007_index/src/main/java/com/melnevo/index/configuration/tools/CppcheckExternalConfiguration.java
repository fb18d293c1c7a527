/*
 * Registers a Cppcheck finding for each rule known to the shared CppcheckMessageManager into a
 * configuration template. registerQualityIndicators does nothing unless the requested tools
 * include this configuration's tool. Otherwise it registers the findings for the template's code
 * scope, each under its analysis and findings groups, and then runs the superclass registration.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;

/** The configuration of the external Cppcheck tool. */
public class CppcheckExternalConfiguration extends ToolConfigurationBase {

	private static final String DESCRIPTION_PATH = "cppcheck/external";
	private final CppcheckMessageManager messageManager = CppcheckMessageManager.getInstance();

	/** Constructor. */
	protected CppcheckExternalConfiguration() throws ProjectConfigurationException {
		// Instance fields are set only after super() returns, so the messageManager field cannot
		// be used here and the singleton is fetched directly.
		super(EAnalysisTool.CPPCHECK, CppcheckMessageManager.getInstance().getFindingCategoryName(), "Cppcheck");
		declareCodeScopeAware();
	}

	private void registerFindings(CodeScopeName codeScope) {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule), codeScope);
		}
	}

	/** Returns a FindingDescriptor for the provided rule. */
	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// The name escapes the rule id in parentheses, e.g. message "Bad cast" with id "x1"
		// becomes "Bad cast \(x1\)".
		return new FindingDescriptor(
				RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule),
				rule.message + " \\(" + rule.id + "\\)",
				tool,
				tool.getSupportedLanguages(),
				messageManager.getFindingEnablementFor(rule),
				getDescription(rule.id, DESCRIPTION_PATH)
		);
	}

	@Override
	public void registerQualityIndicators(
			ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools
	) throws ProjectConfigurationException {

		// Skips both the findings and the superclass registration.
		if (!tools.contains(tool)) {
			return;
		}

		registerFindings(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
	}
}
