/*
 * Builds a CSV file download of terms that occur in at least 80 percent of the test paths of each
 * large project, as stop word candidates shared across projects. getGlobalStopWordCandidates walks
 * every project in the global project index and hands each one to collectStopWordCandidates, which
 * appends rows to one shared list. That helper reads the project's term-path-frequency index at
 * its default head and skips projects with fewer than 1000 distinct paths. The collected rows are
 * then sorted and written after a header line.
 */
package com.melnevo.service.testimpact.debug;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Debug endpoint listing stop word candidates across all projects. */
@Path("api/tests/information-retrieval/debug/global-stop-word-candidates")
public class GlobalStopWordCandidatesDebugService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final char CSV_SEPARATOR_CHAR = ';';

	/**
	 * Lower bound on distinct paths in a project's index; smaller projects contribute no rows.
	 */
	private static final int MINIMUM_TEST_COUNT_THRESHOLD = 1000;

	/**
	 * Inclusive share of paths a term must occur in; the int cast in the endpoint description
	 * renders it as 80.
	 */
	private static final double FREQUENCY_RATIO_THRESHOLD = 0.8;

	/**
	 * Returns a CSV of globally frequent terms across all projects with enough
	 * tests, for cross-project stop word detection.
	 */
	@GET
	@Operation(description = "Returns a CSV of stop word candidates across all projects. " +
			"Only projects with at least " + MINIMUM_TEST_COUNT_THRESHOLD
			+ " tests are included, and only terms appearing in at least "
			+ (int) (FREQUENCY_RATIO_THRESHOLD * 100) + "% of test paths.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MoreMediaTypes.TEXT_CSV)
	public Response getGlobalStopWordCandidates() throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<ProjectInfo> allProjects = projectIndex.getAllProjectInfos();

		List<CsvRow> rows = new ArrayList<>();

		for (ProjectInfo projectInfo : allProjects) {
			// Projects being deleted or reanalyzed are skipped, so their index is not read.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			// A failure in one project is logged and that project is left out, so the CSV is still
			// produced for the rest; a failure while listing projects still propagates.
			try {
				collectStopWordCandidates(projectInfo, rows);
			} catch (Exception e) {
				LOGGER.warn("Failed to collect stop word candidates for project {}",
						projectInfo.getPrimaryPublicId(), e);
			}
		}

		// Groups rows by project id string in ascending order and lists each project's terms from
		// most to least frequent.
		rows.sort(Comparator.comparing(CsvRow::project)
				.thenComparing(CsvRow::percentage, Comparator.reverseOrder()));

		StringBuilder csv = new StringBuilder();
		csv.append("project").append(CSV_SEPARATOR_CHAR)
				.append("term").append(CSV_SEPARATOR_CHAR)
				.append("testCount").append(CSV_SEPARATOR_CHAR)
				.append("totalTests").append(CSV_SEPARATOR_CHAR)
				.append("percentage").append("\n");

		for (CsvRow row : rows) {
			// Locale.US keeps the decimal mark a period, so it never collides with the semicolon
			// separator.
			csv.append(row.project).append(CSV_SEPARATOR_CHAR)
					.append(row.term).append(CSV_SEPARATOR_CHAR)
					.append(row.testCount).append(CSV_SEPARATOR_CHAR)
					.append(row.totalTests).append(CSV_SEPARATOR_CHAR)
					.append(String.format(Locale.US, "%.2f", row.percentage)).append("\n");
		}

		return ResponseUtils.getFileDownloadResponse(csv.toString(), MoreMediaTypes.TEXT_CSV_TYPE,
				"global-stop-word-candidates.csv");
	}

	private void collectStopWordCandidates(ProjectInfo projectInfo, List<CsvRow> rows) throws StorageException {
		CommitResolvingStorageSystem storageSystem = getProjectStorageSystem(projectInfo);
		// Projects without a term-path-frequency index contribute nothing.
		if (!storageSystem.hasIndex(TermPathFrequencyIndex.class)) {
			return;
		}

		// Reads the index at the commit that the default head resolves to exactly.
		HistoryAccessOption historyAccessOption =
				HistoryAccessOption.readCommit(
						UnresolvedCommitDescriptorUtils.resolveExact(
								UnresolvedCommitDescriptor.DEFAULT_HEAD,
								storageSystem));
		TermPathFrequencyIndex index = storageSystem.openProjectIndex(TermPathFrequencyIndex.class,
				historyAccessOption);

		Map<Term, CounterSet<UniformPath>> allEntries = index.getAll();

		// Collect all unique paths to determine total test count
		Set<UniformPath> allPaths = new HashSet<>();
		for (CounterSet<UniformPath> paths : allEntries.values()) {
			allPaths.addAll(paths.getKeys());
		}
		// Paths that appear under no term are not counted, so the total is the size of the union
		// of all term path sets.
		int totalPaths = allPaths.size();

		if (totalPaths < MINIMUM_TEST_COUNT_THRESHOLD) {
			return;
		}

		String projectId = projectInfo.getPrimaryPublicId().toString();

		// Example: with 1250 paths, a term in 1000 paths has ratio 0.8 and yields a row with
		// percentage 80.00, while a term in 999 paths (0.7992) is dropped.
		for (Map.Entry<Term, CounterSet<UniformPath>> entry : allEntries.entrySet()) {
			int pathCount = entry.getValue().getKeys().size();
			double ratio = (double) pathCount / totalPaths;

			if (ratio >= FREQUENCY_RATIO_THRESHOLD) {
				// Term ids are turned back into text only for terms that pass the threshold.
				String termString = index.abbreviator().unabbreviate(entry.getKey().getTermId());
				double percentage = ratio * 100.0;

				rows.add(new CsvRow(projectId, termString, pathCount, totalPaths, percentage));
			}
		}
	}

	private record CsvRow(String project, String term, int testCount, int totalTests, double percentage) {
	}

}
