/*
 * Builds a semicolon-separated CSV download from one of two partitions of the project's findings
 * index, chosen by a query flag. The endpoint opens the findings index and the tracked findings
 * index at the same history point. One table writer then emits a header and one row per finding,
 * looking up each finding's tracked ID along the way. All rows are buffered in a StringWriter, so
 * the whole table sits in memory before it is returned as a file download.
 */
package com.melnevo.service.dataflow;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Export taint analysis findings as CSV. */
@Path("api/projects/{project}/debug/taint-analysis-findings-export.csv")
public class TaintAnalysisFindingsExportService extends ApiBase {

	/**
	 * Used between columns and also in escapeCsvField's quoting test, so changing it here keeps
	 * the quoting in step with the separator.
	 */
	private static final char CSV_SEPARATOR_CHAR = ';';

	/**
	 * Returns a CSV containing either the taint analysis findings or the findings for filtered methods.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get taint analysis findings", description = "Exports findings of the taint analysis as a CSV table.", tags = {
			"Debugging"})
	public Response getTaintFindingsCsv(
			@QueryParam("export-filtered-methods") @Parameter(description = "Whether the findings for filtered methods should be exported (if true, normal taint findings will not be exported). Defaults to false.") boolean exportFilteredMethods,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws StorageException, IOException {
		// Both indices are opened with the same history option, so a finding and its tracked
		// counterpart are read at the same point in time.
		HistoryAccessOption historyOption = determineHistoryOption(commit);
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyOption);
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);

		try (StringWriter stringWriter = new StringWriter();
			 PrintWriter writer = new PrintWriter(stringWriter)) {
			// With the flag set, only the FailedMethodTaintGraphGenerationFindings partition is
			// exported; otherwise only the datataint-findings partition is, never both.
			if (exportFilteredMethods) {
				writeFilteredMethodsFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			} else {
				writeTaintFindingsTable(findingsIndex, trackedFindingsIndex, writer);
			}
			// The text is taken inside the try block, before try-with-resources closes both
			// writers.
			Object entity = stringWriter.toString();
			return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
					"taint-analysis-findings-export.csv");
		}
	}

	/**
	 * Writes the five-column table. Each partition entry pairs a uniform path with its findings,
	 * and entries with a null or empty list add no rows, so a partition without findings yields a
	 * CSV with only the header line.
	 */
	private static void writeFilteredMethodsFindingsTable(FindingsIndex findingsIndex,
														  TrackedFindingsIndex trackedFindingsIndex,
														  PrintWriter writer) throws StorageException {
		writeFilteredMethodFindingsHeader(writer);

		PairList<String, List<IndexFinding>> findingsIndexEntries =
				findingsIndex.getFindingsInPartition("FailedMethodTaintGraphGenerationFindings");
		for (Pair<String, List<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				String findingId = getFindingId(finding, trackedFindingsIndex);
				// The entry key, not the finding's own location, fills the uniformPath column.
				writeFilteredMethodFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	private static void writeFilteredMethodFinding(String uniformPath, IndexFinding finding, String findingId,
												   PrintWriter writer) {
		writer.append(uniformPath);
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getTypeId()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingId));
		writer.append('\n');
	}

	private static void writeFilteredMethodFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("location");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("type");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingId");
		writer.append('\n');
	}

	/**
	 * Walks the entries the same way as writeFilteredMethodsFindingsTable, but over the
	 * datataint-findings partition, writing the eleven-column taint row for each finding.
	 */
	private static void writeTaintFindingsTable(FindingsIndex findingsIndex,
												TrackedFindingsIndex trackedFindingsIndex, PrintWriter writer) throws StorageException {
		writeTaintAnalysisFindingsHeader(writer);

		PairList<String, List<IndexFinding>> findingsIndexEntries =
				findingsIndex.getFindingsInPartition("datataint-findings");
		for (Pair<String, List<IndexFinding>> findingsIndexEntry : findingsIndexEntries) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}
			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				String findingId = getFindingId(finding, trackedFindingsIndex);
				writeTaintAnalysisFinding(findingsIndexEntry.getFirst(), finding, findingId, writer);
			}
		}
	}

	/**
	 * Looks up the ID of the tracked finding with the same location and message as the given finding, or "unknown"
	 * if there is none.
	 */
	private static String getFindingId(IndexFinding finding,
									   TrackedFindingsIndex trackedFindingsIndex) throws StorageException {
		// The tracked findings index is queried by the finding's file once per exported finding. A
		// match needs both the location string and the message to be equal, and the first match in
		// list order wins.
		List<TrackedFinding> findingsInFile = trackedFindingsIndex.getFindings(
				finding.getLocation().getUniformPath());
		Optional<TrackedFinding> optionalTrackedFinding = findingsInFile.stream()
				.filter(trackedFinding -> trackedFinding.getLocationString().equals(finding.getLocationString())
						&& trackedFinding.getMessage().equals(finding.getMessage()))
				.findFirst();
		if (optionalTrackedFinding.isPresent()) {
			return optionalTrackedFinding.get().getId();
		}
		return "unknown";
	}

	private static void writeTaintAnalysisFinding(String uniformPath, IndexFinding finding,
												  String findingId, PrintWriter writer) {
		// The first statement path element is taken as the source, so an empty path throws
		// IndexOutOfBoundsException here.
		StatementPathElement source = finding.getStatementPath().get(0);
		// The sink is one element picked by CollectionUtils.getAny from the sinks that
		// TaintAnalysisUtils finds on the path, so the row shows a single sink even when there are
		// several.
		StatementPathElement sink = CollectionUtils.getAny(TaintAnalysisUtils.getSinks(finding.getStatementPath()));

		// Findings without a "Rule name" property get the text No Rule; a present value is
		// rendered with toString, whatever its type.
		String findingRuleName = finding.getProperties().getOrDefault("Rule name", "No Rule").toString();

		writer.append(escapeCsvField(uniformPath));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(source.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getLocation().toLocationString()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(sink.getDescription()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getCategoryName()));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingRuleName));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(finding.getMessage()));
		writer.append(CSV_SEPARATOR_CHAR);
		// pathNodes counts every statement path element, repeats in the same file included.
		writer.append(escapeCsvField(String.valueOf(finding.getStatementPath().size())));
		writer.append(CSV_SEPARATOR_CHAR);
		// involvedFiles counts distinct uniform paths along the path. For elements in A.java,
		// A.java, B.java and A.java, the row shows pathNodes 4 and involvedFiles 2.
		writer.append(escapeCsvField(
				String.valueOf(finding.getStatementPath().stream()
						.map(pathElement -> pathElement.getLocation().getUniformPath())
						.distinct().count())));
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append(escapeCsvField(findingId));
		writer.append('\n');
	}

	/**
	 * These column names must stay in the same order as the values appended by
	 * writeTaintAnalysisFinding.
	 */
	private static void writeTaintAnalysisFindingsHeader(PrintWriter writer) {
		writer.append("uniformPath");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sourceLocation");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sourceDescription");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sinkLocation");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("sinkDescription");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingCategory");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingRule");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("message");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("pathNodes");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("involvedFiles");
		writer.append(CSV_SEPARATOR_CHAR);
		writer.append("findingId");
		writer.append('\n');
	}

	/** Escapes quotes and wraps the field in quotes if it contains a separator, line break or quote. */
	private static String escapeCsvField(String field) {
		// Quotes are doubled first, and the check below still sees them, so any field containing a
		// quote gets wrapped. For example, a;b becomes "a;b" and x"y becomes "x""y". Other fields
		// pass through unchanged. A null field throws NullPointerException at replaceAll.
		String newField = field.replaceAll("\"", "\"\"");
		if (StringUtils.containsOneOf(newField, String.valueOf(CSV_SEPARATOR_CHAR), "\n", "\"")) {
			return "\"" + newField + "\"";
		}
		return newField;
	}
}
