/*
 * Registers one Python finding type for every rule the shared Mypy message manager provides, at
 * construction time. Each descriptor takes the rule's error name in two places and keeps its
 * default enablement. Each finding goes into the Mypy analysis group and the findings group that
 * the manager maps the rule's error code to, in the default code scope.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.Sets;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.MypyMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * {@link ToolConfigurationBase} for Mypy.
 */
public class MypyConfiguration extends ToolConfigurationBase {

	public MypyConfiguration() {
		super(EAnalysisTool.MYPY, "Mypy", "Python");

		// Read error definitions and register them as finding types
		MypyMessageManager messageManager = MypyMessageManager.getInstance();
		for (MypyMessageManager.MypyRule mypyRule : messageManager.getMypyRules()) {
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyRule.errorCode);
			// A rule whose error code has no findings group fails this assertion, so construction
			// of the whole configuration stops.
			CCSMAssert.isNotNull(findingsGroupName);

			FindingDescriptor descriptor = new FindingDescriptor(mypyRule.errorName, EAnalysisTool.MYPY,
					Sets.newHashSet(
							ELanguage.PYTHON
					), mypyRule.defaultEnablement, mypyRule.errorName
			);

			// The group lookup gives the same result for every rule; it is made once per rule
			// inside the loop.
			String analysisGroupName = getGroup("Mypy");
			registerFinding(descriptor, analysisGroupName, findingsGroupName, CodeScopeAware.DEFAULT_CODE_SCOPE);
		}
	}
}
