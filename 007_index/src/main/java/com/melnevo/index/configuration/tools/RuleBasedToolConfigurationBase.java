package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

/** Base class for tools that provide rules in a defined format. */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	private final RuleBasedMessageManagerBase messageManager;

	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
			String analysisGroupSuffix) {
		// The message manager is read here, before it is assigned to the field, so the category
		// name comes from the constructor argument.
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
		// Runs in the constructor after the field is set, because registration reads the message
		// manager; subclasses must not rely on their own fields being initialized yet.
		registerFindings();
	}

	/**
	 * Registers all findings in the config. This is required for subsequently registering these findings when
	 * configuring a project with the config template.
	 */
	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);

			// The analysis group name is passed through getGroup, while the findings group name is
			// used as given.
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule),
					CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}

	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		return new FindingDescriptor(RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule), tool,
				getSupportedLanguage(rule),
				messageManager.getFindingEnablementFor(rule), rule.description);
	}

	/**
	 * Returns the languages supported for the given rule.
	 */
	protected abstract EnumSet<ELanguage> getSupportedLanguage(Rule rule);

}
