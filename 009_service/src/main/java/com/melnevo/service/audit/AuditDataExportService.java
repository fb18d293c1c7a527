/*
 * Serves a CSV download of audit data for a uniform path, built from the default embedded analysis
 * profile and metric values of the latest default-branch commit. initService must run first: it
 * sets the projectDataAccessor and analysisProfile fields that every add method reads.
 * getProfileAndMetricsCSV then recreates the rows field and fills it in three steps: general
 * project counts, option rows for selected profile groups, and extra metrics that the profile does
 * not list. It sorts the rows and writes them through Super CSV, where the header, field and
 * processor arrays line up column by column.
 */
package com.melnevo.service.audit;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.audit.csv.AuditOptionAndMetricDataRow;
import com.melnevo.service.audit.latex.ProjectDataAccessor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.cellprocessor.ConvertNullTo;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Exports Audit Data. Audit Data is represented by a CSV file indicating which values analysis options have and how
 * metric values measured per file combine to these values.
 */
@Path("api/projects/{project}/audit/data-export")
public class AuditDataExportService extends ApiBase {

	/**
	 * The indicator and group columns both read General for the Files, Lines of Code and Source
	 * Lines of Code rows.
	 */
	private static final String GENERAL_INDICATOR = "General";
	private static final String GENERAL_GROUP = "General";
	private static final String EXCEPTION_HANDLING_QUALITY_INDICATOR = "Exception Handling";
	private static final String EXCEPTION_CATCH_GROUP_NAME = "Catch";
	private static final String EXCEPTION_THROW_GROUP_NAME = "Throw";
	/**
	 * Written by the ConvertNullTo processors whenever the option value or metric value is null,
	 * as for rows from the four-argument addRowFor or options whose metric has no value.
	 */
	private static final String NO_VALUE = "<no value>";

	/**
	 * Header captions correspond position by position to FIELDS and to processors, so all three
	 * arrays must keep the same five entries in the same order.
	 */
	private static final String[] HEADER = { //
			"Quality Indicator", "Analysis Group", //
			"Option Name", "Option Value", "Metric Value" //
	};

	/**
	 * Bean property names that CsvBeanWriter reads from each AuditOptionAndMetricDataRow; the row
	 * type must offer matching getters.
	 */
	private static final String[] FIELDS = { //
			"qualityIndicator", "analysisGroup", //
			"optionName", "optionValue", "metricValue" //
	};

	/**
	 * Analysis groups for which the metric value is to be exported.
	 */
	private static final Set<String> GROUP_NAMES = new HashSet<>();

	static {
		// Only profile groups with exactly these names are exported; a name that differs in
		// spelling or case is skipped by addRowsForQualityIndicator.
		GROUP_NAMES.add("Comment Completeness");
		GROUP_NAMES.add("Code Clones");
		GROUP_NAMES.add("File Size");
		GROUP_NAMES.add("Method Length");
		GROUP_NAMES.add("Nesting Depth");
	}

	/**
	 * The CellProcessors required for writing to CSV
	 */
	private final CellProcessor[] processors = { //
			new NotNull(), new NotNull(), new NotNull(), //
			new ConvertNullTo(NO_VALUE), new ConvertNullTo(NO_VALUE) //
	};

	/**
	 * Set anew by initService on each download and read by all metric helpers; it stays null until
	 * initService has run.
	 */
	private ProjectDataAccessor projectDataAccessor;
	private AnalysisProfile analysisProfile;

	/**
	 * Recreated at the start of getProfileAndMetricsCSV and sorted before createCSV writes it.
	 */
	private ArrayList<AuditOptionAndMetricDataRow> rows;

	@Operation(summary = "Get audit data", description = "Download audit result data for export. Result data is represented with a CSV file.")
	@Path("{uniformPath: .*}")
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@Produces("text/csv")
	public Response downloadAuditData(@Parameter(description = "The uniform path") @PathParam(value = "uniformPath") UniformPath path)
			throws StorageException, IOException {
		// Must run before the CSV is built, because the add methods read the fields it sets.
		initService(serviceInfo.getPrimaryPublicId(), path);
		String content = getProfileAndMetricsCSV();
		// Example: a project id of demo gives the file name demo-audit-data.csv.
		String fileName = serviceInfo.getPrimaryPublicId() + "-audit-data.csv";
		return ResponseUtils.getFileDownloadResponse(content, MoreMediaTypes.TEXT_CSV_TYPE, fileName);
	}

	private void initService(PublicProjectId primaryProjectId, UniformPath path) throws StorageException {
		// Metrics come from the most recent default-branch commit; the requested path is handed to
		// the accessor, and the fourth argument is passed as null.
		projectDataAccessor = new ProjectDataAccessor(getProjectStorageSystem(), // Storage system
				readDefaultBranchHead(), // Most recent commit of default branch
				primaryProjectId, // Project ID
				null,
				path);
		// Option names and values for the exported groups come from this default embedded profile.
		analysisProfile = AnalysisProfileUtils.getDefaultEmbeddedAnalysisProfile(getProjectStorageSystem());
	}

	/**
	 * Returns a CSV file containing the Analysis Profile with the filled in metric values
	 */
	private String getProfileAndMetricsCSV() throws StorageException, IOException {
		// A fresh list on each call, so rows from an earlier download are not written again.
		rows = new ArrayList<>();
		addGeneralProjectMetrics();
		addIndexedMetrics();
		addAdditionalMetrics();
		// Sorting uses the natural order of AuditOptionAndMetricDataRow, so the order of the add
		// calls does not decide the CSV order.
		Collections.sort(rows);
		return createCSV();
	}

	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, String optionValue,
			Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, optionValue,
				metricValue));
	}

	/**
	 * Variant without an option value; the null is written as NO_VALUE in the CSV.
	 */
	private void addRowFor(String qualityIndicator, String analysisGroup, String optionName, Object metricValue) {
		rows.add(new AuditOptionAndMetricDataRow(qualityIndicator, analysisGroup, optionName, null, metricValue));
	}

	private void addRowForGeneralMetric(String description) {
		// Metric values are looked up by their display name; numbers are truncated to int, so
		// 1234.9 becomes 1234.
		Object o = projectDataAccessor.getMetricValue(description);
		if (o instanceof Number) {
			addRowFor(GENERAL_INDICATOR, GENERAL_GROUP, description, ((Number) o).intValue());
			return;
		}
		// Reached for any value that is not a Number, and in that case no row is added.
		CCSMAssert.fail("General metric value has type "
				+ o.getClass()
				+ " instead of the expected type Number.");
	}

	private void addRowForCommentMetric(String description, Object value) {
		addRowFor("Documentation", "Comment Completeness", description, value);
	}

	private void addRowForExceptionMetric(String group, String description, Object value) {
		addRowFor(EXCEPTION_HANDLING_QUALITY_INDICATOR, group, description, value);
	}

	private void addRowForCloningMetric(String description, Object value) {
		addRowFor("Redundancy", "Code Clones", description, value);
	}

	//@formatter:off
	/**
	 * Adds rows for aggregated project metrics to the rows list. Assumption: Storage system, project
	 * ID and project must be initialized.
	 */
	private void addGeneralProjectMetrics() {
		addRowForGeneralMetric("Files");
		addRowForGeneralMetric("Lines of Code");
		addRowForGeneralMetric("Source Lines of Code");
	}
	
	
	/**
	 * Adds rows for the values stored in the analysis profile to the rows list. The values for the Aggregated Metrics are NOT obtained.
	 */
	private void addIndexedMetrics() {
		var qualityIndicators = analysisProfile.getQualityIndicators();

		for (QualityIndicator qualityIndicator : qualityIndicators) {
			addRowsForQualityIndicator(qualityIndicator);
		}
	}
	
	
	/**
	 * Adds rows for additional metrics that are not specified in the analysis profile.
	 */
	private void addAdditionalMetrics() throws StorageException {
		// The order of these calls does not affect the output, because the rows are sorted
		// afterwards.
		addAdditionalCloningMetrics();
		addAdditionalExceptionMetrics();
		addAdditionalCommentMetrics();
	}

	
	private void addAdditionalCommentMetrics() throws StorageException {
		// Values come directly from the accessor; if one is null, the metric column shows
		// NO_VALUE.
		addRowForCommentMetric("Task age median by months", projectDataAccessor.getTaskAgeMedianByMonths());
		addRowForCommentMetric("Mean task age by months", projectDataAccessor.getMeanTaskAgeByMonths());
		addRowForCommentMetric("Copyright Completeness", projectDataAccessor.getNumberOfCopyrightCompletenessFindings());
	}

	private void addAdditionalExceptionMetrics() throws StorageException {
		// Each row goes under the Exception Handling indicator, and the first argument fills the
		// analysis group column.
		addRowForExceptionMetric("General", "Custom exceptions", projectDataAccessor.getNumberOfCustomExceptions());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with high level catch", projectDataAccessor.getNumberOfFilesWithHighLevelCatch());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Files with Null Pointer Exception catch", projectDataAccessor.getNumberOfFilesWithNullPointerExceptionCatch());
		addRowForExceptionMetric(EXCEPTION_THROW_GROUP_NAME, "Files with high level throws", projectDataAccessor.getNumberOfFilesWithHighLevelThrows());
		addRowForExceptionMetric(EXCEPTION_CATCH_GROUP_NAME, "Empty Catch Blocks", projectDataAccessor.getNumberOfEmptyCatchBlocks());
	}
	
	
	private void addAdditionalCloningMetrics() throws StorageException {
		addRowForCloningMetric("Longest Clone", projectDataAccessor.getLongestCloneMetric());
		addRowForCloningMetric("Most Clone Instances", projectDataAccessor.getMostFrequentCloneMetric());
		addRowForCloningMetric("Clones", projectDataAccessor.getNumberOfClones());
		addRowForCloningMetric("Most frequent clone", projectDataAccessor.getMostFrequentCloneMetric());
	}
	
	/**
	 * Adds rows for each analysis group of the given quality indicator whose name is contained in {@link #GROUP_NAMES}.
	 */
	//@formatter:on
	private void addRowsForQualityIndicator(QualityIndicator qualityIndicator) {
		for (AnalysisGroup nestedAnalysisGroup : qualityIndicator.getGroups()) {
			// A group not listed in GROUP_NAMES is skipped together with all of its options.
			if (GROUP_NAMES.contains(nestedAnalysisGroup.getName())) {
				addRowsForAnalysisGroup(qualityIndicator, nestedAnalysisGroup);
			}
		}
	}

	private void addRowsForAnalysisGroup(QualityIndicator qualityIndicator, AnalysisGroup analysisGroup) {
		for (String optionName : analysisGroup.getOptionNames()) {
			// If a value exists for the given metric
			if (projectDataAccessor.metricSchemaHasValue(optionName)) {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), projectDataAccessor.getMetricValue(optionName));
			} else {
				addRowFor(qualityIndicator.getName(), analysisGroup.getName(), optionName,
						analysisGroup.getOptionValue(optionName), null);
			}
		}
	}

	/**
	 * Returns a CSV file of the filled in {@link #rows}.
	 */
	private String createCSV() throws IOException {
		// The whole CSV is built in memory; closing the bean writer in try-with-resources flushes
		// it into outputWriter before toString is called.
		StringWriter outputWriter = new StringWriter();
		try (ICsvBeanWriter beanWriter = new CsvBeanWriter(outputWriter, CsvPreference.EXCEL_PREFERENCE)) {
			// write the header
			beanWriter.writeHeader(HEADER);
			for (AuditOptionAndMetricDataRow line : rows) {
				// Each row is read through FIELDS and checked by processors: a null indicator,
				// group or option name makes NotNull fail the write, while null option or metric
				// values become NO_VALUE.
				beanWriter.write(line, FIELDS, processors);
			}
		}
		return outputWriter.toString();
	}
}
