/*
 * Renders the comment completeness table. It has rows for types, methods and attributes, a rule,
 * and then an overall row. Each row shows, per project, the share of red assessments as a
 * percentage and as an in-cell bar. Every project spans two columns, so the column definition, the
 * multicolumn header and each cell string must all keep two cells per project. A disabled metric
 * logs a warning and fills both cells with "disabled", so the row keeps its width.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * {@link LatexTableCreatorBase} for creating the LaTeX table for the comment completeness metrics.
 */
public class CommentTableCreator extends LatexTableCreatorBase {

	public CommentTableCreator(EAuditExportLanguage language, ProjectDataAccessor mainAccessor,
							   ProjectDataAccessor... accessors) {
		super(language, mainAccessor, accessors);
	}

	@Override
	protected String getTableContent() {
		return getTypeComments() + getMethodComments() + getAttributeComments() + "\\midrule\n"
				+ getComments() + "\\bottomrule \n";
	}

	private static boolean isCommentCompletenessMetricEnabled(ProjectDataAccessor accessor, String metricName) {
		return accessor.isMetricEnabled("Comment Completeness", metricName);
	}

	@Override
	protected String getLabel() {
		return "tab:comments";
	}

	@Override
	protected String getName() {
		return getMessage(EAuditMessageKey.MISSING_COMMENTS_METRICS);
	}

	protected String getLatexTikzBarChart(Assessment assessment) {
		// Only red and green are expected, so the bar shows the red share; any yellow count fails
		// the assertion instead of being drawn.
		CCSMAssert.isTrue(assessment.getColorFrequency(ETrafficLightColor.YELLOW) == 0,
				"Comment assessment contained yellow color but should have contained only red and green.");
		// With no assessed entries the size is 0, and 0.0/0 is NaN, which is shown as "-" instead
		// of a bar.
		double red = (double) assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
		if (Double.isNaN(red)) {
			return "-";
		}

		// For example, 30 red of 120 gives 0.25, rendered as \incellassessment{0.25}{0.0}.
		return "\\incellassessment{" + formatDoubleForInCellAssessment(red) + "}{0.0}";
	}

	private String getComments() {
		return getCommentsMetric(getMessage(EAuditMessageKey.ALL_COMMENTS_METRIC),
				"Comment Completeness Assessment");
	}

	protected String getAttributeComments() {
		return getCommentsMetric(getMessage(EAuditMessageKey.ATTRIBUTE_COMMENTS_METRIC),
				"Comment Completeness Assessment for Attributes");
	}

	protected String getMethodComments() {
		return getCommentsMetric(getMessage(EAuditMessageKey.METHOD_COMMENTS_METRIC),
				"Comment Completeness Assessment for Methods");
	}

	protected String getTypeComments() {
		return getCommentsMetric(getMessage(EAuditMessageKey.TYPE_COMMENTS_METRIC),
				"Comment Completeness Assessment for Types");
	}

	private String getCommentsMetric(String label, String commentMetricName) {
		String[] assessments = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			assessments[i] = getAssessmentText(projectDataAcessors[i], commentMetricName);
		}
		return createTableRow(label, assessments);
	}

	private String getAssessmentText(ProjectDataAccessor accessor, String commentMetricName) {
		if (!isCommentCompletenessMetricEnabled(accessor, commentMetricName)) {
			logMetricDisabledWarning(accessor, commentMetricName);
			// Two cells are needed because each project spans a percentage column and a bar
			// column.
			return "disabled & disabled";
		}
		Assessment assessment = accessor.getAssessmentMetricValue(commentMetricName);
		double redPercentage = (double) assessment.getColorFrequency(ETrafficLightColor.RED) / assessment.getSize();
		// Uses the same red fraction as the bar: 30 red of 120 gives "25 \%" followed by the bar
		// cell.
		return getPercentageFromDouble(redPercentage) + " \\% & " + getLatexTikzBarChart(assessment);
	}

	@Override
	protected String getColumnDefinition() {
		// After the label column, each project gets a left-aligned percentage column and a
		// right-aligned bar column, e.g. "llrlr" for two projects.
		return "\\begin{tabular}{l" + StringUtils.repeat("lr", projectDataAcessors.length) + "} \\toprule \n";
	}

	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(getMetricHeader());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			builder.append(" & \\multicolumn{2}{c}{\\textbf{").append(accessor.getProjectAlias()).append("}}");
		}
		builder.append(" \\\\ \n\\midrule\n");
		return builder.toString();
	}

}
