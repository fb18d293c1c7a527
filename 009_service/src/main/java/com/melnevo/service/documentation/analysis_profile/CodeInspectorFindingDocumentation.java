package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sub class of {@link FindingDocumentation} used to add specific documentation behavior
 * for Code Inspector.
 */
public class CodeInspectorFindingDocumentation extends FindingDocumentation {

	/**
	 * This regex pattern is used to get the rule id, the test name and the message code
	 * from the default readable name for code Inspector Tests Example "rulename[test,19]"
	 */
	private static final Pattern CODE_INSPECTOR_RULE_ID_PATTERN = Pattern.compile("([^\\[]*)\\[([^\\]]*)\\].*");

	/** Constructor to initialize the class variables. */
	public CodeInspectorFindingDocumentation(String readableName, String description,
			EFindingEnablement enablement, EAnalysisTool tool, String ruleId,
			List<OptionDocumentation> optionDocumentations) {

		super(readableName, description, enablement, tool, getRuleId(ruleId, readableName), optionDocumentations);
	}

	private static String getRuleId(String ruleId, String name) {
		if (ruleId == null && name != null) {
			return name;
		}
		return ruleId;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		Matcher m = CODE_INSPECTOR_RULE_ID_PATTERN.matcher(this.ruleId);
		String testName = " ";
		String messageCode = " ";

		if (m.matches()) {
			testName = m.group(1);
			messageCode = m.group(2);
		}
		String messageText = "Message of " + testName;
		if (!StringUtils.isEmpty(this.readableName)) {
			messageText = (layouter.escape(this.readableName));
		}
		layouter.appendTableRow(messageText, testName, messageCode, getEnablementText(false, layouter).trim());
	}

	/** Sorts by Enablement, ruleId and readableName. */
	@Override
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		if (!(o instanceof CodeInspectorFindingDocumentation other)) {
			return super.compareTo(o);
		}
		return Comparator
				.comparing((CodeInspectorFindingDocumentation codeInspectorFindingDoc) -> codeInspectorFindingDoc.enablement).reversed()
				.thenComparing(codeInspectorFindingDoc -> codeInspectorFindingDoc.ruleId)
				.thenComparing(codeInspectorFindingDoc -> codeInspectorFindingDoc.readableName)
				.compare(this, other);
	}
}
