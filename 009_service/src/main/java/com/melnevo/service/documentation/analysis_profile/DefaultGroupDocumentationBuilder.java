package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;

/**
 * Override of {@link GroupDocumentationBuilderBase} that builds group/finding
 * documentation for the default analysis groups.
 */
public class DefaultGroupDocumentationBuilder extends GroupDocumentationBuilderBase {

	public DefaultGroupDocumentationBuilder(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected GroupDocumentation createGroupDocumentation(AnalysisGroup group,
														  List<FindingDocumentation> findingDocumentations) {
		return new GroupDocumentation(group, findingDocumentations);
	}

	@Override
	protected FindingDocumentation createFindingDoc(String readableName, String description,
													EAnalysisTool tool,
													EFindingEnablement enablement,
													List<OptionDocumentation> optionDocumentations) {
		// Null and MELNEVO tools keep the description unchanged; every other tool adds its
		// readable name.
		if (tool != null && tool != EAnalysisTool.MELNEVO) {
			// Assumes a non-null description, otherwise the literal text "null" is prepended.
			description = description + " Finding from " + tool.getReadableName() + " analysis.";
		}

		// Default findings never carry a rule id, so layoutStart prints no "Rule ID" line for
		// them.
		return new FindingDocumentation(readableName, description, enablement, tool, null, optionDocumentations);
	}
}
