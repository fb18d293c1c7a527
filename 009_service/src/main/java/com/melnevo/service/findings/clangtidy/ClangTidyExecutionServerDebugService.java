/*
 * Serves three plain-text debug reports over the clang-tidy execution server's global indexes,
 * each requiring administrative access. The first lists every stored session with its status and
 * counts. The second shows the per-file results of one session. The third shows the findings and
 * parse log entries cached under one input hash. The session reports look up the session's stored
 * context, recompute the input hashes of its subject files from the context parameters and read
 * the findings cache with those hashes. Every report collects rows of strings and renders them
 * through printAsTable, which pads each column to its widest cell and puts a dashed separator
 * under the header.
 */
package com.melnevo.service.findings.clangtidy;

import com.google.common.hash.HashCode;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyOutsourcedAnalysisHashUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport.ClangTidyFindingTransport;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.EClangTidyOutsourcedAnalysisStatus;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisContext;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisContextIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisFindingsCacheIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server.ClangTidyOutsourcedAnalysisStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides insight into the clang-tidy execution server
 */
@Path("api/debug/clang-tidy-execution-server")
public class ClangTidyExecutionServerDebugService extends ApiBase {
	/** Compares findings for human readability. */
	public static final Comparator<ClangTidyFindingTransport> FINDING_COMPARATOR = Comparator.comparing(
					ClangTidyFindingTransport::location, Comparator.comparing(TextRegionLocation::getRawStartLine))
			.thenComparing(ClangTidyFindingTransport::message);

	/** Prints the clang-tidy sessions known on the execution server. */
	@GET
	@Path("sessions-list")
	@Operation(summary = "Lists the clang-tidy analysis sessions known on this execution server", description = "", tags = {
			"Source Code" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String printSessionStatus() throws StorageException, IOException {
		// One row per entry of the status index, in the order that index returns them.
		List<List<String>> rows = new ArrayList<>();

		// The three indexes are opened once here and reused for every session in the loop.
		ClangTidyOutsourcedAnalysisStatusIndex analysisStatusIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisStatusIndex.class);
		ClangTidyOutsourcedAnalysisContextIndex contextIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisContextIndex.class);
		ClangTidyOutsourcedAnalysisFindingsCacheIndex findingsCacheIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisFindingsCacheIndex.class);

		// The status index drives the listing. A session appears only if it has an entry here,
		// even when no context is stored for it.
		PairList<String, EClangTidyOutsourcedAnalysisStatus> allStoredSessions = analysisStatusIndex.getAllStoredSessions();
		for (Iterator<Pair<String, EClangTidyOutsourcedAnalysisStatus>> iterator = allStoredSessions.iterator(); iterator.hasNext(); ) {
			Pair<String, EClangTidyOutsourcedAnalysisStatus> sessionStatusIndexEntry = iterator.next();
			String sessionKey = sessionStatusIndexEntry.getFirst();

			Optional<ClangTidyOutsourcedAnalysisContext> context = contextIndex.getContext(sessionKey);

			// The status may be null; it is turned into "no status stored" further down instead of
			// failing on name().
			EClangTidyOutsourcedAnalysisStatus sessionStatus = sessionStatusIndexEntry.getSecond();

			// These question marks stay in the row when no context is stored for the session key.
			String projectId = "?";
			String numAnalyzedFiles = "?";
			String numFindingsString = "?";
			String numParseLogsString = "?";
			String commit = "?";

			if (context.isPresent()) {
				projectId = context.get().projectId().toString();
				numAnalyzedFiles = String.valueOf(context.get().parameters().analysisSubjectInfos().size());

				// If hash computation throws, loadAnalysisResults returns an empty map, so such a
				// session shows 0 findings and 0 parse logs rather than question marks.
				Map<String, ClangTidyResultsTransport> clangTidyResultsTransportMap = loadAnalysisResults(context, findingsCacheIndex);
				int numFindings = 0;
				int numParseLogs = 0;
				// Totals are summed over every file entry the cache returned for the session.
				for (ClangTidyResultsTransport resultsTransport : clangTidyResultsTransportMap.values()) {
					numFindings += resultsTransport.findings().size();
					numParseLogs += resultsTransport.parseLogEntries().size();
				}
				numFindingsString = String.valueOf(numFindings);
				numParseLogsString = String.valueOf(numParseLogs);

				commit = context.get().commit().toString();
			}

			String sessionStatusString = Optional.ofNullable(sessionStatus)
					.map(Enum::name).orElse("no status stored");
			// The argument order here must match the column order of the header row below.
			rows.add(createRow(sessionKey, sessionStatusString, projectId, commit,
					numAnalyzedFiles, numFindingsString, numParseLogsString));
		}

		// The header has seven columns, the same count as each row built above; printAsTable needs
		// this match.
		List<String> headerRow = List.of("Session", "Status", "Project", "Commit", "#analyzedFiles", "#findings", "#parseLogEntries");
		return printAsTable(rows, headerRow).toString();
	}

	/** Loads the results for the given analysis context. */
	private static Map<String, ClangTidyResultsTransport> loadAnalysisResults(
			Optional<ClangTidyOutsourcedAnalysisContext> context,
			ClangTidyOutsourcedAnalysisFindingsCacheIndex findingsCacheIndex) throws StorageException {

		// Precondition: the context must be present, since it is unwrapped with get(); both
		// callers check this before calling.
		try {
			// Each computed hash is turned into its string form, and only these strings (the map
			// values) are used as cache keys.
			Map<String, String> fileAnalysisHashes = CollectionUtils.map(
					ClangTidyOutsourcedAnalysisHashUtils.computeInputHashCodesForSubjectFiles(context.get().parameters()
					), Function.identity(), HashCode::toString);

			return findingsCacheIndex.readCache(fileAnalysisHashes.values());
		} catch (RuntimeException e) {
			// a context whose hashes cannot be computed must not break the debug report
			return Collections.emptyMap();
		}
	}

	/**
	 * Prints summary information about the results for the given session.
	 *
	 * @param sessionKey the key of the analysis session.
	 */
	@GET
	@Path("input-hashes-in-session")
	@Operation(summary = "Lists the results of a given session on the execution server", description = "To query all analysis results for a session, use a GET query to the api/analysis/clangtidy-execution service.", tags = {
			"Source Code" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String printSessionDetails(@QueryParam("session-key") String sessionKey)
			throws StorageException {

		// retrieve file list as per session key
		ClangTidyOutsourcedAnalysisContextIndex contextIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisContextIndex.class);
		// An unknown session key is reported as a message instead of an error.
		Optional<ClangTidyOutsourcedAnalysisContext> context = contextIndex.getContext(sessionKey);

		if (context.isEmpty()) {
			return "No session context with session id " + sessionKey + " stored in " +
					ClangTidyOutsourcedAnalysisContextIndex.class.getSimpleName();
		}

		StringBuilder result = new StringBuilder();

		result.append("project ").append(context.get().projectId().toString()).append("\n");
		result.append("commit ").append(context.get().commit()).append("\n");
		result.append("session ").append(sessionKey).append("\n");
		// The number of analyzed files is the number of subject infos in the session parameters,
		// whether or not results are cached for them.
		String numAnalyzedFiles = String.valueOf(context.get().parameters().analysisSubjectInfos().size());
		result.append("analyzed files: ").append(numAnalyzedFiles).append("\n");

		ClangTidyOutsourcedAnalysisFindingsCacheIndex findingsCacheIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisFindingsCacheIndex.class);

		// The map keys are the input hash strings the cache was read with, and each value holds
		// the results for one file.
		Map<String, ClangTidyResultsTransport> clangTidyResultsTransportMap = loadAnalysisResults(context, findingsCacheIndex);

		List<List<String>> rows = new ArrayList<>();

		// Entries are sorted by uniform path so the table order does not depend on the map's
		// iteration order.
		for (Entry<String, ClangTidyResultsTransport> entry : CollectionUtils.sort(clangTidyResultsTransportMap.entrySet(),
				Comparator.comparing(entry1 -> entry1.getValue().uniformPath()))) {
			String inputHash = entry.getKey();
			ClangTidyResultsTransport resultsTransport = entry.getValue();
			String uniformPath = resultsTransport.uniformPath();
			int numFindings = resultsTransport.findings().size();
			int numParseLogEntries = resultsTransport.parseLogEntries().size();

			rows.add(
					createRow(uniformPath, inputHash,
							String.valueOf(numFindings), String.valueOf(numParseLogEntries)));
		}

		// Four columns, matching the four cells passed to createRow above.
		List<String> headerRow = List.of("UniformPath", "inputHash", "#findings", "#parseLogEntries");
		result.append(printAsTable(rows, headerRow));

		return result.toString();
	}

	/**
	 * Prints summary information about the results for the given input hash.
	 *
	 * @param inputHash the input hash to look up.
	 */
	@GET
	@Path("input-hash-results")
	@Operation(summary = "Lists the results for a given input hash on the execution server", description = "To query all analysis results for a session, use a GET query to the api/analysis/clangtidy-execution service.", tags = {
			"Source Code" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String printInputHashResults(@QueryParam("input-hash") String inputHash)
			throws StorageException {

		ClangTidyOutsourcedAnalysisFindingsCacheIndex findingsCacheIndex = openGlobalIndex(
				ClangTidyOutsourcedAnalysisFindingsCacheIndex.class);

		// The cache is queried with just this one hash; an empty result means nothing is stored
		// for it.
		Map<String, ClangTidyResultsTransport> clangTidyResultsTransportMap = findingsCacheIndex.readCache(Collections.singleton(inputHash));

		if (clangTidyResultsTransportMap.isEmpty()) {
			return "There is no result stored for input hash " + inputHash;
		}

		// Only a single hash was queried, so any returned value belongs to it.
		ClangTidyResultsTransport resultTransport = CollectionUtils.getAny(clangTidyResultsTransportMap.values());

		StringBuilder result = new StringBuilder();

		result.append("input hash ").append(inputHash).append("\n");
		result.append("uniform path ").append(resultTransport.uniformPath()).append("\n");

		result.append("\n").append("Findings").append("\n");
		List<List<String>> rows = new ArrayList<>();
		// Findings are ordered by raw start line, then by message, through FINDING_COMPARATOR.
		for (ClangTidyFindingTransport finding : CollectionUtils.sort(resultTransport.findings(), FINDING_COMPARATOR)) {
			rows.add(createRow(finding.message(), finding.location().toLocationString(), finding.categoryName(), finding.groupName()));
		}
		List<String> headerRow = List.of("Finding Message", "Location", "Category", "Group");
		result.append(printAsTable(rows, headerRow));

		result.append("\n").append("Parse Log Entries").append("\n");
		// A fresh list is needed here; reusing the old one would repeat the findings rows in the
		// parse log table.
		rows = new ArrayList<>();
		// Parse log entries are ordered by line number, with the formatted message breaking ties.
		for (ParseLogMessage parseLogEntry : CollectionUtils.sort(resultTransport.parseLogEntries(), Comparator.comparing(ParseLogMessage::getLineNumber)
				.thenComparing(ParseLogMessage::getFormattedMessage))) {
			rows.add(createRow(String.valueOf(parseLogEntry.getLineNumber()), parseLogEntry.getFormattedMessage()));
		}
		headerRow = List.of("Line Number", "Message");
		result.append(printAsTable(rows, headerRow));

		return result.toString();
	}

	/** Shortcut to create a row for printing a table. */
	private List<String> createRow(String... cells) {
		// Arrays.asList returns a fixed-size list backed by the varargs array. The rows are only
		// read afterwards, so this is enough.
		return Arrays.asList(cells);
	}

	/**
	 * Prints the given matrix of cells as table.
	 *
	 * @param contentRows all rows un-indexed.
	 * @param headerRow   Table Header
	 * @return the table as text.
	 */
	private static StringBuilder printAsTable(List<List<String>> contentRows, List<String> headerRow) {
		// Each column width is the longest of its header and all its cells. For example, a header
		// "#findings" (9 characters) with cells "3" and "120" gives width 9. Every row must have
		// as many cells as the header: with fewer, get(i) here throws, and with more,
		// appendRowToTable looks up a width that does not exist.
		List<Integer> columnWidths = new ArrayList<>();
		for (int i = 0; i < headerRow.size(); i++) {
			int maxLength = headerRow.get(i).length();
			for (List<String> row : contentRows) {
				maxLength = Math.max(maxLength, row.get(i).length());
			}
			columnWidths.add(maxLength);
		}

		StringBuilder table = new StringBuilder();

		// The header comes first, then the separator, then the content rows. With no content rows
		// the result is only the header and separator lines.
		appendRowToTable(headerRow, table, columnWidths);
		appendSeparatorLineToTable(table, columnWidths);
		for (List<String> row : contentRows) {
			appendRowToTable(row, table, columnWidths);
		}

		return table;
	}

	/** Appends a single row to the given table. */
	private static void appendRowToTable(List<String> row, StringBuilder table, List<Integer> columnWidths) {
		// With widths [7, 3] and row ["a", "bc"], this loop produces "| a       | bc  |". Each
		// cell is framed by a pipe and a space on both sides. An empty row yields only the
		// newline.
		for (int i = 0; i < row.size(); i++) {
			if (i == 0) {
				table.append("| ");
			} else {
				table.append(" | ");
			}
			String cellContent = row.get(i);

			table.append(cellContent);
			// The repeat count is never negative because each width is a maximum that includes
			// this cell's length.
			table.append(StringUtils.repeat(" ", columnWidths.get(i) - cellContent.length()));

			if (i == row.size() - 1) {
				table.append(" |");
			}
		}
		table.append("\n");
	}

	/** Appends a table separator line made of pipes and dashes. */
	private static void appendSeparatorLineToTable(StringBuilder table, List<Integer> columnWidths) {
		// Each dash run is two dashes longer than its column width, covering the spaces around the
		// cells. With widths [7, 3] the line is "|---------|-----|", the same 17 characters as the
		// matching row.
		for (int i = 0; i < columnWidths.size(); i++) {
			if (i == 0) {
				table.append("|-");
			} else {
				table.append("-|-");
			}
			table.append(StringUtils.repeat("-", columnWidths.get(i)));

			if (i == columnWidths.size() - 1) {
				table.append("-|");
			}
		}
		table.append("\n");
	}
}
