/*
 * Serves an embedding-clustering test-suggestion job over REST. Job setup, start, status, options
 * and deletion go to AsyncTestSuggestionServiceBase, while this class adds option validation, an
 * options update that only the job's creator may make, and reads over the finished ranking. Both
 * the paginated list and the CSV download pass through loadRankedTestsWithinBudget. That method
 * reads the stored ranked list and, when a time budget is set, fetches per-test maximum durations
 * from the test execution index at the job's end commit. It then cuts the ranking by count and
 * budget, and pagination and CSV formatting work on that cut list.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Embedding-clustering test suggestion with an asynchronous job lifecycle and post-hoc count,
 * duration-budget and partition filters over the completed ranking.
 */
@Path("api/projects/{project}/test-suggestions/embedding-clustering")
public class EmbeddingClusteringBasedTestSuggestionService
		extends AsyncTestSuggestionServiceBase<EmbeddingClusteringSuggestionJobOptions, EmbeddingClusteringJobResultSummary>
		implements IEmbeddingClusteringBasedTestSuggestionServiceApi {

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Validation runs before the base class sets anything up, so options with a zero cluster
	 * target are rejected with 400 and no job is created for them.
	 */
	@Override
	@Operation(operationId = "setupEmbeddingClusteringTestSuggestionJob",
			summary = "Sets up an embedding-clustering test suggestion job; optionally starts it immediately.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public String setupJob(EmbeddingClusteringSuggestionJobOptions jobOptions, boolean startImmediately)
			throws StorageException {
		validateJobOptions(jobOptions);
		return super.setupJob(jobOptions, startImmediately);
	}

	// ---- Async lifecycle (delegates to the shared AsyncTestSuggestionServiceBase) ----

	@Override
	@Operation(operationId = "startEmbeddingClusteringTestSuggestionJob",
			summary = "Starts the given embedding-clustering test suggestion job.",
			tags = "Test Intelligence",
			responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found."))
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void startJob(String jobId) throws StorageException {
		// The override adds nothing but this endpoint's OpenAPI operation id and permission check,
		// and the behavior is the base class's.
		super.startJob(jobId);
	}

	@Override
	@Operation(operationId = "stopAndDeleteEmbeddingClusteringTestSuggestionJob",
			summary = "Stops and deletes the given embedding-clustering test suggestion job and its results.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		// Same as startJob: only the base-class call, wrapped with this service's operation id and
		// permission check.
		super.stopAndDeleteJob(jobId);
	}

	@Override
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionJobRun",
			summary = "Returns the current computation status of an embedding-clustering test suggestion job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> getJobRun(String jobId) throws StorageException {
		// Also used by updateJobOptions to read the stored job run, including the creating user.
		return super.getJobRun(jobId);
	}

	@Override
	@Operation(operationId = "getEmbeddingClusteringTestSuggestionJobOptions",
			summary = "Returns the arguments of the embedding-clustering test suggestion job.",
			tags = "Test Intelligence",
			responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found."))
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public EmbeddingClusteringSuggestionJobOptions getJobOptions(String jobId) throws StorageException {
		// Also used by openTestExecutionIndexForJob to find the job's end commit.
		return super.getJobOptions(jobId);
	}

	/**
	 * Validation comes first, so invalid options get 400 before the ownership check. The stored
	 * job run is then written with a new start timestamp, and the new options are written after
	 * it.
	 */
	@PUT
	@Path("jobs/{jobId}")
	@Operation(operationId = "updateEmbeddingClusteringTestSuggestionJobOptions",
			summary = "Updates the options of an embedding-clustering test suggestion job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			})
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	public void updateJobOptions(@PathParam("jobId") String jobId,
			@BeanParam EmbeddingClusteringSuggestionJobOptions jobOptions) throws StorageException {
		validateJobOptions(jobOptions);
		TestSuggestionJobRun<EmbeddingClusteringJobResultSummary> job = getJobRun(jobId);
		// Usernames are compared exactly, and any other user gets 403 whatever their project
		// permissions.
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user.");
		}
		// The stored run is replaced by a copy whose start timestamp is the current time from the
		// DateTimeUtils clock.
		openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
		openJobOptionsIndex().setJobOptions(jobId, jobOptions);
	}

	// ---- Selected tests ----

	@Override
	public List<SelectedTest> getSelectedTests(String jobId, PaginationOptions paginationOptions, int maxNumTests,
											   long maxSuiteDurationMillis, List<String> partitions) throws StorageException {
		// The list is already cut by count and time budget, so paging walks only the kept tests.
		List<SelectedTest> truncated = loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis,
				partitions);

		// Clamping keeps subList from throwing when the start index is past the end. For example,
		// with 10 kept tests, start 8 and max results 5 give from 8 and to min(13, 10) = 10, so 2
		// tests; start 15 gives from = to = 10, an empty page.
		int from = Math.min(paginationOptions.getStartIndex(), truncated.size());
		int to = truncated.size();
		// A max-results value of -1 or below means no page limit, so the page runs to the end of
		// the kept list.
		if (paginationOptions.getMaxResults() > -1) {
			to = Math.min(from + paginationOptions.getMaxResults(), truncated.size());
		}

		// subList returns a view backed by the list built in truncateToBudget, not a copy.
		return truncated.subList(from, to);
	}

	// ---- CSV download ----

	@Override
	public Response downloadTestSelectionCsv(String jobId, int maxNumTests, long maxSuiteDurationMillis,
											 List<String> partitions) throws StorageException {
		// Uses the same count, budget and partition cut as getSelectedTests, so the CSV holds the
		// tests that call would return without pagination.
		List<SelectedTest> tests = loadRankedTestsWithinBudget(jobId, maxNumTests, maxSuiteDurationMillis, partitions);

		// Partitions are looked up once for all kept paths, limited to the requested partitions,
		// from the test execution index at the job's end commit.
		Map<UniformPath, Set<String>> partitionsByPath = openTestExecutionIndexForJob(jobId)
				.getPartitionsByPath(tests.stream().map(SelectedTest::uniformPath).toList(), partitions);
		// Each row holds the path, then its partitions joined by ';' (empty when the map has no
		// entry), then the duration chosen in truncateToBudget, which is left blank when it is
		// zero or negative.
		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromIterator(new String[]{"Test Implementation Path",
								"Partitions", "Max. Duration"},
						test -> new String[]{test.uniformPath().toString(),
								String.join(";", partitionsByPath.getOrDefault(test.uniformPath(),
										Set.of())),
								test.durationInMs() > 0 ? Long.toString(test.durationInMs()) :
										""},
						IIteratorWithException.ofIterator(tests.iterator(), null)),
				MoreMediaTypes.TEXT_CSV_TYPE, "embedding-clustering-tests.csv");
	}

	/**
	 * These two class getters give the base class the concrete summary and options types of this
	 * service.
	 */
	@Override
	protected Class<EmbeddingClusteringJobResultSummary> getJobSummaryClass() {
		return EmbeddingClusteringJobResultSummary.class;
	}

	@Override
	protected Class<EmbeddingClusteringSuggestionJobOptions> getJobOptionsClass() {
		return EmbeddingClusteringSuggestionJobOptions.class;
	}

	/**
	 * The job's presence is checked before its ranked list is read. Without a time budget no test
	 * execution index is opened and the duration map stays empty, because truncateToBudget then
	 * uses each test's stored duration.
	 */
	private List<SelectedTest> loadRankedTestsWithinBudget(String jobId, int maxNumTests, long maxSuiteDurationMillis,
														   List<String> partitions) throws StorageException {
		checkJobStillPresent(jobId);
		List<SelectedTest> ranked = openTestListIndex().getTestList(jobId);
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;
		// Only tests that survive truncation need their maximum duration.
		List<SelectedTest> rankedForLookup = ranked;
		// Durations are fetched only for the first maxNumTests tests, because truncateToBudget
		// stops at that count before reaching later tests, so they never need a map entry. For
		// example, 500 ranked tests with maxNumTests 50 and a budget set look up 50 paths; with
		// maxNumTests 0 or at least 500, all paths are looked up.
		if (durationBudgetActive && maxNumTests > 0 && maxNumTests < ranked.size()) {
			rankedForLookup = ranked.subList(0, maxNumTests);
		}
		Map<UniformPath, Long> maxDurationByPath = durationBudgetActive
				? openTestExecutionIndexForJob(jobId).getMaxDurationByPathInMs(
				rankedForLookup.stream().map(SelectedTest::uniformPath).toList(), partitions) : Map.of();
		return truncateToBudget(ranked, maxNumTests, maxSuiteDurationMillis, maxDurationByPath);
	}

	/**
	 * Truncate the ranked test selection to the requested number and time budget. With a time
	 * budget, the suite duration is the cumulative sum of the maximum duration per test in the
	 * requested partitions. A test that exceeds the remaining budget stops the selection.
	 */
	private static List<SelectedTest> truncateToBudget(List<SelectedTest> ranked, int maxNumTests,
												long maxSuiteDurationMillis, Map<UniformPath, Long> maxDurationByPath) {
		// A budget of zero or less turns the time limit off, and maxNumTests of zero or less turns
		// the count limit off; with both off, every ranked test is kept in rank order.
		boolean durationBudgetActive = maxSuiteDurationMillis > 0;

		List<SelectedTest> result = new ArrayList<>();
		long accumulatedMillis = 0;
		for (SelectedTest test : ranked) {
			// The count check comes before any duration lookup, which is what lets the lookup list
			// in loadRankedTestsWithinBudget end at maxNumTests.
			if (maxNumTests > 0 && result.size() >= maxNumTests) {
				break;
			}
			long durationMillis;
			if (durationBudgetActive) {
				Long lookedUpDuration = maxDurationByPath.get(test.uniformPath());
				// A duration budget without max-duration data lets the suite exceed the requested budget -
				// fail immediately.
				if (lookedUpDuration == null) {
					// The whole request fails with 400 at the first test without data, even when
					// earlier tests already fit, instead of counting its duration as zero.
					throw new BadRequestException("Cannot enforce duration budget: no execution-time data for test '"
							+ test.uniformPath() + "' in the requested partitions.");
				}
				durationMillis = lookedUpDuration;
				// The first test that would overflow ends the selection, and later shorter tests
				// are not tried. For example, budget 1000 with durations 400, 500 and 200 keeps
				// 400 (total 400) and 500 (total 900), then 200 would make 1100, so 2 tests
				// remain. A test ending exactly at the budget is kept.
				if (accumulatedMillis + durationMillis > maxSuiteDurationMillis) {
					break;
				}
			} else {
				// Without a budget the stored duration is still summed, so the cumulative field is
				// filled in either case.
				durationMillis = test.durationInMs();
			}
			accumulatedMillis += durationMillis;
			// A new SelectedTest is built, and only the duration and the running total differ from
			// the ranked entry.
			result.add(new SelectedTest(test.uniformPath(), test.partition(), durationMillis, test.rank(),
					accumulatedMillis, test.additionallyCoveredMethods(), test.additionallyCoveredRiskMethods()));
		}
		return result;
	}

	private TestExecutionIndex openTestExecutionIndexForJob(String jobId) throws StorageException {
		// The end commit is resolved exactly, so durations and partitions come from the test
		// execution index as of the commit in the job's options.
		CommitDescriptor resolvedCommit = resolveExact(getJobOptions(jobId).getEndCommit());
		return openProjectIndex(TestExecutionIndex.class, HistoryAccessOption.readCommit(resolvedCommit));
	}

	/**
	 * Rejects invalid option values with 400.
	 */
	private static void validateJobOptions(EmbeddingClusteringSuggestionJobOptions jobOptions) {
		// Only 0 is rejected; per the message, -1 asks for an automatic count, and no other value
		// is checked here.
		if (jobOptions.getHacTargetClusterCount() == 0) {
			throw new BadRequestException(
					"hacTargetClusterCount must be a positive number or -1 (auto); 0 is not a valid target.");
		}
	}
}
