/*
 * Serves the results of change-based test suggestion jobs over REST under a project path:
 * starting, stopping and inspecting jobs, and reading their results as paginated JSON, streamed
 * JSON or CSV downloads. Job lifecycle calls delegate to AsyncTestSuggestionServiceBase, while
 * most read endpoints go through getChangeRelatedTestsJobResult, which checks that the job is
 * present and done before loading its selection from ChangeBasedTestSelectionIndex. The
 * related-implementation endpoints share processRelatedTestImplementations, which can drop already
 * executed tests and renumber ranks. Two static helpers turn a sort key from the request into a
 * comparator for in-memory sorting.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.base.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API for retrieving related tests - tests that cover risk areas and/or implementations that are related to them.
 */
@Path("api/projects/{project}/test-suggestions/change-based")
public class ChangeBasedTestSuggestionService
		extends AsyncTestSuggestionServiceBase<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary>
		implements IChangeBasedTestSuggestionServiceApi {

	/**
	 * Delegates to the base class; the annotations add the permission check and the API
	 * description for this variant of the job.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "startChangeBasedTestSuggestionJob",
			summary = "Starts the given test suggestion job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found.")
			}
	)
	public void startJob(String jobId) throws StorageException {
		super.startJob(jobId);
	}
        
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "getChangeBasedRisks",
			summary = "Get risk methods along with an origin of the risk",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
			}
	)
	public PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> getRisks(
			RisksDefinition risksDefinition, UnresolvedCommitDescriptor endCommit)
			throws StorageException {
		// A fresh extractor is built per call from the index layer, the project's internal id and
		// the requesting user. For each method location the result holds a list of Long values,
		// each paired with a set of issue ids.
		RisksExtractor risksExtractor =
				new RisksExtractor(getIndexLayer(), serviceInfo.getInternalId(), serviceInfo.getUser());
		return risksExtractor.getRisks(risksDefinition, endCommit);
	}
        
	@GET
	@Path("jobs/{jobId}/covering-executions/covered-methods")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Returns a list of sets of additionally covered methods. ",
			description = "The set on position i denotes that executing the test corresponding to position i covers "
				+ "additionally (relative to the methods covered by tests 0 to i-1) the methods described in the set.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A list of lists of additionally covered method IDs (element on position i: "
								+ "additional coverage after executing tests 0 to i-1)",
							content = {
									@Content(
											mediaType = "application/json",
											schema = @Schema(implementation = IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo[].class)
									)
							}
					),
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	public Response getCoveringTestsAdditionallyCoveredMethods(@PathParam("jobId") String jobId) throws StorageException {
		// Checks only that the job exists, because its options are read before
		// getChangeRelatedTestsJobResult below adds the stricter check that the job has finished.
		assertJobStillPresent(jobId);
		ChangeBasedSuggestionJobOptions jobOptions = getJobOptions(jobId);
		// Coverage is read at the history point derived from the job's own end commit, so the
		// result matches the state the job was computed against.
		HistoryAccessOption historyAccessOption = determineHistoryOption(jobOptions.getEndCommit());
		ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);
		// Wraps the in-memory list of covering executions as a stream typed with StorageException,
		// the form buildAdditionallyCoveredStream expects.
		IStreamWithException<SelectedTest, StorageException> testsStream =
				IStreamWithException.wrap(result.getCoveringTestExecutions().stream())
						.withException(StorageException.class);
		// Risks are recomputed from the job's stored definition and end commit; only the method
		// locations are kept, as a set for fast membership tests.
		Set<MethodLocation> riskLocations = Set.copyOf(
				getRisks(jobOptions.getRisksDefinition(), jobOptions.getEndCommit()).getFirstList());
		// Streams the JSON lazily from an iterator instead of building the whole list. Each
		// element pairs the test's suiteDurationInMsUntilAfter value with the methods it adds
		// relative to the tests before it.
		return Response.ok(IteratorStreaming.createJsonStreamFromStorageIterator(
				AdditionallyCoveredUtils.buildAdditionallyCoveredStream(historyAccessOption, testsStream,
								jobOptions.getRisksDefinition().getCoveringPath(), serviceInfo.getProjectStorageSystem(), riskLocations)
						.map(testCoverage -> new IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo(
								testCoverage.test().suiteDurationInMsUntilAfter(), testCoverage.additionallyCoveredMethods()))
						.toIterator()))
				.build();
	}

	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "getChangeBasedTestsJobResult",
			summary = "Retrieve the list of tests that are similar to the defined risk areas.",
			tags = "Test Intelligence",
			responses = {
			}
	)
	public ChangeBasedTestSelection getChangeRelatedTestsJobResult(String jobId) throws StorageException {
		// Keeps callers from reading a result while the job is missing or still running; the check
		// itself lives in the base class.
		assertJobPresentAndDone(jobId);

		// The index is opened without a history option, and the selection is looked up by job id
		// alone.
		ChangeBasedTestSelectionIndex testSelectionIndex =
				openProjectIndex(ChangeBasedTestSelectionIndex.class, null);
		return testSelectionIndex.getTestSelection(jobId);
	}

	@GET
	@Path("jobs/{jobId}/covering-executions")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve the list of test executions that cover the risk area.",
			tags = "Test Intelligence",
			responses = {}
	)
	public CoveringExecutionsPage getCoveringTestExecutions(@PathParam("jobId") String jobId, @BeanParam SortAndPaginationOptions paginationOptions) throws StorageException {
		// Sorting and paging happen in memory over the whole list, with the sort key resolved by
		// getSelectedTestComparatorFor.
		ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);

		return paginationOptions.sortAndPaginate(
				result.getCoveringTestExecutions(),
				p -> new CoveringExecutionsPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults()),
				ChangeBasedTestSuggestionService::getSelectedTestComparatorFor
		);
	}

	@GET
	@Path("jobs/{jobId}/covering-executions/csv")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve the list of test executions that cover the risk area as CSV file.",
			tags = "Test Intelligence",
			responses = {}
	)
	@Produces("text/csv")
	public Response getCoveringTestExecutionsCsv(@PathParam("jobId") String jobId,
												 @QueryParam("budget-seconds") double budgetSeconds) throws StorageException {
		ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);

		// Converts the budget to milliseconds, rounding up: 1.0004 s gives 1000.4 and then 1001
		// ms. A missing primitive query parameter arrives as 0.
		long budgetMillis = (long) Math.ceil(budgetSeconds * 1000);
		IIteratorWithException<SelectedTest, StorageException> iterator;
		// A budget of zero or less means no limit, so every covering execution is exported in its
		// stored order.
		if (budgetMillis <= 0) {
			iterator = IStreamWithException.of(
							IStreamSource.ofIterable(result.getCoveringTestExecutions(), StorageException.class))
					.toIterator();
		} else {
			// The gatherer carries the remaining budget, starting at budgetMillis. Each test
			// subtracts its duration and counts as kept when the remainder is not negative; the
			// last argument tests for exhaustion at zero or below. With 5000 ms and tests of 3000,
			// 1500 and 1000 ms, the remainders are 2000 and 500 (both kept), then -500 (not kept).
			iterator = IStreamWithException.of(
							IStreamSource.ofIterable(result.getCoveringTestExecutions(), StorageException.class))
					.gather(StandardGatherers.filterOnReduce(budgetMillis, (test, remainingBudget) -> {
						remainingBudget -= test.durationInMs();
						return new IStreamWithException.ReductionFilterResult(remainingBudget >= 0, remainingBudget);
					}, remainingBudget -> remainingBudget <= 0))
					.toIterator();
		}

		// A null count of additionally covered risk methods is written as 0, so the last column
		// always holds a number.
		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromIterator(
						new String[]{"Uniform Path", "Partition", "Duration Ms", "Additional Risk Coverage"},
						test -> new String[]{
								test.toPartitionAndPath().getUniformPath(),
								test.toPartitionAndPath().getPartition(),
								Long.toString(test.durationInMs()),
								Integer.toString(Optional.ofNullable(test.additionallyCoveredRiskMethods()).orElse(0))
						},
						iterator),
				MoreMediaTypes.TEXT_CSV_TYPE, "covering-executions.csv");
	}

	@GET
	@Path("jobs/{jobId}/covering-executions/per-rank")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve the list of test executions that cover the risk area, without path and partition "
					+ "information.",
			tags = "Test Intelligence",
			responses = {}
	)
	public CoveringExecutionsAtRankPage getCoveringTestExecutionsPerRank(@PathParam("jobId") String jobId, @BeanParam PaginationOptions paginationOptions) throws StorageException {
		// No sort key here: ranks come from the job result's stored order, and pagination is
		// applied after the whole list has been converted.
		ChangeBasedTestSelection result = getChangeRelatedTestsJobResult(jobId);

		// Each covering execution is converted into a TestExecutionAtRank, which drops path and
		// partition, and all of them are collected before paging.
		List<AdditionallyCoveredUtils.TestExecutionAtRank> testsAtRank =
				AdditionallyCoveredUtils.toTestExecutionAtRankStream(
								IStreamWithException.wrap(result.getCoveringTestExecutions().stream())
										.withException(StorageException.class))
						.collect(Collectors.toList());
		return paginationOptions.paginate(
				testsAtRank,
				p -> new CoveringExecutionsAtRankPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults())
		);
	}

	@GET
	@Path("jobs/{jobId}/related-implementations")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve the list of test implementations that are related to the risk area.",
			tags = "Test Intelligence",
			responses = {
			}
	)
	public RelatedImplementationsPage getRelatedTestImplementations(@PathParam("jobId") String jobId,
																	@QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
																	@BeanParam SortAndPaginationOptions sortingAndPagination)
			throws StorageException {
		// Only presence is checked here; processRelatedTestImplementations reaches
		// getChangeRelatedTestsJobResult, which also requires the job to be done.
		assertJobStillPresent(jobId);
		var related = processRelatedTestImplementations(jobId, excludeCoveringTests);

		// processRelatedTestImplementations returns null only when the stored job result is null,
		// which is reported as a storage error.
		if (related == null) {
			throw new StorageException("No related tests found for job " + jobId);
		}

		// Besides the sorted page of entries, the page carries the job's change terms unchanged.
		return sortingAndPagination.sortAndPaginate(
				related.getFirst(),
				p -> new RelatedImplementationsPage(p.getEntries(), p.getTotalCount(), p.getStartIndex(), p.getMaxResults(), related.getSecond()),
				ChangeBasedTestSuggestionService::getScoringDetailsComparatorFor
		);
	}
        
	@GET
	@Path("jobs/{jobId}/related-implementations/csv")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve the list of test implementations that are related to the risk area, as CSV.",
			tags = "Test Intelligence",
			responses = {
			}
	)
	@Produces("text/csv")
	public Response getRelatedTestImplementationsCsv(@PathParam("jobId") String jobId,
													 @QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
													 @QueryParam("limit-num-tests") int limitNumTests) throws StorageException {
		// Same guard sequence as the JSON variant: presence check, shared processing, then an
		// error on a null result.
		assertJobStillPresent(jobId);
		var related = processRelatedTestImplementations(jobId, excludeCoveringTests);

		if (related == null) {
			throw new StorageException("No related tests found for job " + jobId);
		}
		// A negative limit means export all tests; other values are passed to limit as given.
		if (limitNumTests < 0) {
			limitNumTests = Integer.MAX_VALUE;
		}
		// The limit applies to the list in the order processRelatedTestImplementations returned
		// it, which is rank order when covering tests were excluded.
		IIteratorWithException<TestScoringDetails, StorageException> iterator =
				IStreamWithException.of(
								IStreamSource.ofIterable(related.getFirst(), StorageException.class))
						.limit(limitNumTests)
						.toIterator();
		// Columns are the test's path segments as a string, its score and its largest total
		// partition duration.
		return ResponseUtils.getFileDownloadResponse(
				IteratorStreaming.createCsvStreamFromIterator(
						new String[]{"Test Uniform Path", "Content Relevance", "Max. Duration Ms"},
						test -> new String[]{
								test.getTestImplementation().getPathSegmentsString(),
								Double.toString(test.getScore()),
								Long.toString(test.getMaxTotalPartitionDurationInMs())
						},
						iterator),
				MoreMediaTypes.TEXT_CSV_TYPE, "related-test-implementations.csv");
	}

	/**
	 * Returns the related implementations paired with the job's change terms, or null when no job
	 * result exists. When excludeCoveringTests is set, only implementations accepted by
	 * filterNotExecutedTestsOnly are kept, in their original order, and they get fresh ranks.
	 */
	private Pair<List<TestScoringDetails>, Set<String>> processRelatedTestImplementations(String jobId, boolean excludeCoveringTests) throws StorageException {
		ChangeBasedTestSelection jobResult = getChangeRelatedTestsJobResult(jobId);
		if (jobResult == null) {
			return null;
		}

		List<TestScoringDetails> relatedTests;
		if (excludeCoveringTests) {
			// The links index is opened at the exact history point of the job's end commit, so
			// filtering uses the links as of that commit.
			ChangeBasedSuggestionJobOptions jobOptions = getJobOptions(jobId);
			TestLinksIndex testLinksIndex =
					openProjectIndex(TestLinksIndex.class,
							determineHistoryOptionExact(jobOptions.getEndCommit()));

			// Receives the related implementation paths and the covering execution paths. Its
			// result is turned into a set used below to decide which scoring entries to keep.
			Set<UniformPath> notExecutedRelatedImplementations =
					Set.copyOf(testLinksIndex.filterNotExecutedTestsOnly(
							jobResult.getRelatedTestImplementations().stream().map(TestScoringDetails::getTestImplementation).toList(),
							jobResult.getCoveringTestExecutions().stream().map(SelectedTest::uniformPath).toList()));
			// Filtering keeps the order of the job result, so the renumbering below follows the
			// original ranking.
			List<TestScoringDetails> filteredTests =
					jobResult.getRelatedTestImplementations().stream().filter(implementationScoring -> notExecutedRelatedImplementations.contains(implementationScoring.getTestImplementation())).toList();
			relatedTests = new ArrayList<>(filteredTests.size());

			// Ranks are renumbered from 1 so removed entries leave no gaps: if ranks 1, 2 and 3
			// exist and 2 is removed, the others become 1 and 2.
			int rank = 1;
			for (TestScoringDetails details : filteredTests) {
				relatedTests.add(details.withRank(rank++));
			}
		} else {
			// Without exclusion, the stored list is used as is, with its original ranks.
			relatedTests = jobResult.getRelatedTestImplementations();
		}
		return Pair.createPair(relatedTests, jobResult.getChangeTerms());
	}

	@GET
	@Path("jobs/{jobId}/related-implementations/max-total-duration")
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			summary = "Retrieve maximal total duration time range for executing the top N related tests.",
			tags = "Test Intelligence",
			responses = {
			}
	)
	public DurationRange getRelatedTestImplementationsMaxTotalDuration(@PathParam("jobId") String jobId,
																	   @QueryParam("excluded-covering-tests") boolean excludeCoveringTests,
																	   @QueryParam("limit-num-tests") int limitNumTests)
			throws StorageException {
		assertJobStillPresent(jobId);
		var related = processRelatedTestImplementations(jobId, excludeCoveringTests);

		if (related == null) {
			throw new StorageException("No related tests found for job " + jobId);
		}
		// Builds a lower and upper bound for running the top N tests: each test adds its smallest
		// and its largest total partition duration.
		double minTotalDurationMs = 0;
		double maxTotalDurationMs = 0;

		List<TestScoringDetails> relatedTests = related.getFirst();
		// A negative limit means all tests; otherwise the count is capped at the list size, and a
		// limit of 0 yields the range (0, 0).
		int testsToConsider = limitNumTests < 0 ? relatedTests.size() : Math.min(limitNumTests, relatedTests.size());
		Iterator<TestScoringDetails> it = relatedTests.iterator();
		for (; testsToConsider > 0 && it.hasNext(); testsToConsider--) {
			TestScoringDetails details = it.next();
			Optional<Long> testMinMs = Optional.empty();
			Optional<Long> testMaxMs = Optional.empty();
			Map<String, Long> totalPartitionDuration = details.getTotalPartitionDurationInMs();
			if (!totalPartitionDuration.isEmpty()) {
				// The Long values are compared through Double::compare by unboxing and widening to
				// double.
				testMinMs = totalPartitionDuration.values().stream().min(Double::compare);
				testMaxMs = totalPartitionDuration.values().stream().max(Double::compare);
			}
			// A test without partition durations adds nothing to the lower bound.
			if (testMinMs.isPresent()) {
				minTotalDurationMs += testMinMs.get();
			}
			// For tests {a: 100, b: 300} and {c: 50}, the range becomes min 150 and max 350.
			if (testMaxMs.isPresent()) {
				maxTotalDurationMs += testMaxMs.get();
			} else {
				// A test with no partition durations makes the upper bound infinite, and every
				// later addition leaves it infinite.
				maxTotalDurationMs = Double.POSITIVE_INFINITY;
			}
		}
		// The minimum is exact for the counted tests, and the maximum is positive infinity
		// whenever any counted test lacked durations.
		return new DurationRange(minTotalDurationMs, maxTotalDurationMs);
	}

	/**
	 * Matches sort keys without regard to case; any other key, including null, falls back to score
	 * order. Ties on duration or score are broken by name; sorting by name alone has no
	 * tie-breaker.
	 */
	static Comparator<TestScoringDetails> getScoringDetailsComparatorFor(String sortBy) {
		if ("duration".equalsIgnoreCase(sortBy)) {
			return Comparator.comparingDouble(TestScoringDetails::getMaxTotalPartitionDurationInMs).
					thenComparing(TestScoringDetails::getName);
		} else if ("name".equalsIgnoreCase(sortBy)) {
			return Comparator.comparing(TestScoringDetails::getName);
		} else {
			return Comparator.comparingDouble(TestScoringDetails::getScore).thenComparing(TestScoringDetails::getName);
		}
	}

	/**
	 * Unknown or null keys sort by rank. Duration and partition ties are broken by uniform path,
	 * and null partitions sort first; the other keys have no tie-breaker.
	 */
	static Comparator<SelectedTest> getSelectedTestComparatorFor(String sortBy) {
		if ("duration".equalsIgnoreCase(sortBy)) {
			return Comparator.comparingDouble(SelectedTest::durationInMs).thenComparing(SelectedTest::uniformPath);
		} else if ("partition".equalsIgnoreCase(sortBy)) {
			return Comparator.comparing(SelectedTest::partition,
					Comparator.nullsFirst(String::compareTo)).thenComparing(SelectedTest::uniformPath);
		} else if ("additionallyCovered".equalsIgnoreCase(sortBy)) {
			return Comparator.comparing(SelectedTest::getNumberOfAdditionalCoveredMethods);
		} else if ("name".equalsIgnoreCase(sortBy)) {
			return Comparator.comparing(SelectedTest::uniformPath);
		} else {
			return Comparator.comparing(SelectedTest::rank);
		}
	}

	/**
	 * Delegates to the base class, which stops the job and removes it together with its results.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "stopAndDeleteChangeBasedTestSuggestionJob",
			summary = "Stops and deletes the given test suggestion job and its results.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		// The override exists so this class can carry its own permission check and API operation
		// id.
		super.stopAndDeleteJob(jobId);
	}

	/**
	 * Delegates to the base class; the summary type of the returned run comes from
	 * getJobSummaryClass.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "getChangeBasedTestSuggestionJobRun",
			summary = "Returns the current computation status of a test suggestion job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	public TestSuggestionJobRun<ChangeBasedJobResultSummary> getJobRun(String jobId) throws StorageException {
		return super.getJobRun(jobId);
	}
        
	/**
	 * Also used inside this class to read a job's risks definition and end commit, so any change
	 * to it affects those endpoints too.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "getChangeBasedTestSuggestionJobOptions",
			summary = "Returns the arguments of the test suggestion job.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "404", description = "The requested job has not been found.")
			}
	)
	public ChangeBasedSuggestionJobOptions getJobOptions(String jobId) throws StorageException {
		return super.getJobOptions(jobId);
	}

	/**
	 * Supplies the base class with the concrete summary type used for this kind of job.
	 */
	@Override
	protected Class<ChangeBasedJobResultSummary> getJobSummaryClass() {
		return ChangeBasedJobResultSummary.class;
	}

	/**
	 * Delegates setup to the base class, which can also start the job at once when
	 * startImmediately is true.
	 */
	@Override
	@RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
	@Operation(
			operationId = "setupChangeBasedTestSuggestionJob",
			summary = "Request preparing the configuration for of a test suggestion job; optionally, already start it.",
			tags = "Test Intelligence",
			responses = {
					@ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
					@ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
			}
	)
	public String setupJob(ChangeBasedSuggestionJobOptions jobOptions,
						   boolean startImmediately) throws StorageException {
		return super.setupJob(jobOptions, startImmediately);
	}

	/**
	 * Supplies the base class with the concrete options type used for this kind of job.
	 */
	@Override
	protected Class<ChangeBasedSuggestionJobOptions> getJobOptionsClass() {
		return ChangeBasedSuggestionJobOptions.class;
	}

	/**
	 * Page of covering executions; adds nothing to the generic paginated form except a fixed
	 * element type.
	 */
	public static class CoveringExecutionsPage extends PaginationOptions.Paginated<SelectedTest> {
		public CoveringExecutionsPage(List<SelectedTest> entries, int totalCount, int startIndex, int maxResults) {
			super(entries, totalCount, startIndex, maxResults);
		}
	}

	/**
	 * Duration bounds in milliseconds; maxDurationMs is positive infinity when a counted test had
	 * no partition durations.
	 */
	public record DurationRange(double minDurationMs, double maxDurationMs) {

	}

	/**
	 * Page of related implementations that also carries the job's change terms, so a client can
	 * show them next to the ranked tests.
	 */
	public static class RelatedImplementationsPage extends PaginationOptions.Paginated<TestScoringDetails> {
		private final Set<String> changeTerms;

		/**
		 * The JsonCreator mapping lets the page be built from JSON by property name, including the
		 * extra changeTerms field.
		 */
		@JsonCreator
		public RelatedImplementationsPage(@JsonProperty("entries") List<TestScoringDetails> entries,
										  @JsonProperty("totalCount") int totalCount,
										  @JsonProperty("startIndex") int startIndex,
										  @JsonProperty("maxResults") int maxResults,
										  @JsonProperty("changeTerms") Set<String> changeTerms) {
			super(entries, totalCount, startIndex, maxResults);
			this.changeTerms = changeTerms;
		}

		public Set<String> getChangeTerms() {
			return changeTerms;
		}
	}

	/**
	 * Page of rank-only entries that leave out path and partition details.
	 */
	public static class CoveringExecutionsAtRankPage extends PaginationOptions.Paginated<AdditionallyCoveredUtils.TestExecutionAtRank> {
		public CoveringExecutionsAtRankPage(List<AdditionallyCoveredUtils.TestExecutionAtRank> entries, int totalCount, int startIndex, int maxResults) {
			super(entries, totalCount, startIndex, maxResults);
		}
	}
}
