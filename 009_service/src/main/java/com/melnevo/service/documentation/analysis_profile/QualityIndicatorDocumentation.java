package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the documentation for a single {@link QualityIndicator}. It includes
 * all {@link GroupDocumentation} of the quality indicator.
 */
public class QualityIndicatorDocumentation extends DocumentationNodeBase<GroupDocumentation> {


	/**
	 * The deeper structure of the quality indicator laid out into analysis groups.
	 */
	private List<GroupDocumentation> analysisGroups = new ArrayList<>();

	public QualityIndicatorDocumentation(QualityIndicator qualityIndicator,
										 List<GroupDocumentation> analysisGroupDocumentations) {
		// Quality indicators carry no description, only the name.
		super(qualityIndicator.getName(), null);
		this.analysisGroups = analysisGroupDocumentations;
	}

	@Override
	protected List<GroupDocumentation> getChildren() {
		// The list comes from the constructor, so the initial empty list is always replaced.
		return analysisGroups;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// Level 2 places indicators between the profile heading and group headings.
		layouter.appendHeading("Quality Indicator: " + layouter.escape(readableName), 2);
		layouter.appendNewParagraph();
	}
}
