/*
 * Builds the top node of the profile documentation, which holds the quality indicator nodes as its
 * children. The description lists the profile's languages, and layoutStart writes a level-1
 * heading followed by that description.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the documentation for an entire {@link AnalysisProfile}. It includes
 * all {@link QualityIndicatorDocumentation} of the profile.
 */
public class ProfileDocumentation extends DocumentationNodeBase<QualityIndicatorDocumentation> {

	/** The deeper structure of the profile laid out into quality indicators. */
	private List<QualityIndicatorDocumentation> qualityIndicators = new ArrayList<>();

	public ProfileDocumentation(AnalysisProfile profile,
								List<QualityIndicatorDocumentation> qualityIndicatorDocumentations) {
		super(profile.getName(), buildDescription(profile));
		// This replaces the empty ArrayList from the field initializer, so the node keeps the
		// caller's list itself.
		this.qualityIndicators = qualityIndicatorDocumentations;
	}

	private static String buildDescription(AnalysisProfile profile) {
		// For languages Java and Python, this gives "Includes checks for: Java, Python."
		String languages = StringUtils.concat(profile.getLanguages(), ", ");
		return "Includes checks for: " + languages + ".";
	}

	@Override
	protected List<QualityIndicatorDocumentation> getChildren() {
		return qualityIndicators;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// Level 1 sits above the indicator headings at level 2 and the group headings at level 3.
		layouter.appendHeading("Analysis Profile: " + layouter.escape(readableName), 1);
		layouter.appendNewParagraph();

		if (!StringUtils.isEmpty(description)) {
			layouter.appendEscaped(description);
			layouter.appendNewParagraph();
		}
	}
}
