package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

/**
 * Override of {@link GroupDocumentation} that adds a layouting for Code Inspector findings to
 * print them into a table with their respective test name and message code suffix.
 */
public class CodeInspectorGroupDocumentation extends GroupDocumentation {

	public CodeInspectorGroupDocumentation(AnalysisGroup group, List<FindingDocumentation> findingDocumentations) {
		super(group, findingDocumentations);
	}

	@Override
	protected void layoutPrefix(Layouter layouter) {
		// Heading level 3 sits below the quality indicator heading at level 2.
		layouter.appendHeading(readableName, 3);
		layouter.appendNewLine();
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendTableStart();
		layouter.appendTableHeader("Melnevo Message", "Code Inspector Test", "Message Code", "Melnevo Finding");
		// Four columns, matching the four header cells on the line above; changing the header
		// count means changing this number too.
		layouter.appendTableHorizontalLine(4);
	}

	@Override
	protected void layoutEnd(Layouter layouter) {
		// Closes the table opened in layoutStart, so every group yields one complete table.
		layouter.appendTableEnd();
		layouter.appendNewParagraph();
	}
}
