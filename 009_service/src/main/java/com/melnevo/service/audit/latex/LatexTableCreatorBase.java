/*
 * Assembles a LaTeX table environment from hooks that subclasses supply. createTable appends a
 * fixed header, the column definition, an optional header row, the body, and a footer whose
 * caption and label placeholders are filled in. The constructor fixes the project order used by
 * every subclass loop: sub-projects first, main project last. Shared helpers format numbers for
 * the export language's locale and join cells into rows.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Abstract base class for creating LaTeX tables with one or multiple projects for different metrics.
 */
public abstract class LatexTableCreatorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The opening of the LaTeX table environment. */
	private static final String TABLE_HEADER = "\\begin{table} \n" + "\\setlength{\\tabcolsep}{5pt} \n"
			+ "\\centering \n";
	/** The closing of the LaTeX table environment. */
	private static final String TABLE_FOOTER = "\\end{tabular} \n" + "\\caption{cap:caption} \n"
			+ "\\label{tab:label} \n" + "\\end{table} \n";
	/** new line representation for LaTeX tables. */
	public static final String LATEX_END_OF_LINE = " \\\\ \n";

	/** The language that will be used for rendering the table. */
	private final EAuditExportLanguage language;

	/** Accessors to access all data needed to create the LaTeX table(s). */
	protected ProjectDataAccessor[] projectDataAcessors;
	/** The main project. */
	protected ProjectDataAccessor mainProjectAccessor;

	protected LatexTableCreatorBase(EAuditExportLanguage language, ProjectDataAccessor mainProjectAccessor,
									ProjectDataAccessor... subProjectDataAccessors) {
		this.language = language;
		initializeProjectDataAccessors(mainProjectAccessor, subProjectDataAccessors);
	}

	private void initializeProjectDataAccessors(ProjectDataAccessor mainProjectAccessor,
												ProjectDataAccessor... subProjectDataAccessors) {
		this.mainProjectAccessor = mainProjectAccessor;
		// One extra slot holds the main project. Two sub-projects give an array of length 3 with
		// the main accessor at index 2, so it always renders as the rightmost project.
		projectDataAcessors = new ProjectDataAccessor[subProjectDataAccessors.length + 1];
		System.arraycopy(subProjectDataAccessors, 0, projectDataAcessors, 0, subProjectDataAccessors.length);
		projectDataAcessors[subProjectDataAccessors.length] = mainProjectAccessor;
	}

	protected String getMessage(EAuditMessageKey messageKey) {
		return language.getMessage(messageKey);
	}

	protected static void logMetricDisabledWarning(ProjectDataAccessor accessor, String metricName) {
		LOGGER.warn("The metric '" + metricName + "' is not enabled for the project '" + accessor.getProjectId()
				+ "'.");
	}

	protected String getMetricHeader() {
		return "\\ctextbf{" + getMessage(EAuditMessageKey.METRIC_HEADER) + "}";
	}

	/**
	 * Starts the generation of the table with given parameters by printing the LaTeX table representation as String.
	 */
	public String createTable() throws StorageException {
		StringBuilder builder = new StringBuilder();
		builder.append(TABLE_HEADER).append(getColumnDefinition());
		// Subclasses may override shouldPrintTableColumns to leave out the header row. The column
		// definition is still appended because it opens the tabular.
		if (shouldPrintTableColumns()) {
			builder.append(getTableColumns());
		}
		builder.append(getTableContent()).append(getTableFooter());

		return builder.toString();
	}

	protected boolean shouldPrintTableColumns() {
		return true;
	}

	protected abstract String getColumnDefinition();

	protected abstract String getTableColumns();

	protected abstract String getTableContent() throws StorageException;

	private String getTableFooter() {
		// Fills the footer placeholders with the subclass label, such as tab:comments, and its
		// localized name.
		return TABLE_FOOTER.replace("tab:label", getLabel()).replace("cap:caption", getName());
	}

	protected abstract String getLabel();

	protected abstract String getName();

	protected String getPercentageFromDouble(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// Scales by 100 and keeps at most one fractional digit, so 0.0567 gives 5.7 and 0.25 gives
		// 25. The separator follows the language locale.
		DecimalFormat twoDecimals = new DecimalFormat("#.#",
				DecimalFormatSymbols.getInstance(language.getLocale()));
		return twoDecimals.format(value * 100.0);
	}

	protected String formatDouble(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// Adds grouping and one fractional digit, e.g. 12345.67 gives 12,345.7 with US symbols.
		DecimalFormat format = new DecimalFormat("#,###.#", DecimalFormatSymbols.getInstance(language.getLocale()));
		return format.format(value);
	}

	protected static String formatDoubleForInCellAssessment(double value) {
		if (Double.isNaN(value)) {
			return "-";
		}
		// US symbols keep a dot as the decimal separator whatever the export language, with up to
		// three fractional digits.
		DecimalFormat format = new DecimalFormat("###.###", DecimalFormatSymbols.getInstance(Locale.US));
		return format.format(value);
	}

	protected static String createTableRow(String label, String... values) {
		// Prefixes each value with " & " and ends with LATEX_END_OF_LINE, so ("A", "1", "2")
		// yields "A & 1 & 2" followed by the row break. Callers must pass one value per data
		// column.
		StringBuilder builder = new StringBuilder(label);
		for (String value : values) {
			builder.append(" & ").append(value);
		}
		builder.append(LATEX_END_OF_LINE);
		return builder.toString();
	}

}
