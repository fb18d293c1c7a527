package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

/**
 * Represents the documentation for a single {@link AnalysisGroup}. It
 * includes all checks/{@link FindingDocumentation}.
 */
public class GroupDocumentation extends DocumentationNodeBase<FindingDocumentation> {

	/** The available checks for this group. */
	private final List<FindingDocumentation> findings;

	public GroupDocumentation(AnalysisGroup group, List<FindingDocumentation> findingDocumentations) {
		// Groups have no description, only the group name.
		super(group.getName(), null);
		this.findings = findingDocumentations;
	}

	@Override
	protected List<FindingDocumentation> getChildren() {
		return findings;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// Groups without findings get no heading; the builder already returns null for those.
		if (getChildren().size() >= 1) {
			// use a lower level heading than the quality indicator
			layouter.appendHeading(layouter.escape(readableName), 3);
			layouter.appendNewParagraph();
		}
	}
}
