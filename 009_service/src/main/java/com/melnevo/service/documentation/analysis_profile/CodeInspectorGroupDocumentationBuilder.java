package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Override of {@link GroupDocumentationBuilderBase} that builds group/finding
 * documentation for code inspector analysis groups using a custom structure for
 * findings based on the Code Inspector finding format.
 */
public class CodeInspectorGroupDocumentationBuilder extends GroupDocumentationBuilderBase {

	/**
	 * Matches Code Inspector finding names of the form
	 * {@code <name> (<testId>[<code>](<x>))}, capturing the name, the rule id in
	 * parentheses and the test id.
	 */
	private static final Pattern CODE_INSPECTOR_FINDING_NAME_PATTERN = Pattern
			.compile("(?<name>.*)\\s+\\((?<ruleId>(?<testId>.*?)\\[\\S+?\\]\\(.\\))\\)$");

	public CodeInspectorGroupDocumentationBuilder(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected GroupDocumentation createGroupDocumentation(AnalysisGroup group,
			List<FindingDocumentation> findingDocumentations) {
		return new CodeInspectorGroupDocumentation(group, findingDocumentations);
	}

	@Override
	protected FindingDocumentation createFindingDoc(String readableName, String description,
													EAnalysisTool tool,
													EFindingEnablement enablement,
													List<OptionDocumentation> optionDocumentations) {
		String ruleId = null;
		Matcher m = CODE_INSPECTOR_FINDING_NAME_PATTERN.matcher(readableName);
		// Names that do not fit the pattern keep their full text and get a null rule id.
		if (m.matches()) {
			readableName = m.group("name");
			// cleanup inserted parameters in test names
			readableName = readableName.replaceAll("&\\d", "...");
			// Matches names made only of "..." placeholders and whitespace, including the empty
			// string, e.g. "&1 &2" becomes "... ..." and is dropped.
			if (readableName.matches("(\\.\\.\\.\\s*)*")) {
				// if there is no name left beyond placeholders, drop the name
				readableName = "";
			}
			// The rule id keeps the test id plus the bracketed code and the parenthesised suffix,
			// e.g. "T1[C2](E)" from "Name (T1[C2](E))".
			ruleId = m.group("ruleId");
		}
		return new CodeInspectorFindingDocumentation(readableName, description, enablement, tool, ruleId,
				optionDocumentations);
	}
}
