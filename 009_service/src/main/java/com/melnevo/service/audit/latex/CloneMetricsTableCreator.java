/*
 * Renders the clone metrics table with one column per project. It has three rows (clone count,
 * longest clone, most frequent clone), a rule, and then a clone coverage row. Project columns
 * follow the order of projectDataAcessors set by the base class: sub-projects first, main project
 * last. The column definition, the header row and every data row loop over that same array, so
 * their cell counts match. A disabled clone analysis group or coverage metric only logs a warning;
 * the table is still built, with "disabled" in the affected coverage cells.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link LatexTableCreatorBase} for creating the LaTeX table for clone metrics.
 */
public class CloneMetricsTableCreator extends LatexTableCreatorBase {

	public CloneMetricsTableCreator(EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
									ProjectDataAccessor... subProjectDataAccessors) {
		super(language, mainProjectAccessor, subProjectDataAccessors);
	}

	@Override
	protected String getTableContent() throws StorageException {
		// Runs before any row is built, so the warnings are logged even if a later metric lookup
		// throws StorageException.
		logErrorsForDisabledCloningGroup();
		return getNumberOfClones() + getLongestClone() + getMostFrequentClone() + "\\midrule \n"
				+ getCloneCoverage() + "\\bottomrule \n";
	}

	private static boolean isCloningGroupEnabled(ProjectDataAccessor accessor) {
		return accessor.isAnalysisGroupEnabled("Code Clones");
	}

	private void logErrorsForDisabledCloningGroup() {
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			if (!isCloningGroupEnabled(accessor)) {
				LogManager.getLogger().warn("The analysis group 'Clones' is not enabled for the project '"
						+ accessor.getProjectId() + "'.");
			}
		}
	}

	@Override
	protected String getLabel() {
		return "tab:redundancy";
	}

	@Override
	protected String getName() {
		return getMessage(EAuditMessageKey.REDUNDANCY_METRICS);
	}

	@Override
	protected String getColumnDefinition() {
		// One left-aligned label column plus one right-aligned column per project, e.g. "lrrr" for
		// three projects.
		return "\\begin{tabular}{l" + StringUtils.repeat("r", projectDataAcessors.length) + "} \\toprule \n";
	}

	@Override
	protected String getTableColumns() {
		StringBuilder builder = new StringBuilder();
		builder.append(getMetricHeader());
		for (ProjectDataAccessor accessor : projectDataAcessors) {
			// Each project gets exactly one bold alias cell, matching its single r column.
			builder.append(" & \\ctextbf{").append(accessor.getProjectAlias()).append("}");
		}
		builder.append(" \\\\ \n").append("\\midrule\n");
		return builder.toString();
	}

	protected String getCloneCoverage() {
		StringBuilder builder = new StringBuilder(getMessage(EAuditMessageKey.CLONE_COVERAGE_METRIC)).append(" & ");
		// Separators go only between cells, so three projects give "x & y & z" after the label:
		// the same shape createTableRow produces.
		for (int i = 0; i < projectDataAcessors.length; i++) {
			builder.append(getCloneCoverageText(projectDataAcessors[i]));
			if (i < projectDataAcessors.length - 1) {
				builder.append(" & ");
			}
		}
		builder.append(" \\\\ \n");
		return builder.toString();
	}

	private static boolean isCloneCoverageMetricEnabled(ProjectDataAccessor accessor) {
		return accessor.isMetricEnabled("Code Clones", "Clone Coverage");
	}

	private String getCloneCoverageText(ProjectDataAccessor accessor) {
		if (!isCloneCoverageMetricEnabled(accessor)) {
			logMetricDisabledWarning(accessor, "Clone Coverage");
			return "disabled";
		}
		// The stored fraction is rendered as a percentage, e.g. 0.25 becomes 25.
		return getPercentageFromDouble(accessor.getNumberMetricValue("Clone Coverage"));
	}

	protected String getMostFrequentClone() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			// Values are rendered through toString. A StorageException from any accessor aborts
			// the whole table.
			cloneMetrics[i] = projectDataAcessors[i].getMostFrequentCloneMetric().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.MOST_FREQUENT_CLONE_METRIC), cloneMetrics);
	}

	protected String getLongestClone() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			cloneMetrics[i] = projectDataAcessors[i].getLongestCloneMetric().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.LONGEST_CLONE_METRIC), cloneMetrics);
	}

	protected String getNumberOfClones() throws StorageException {
		String[] cloneMetrics = new String[projectDataAcessors.length];
		for (int i = 0; i < projectDataAcessors.length; i++) {
			cloneMetrics[i] = projectDataAcessors[i].getNumberOfClones().toString();
		}
		return createTableRow(getMessage(EAuditMessageKey.NUMBER_OF_CLONES_METRIC), cloneMetrics);
	}

}
