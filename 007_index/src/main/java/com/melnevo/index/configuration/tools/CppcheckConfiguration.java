/*
 * Registers each cppcheck rule as a finding while the configuration is constructed. The rules, the
 * category name, the enablement and the group names all come from the shared
 * CppcheckMessageManager instance. Descriptions are read from the cppcheck directory, and every
 * finding goes into the default code scope.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

/**
 * Configuration for cppcheck.
 */
public class CppcheckConfiguration extends ToolConfigurationBase {

	/** Location of the rule descriptions. */
	private static final String DESCRIPTION_PATH = "cppcheck";

	private final CppcheckMessageManager messageManager;

	/** Constructor. */
	protected CppcheckConfiguration() throws ProjectConfigurationException {
		super(
				EAnalysisTool.CPPCHECK, CppcheckMessageManager.getInstance().getFindingCategoryName(), "Cppcheck"
		);
		// This assignment must come before registerFindings, which reads the field; calling it
		// earlier would fail on a null manager.
		this.messageManager = CppcheckMessageManager.getInstance();
		registerFindings();
	}

	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			// The manager's analysis group name is passed through getGroup before the finding is
			// registered under it.
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule), CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}

	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// Every descriptor gets all languages the tool supports rather than a per-rule set.
		return new FindingDescriptor(
				RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule),
				tool,
				tool.getSupportedLanguages(),
				messageManager.getFindingEnablementFor(rule),
				getDescription(rule.id, DESCRIPTION_PATH)
		);
	}
}
