/*
 * Implements a REST service for change-independent test suggestion jobs: each job keeps an ordered
 * list of selected tests, and clients can add to it, page through it, delete from it and export
 * it. Tests can be added by id, by query, or from a named test list. Job options supply the end
 * commit, which fixes the history the test and execution unit indexes are read at, and the
 * covering path used for coverage. All reads of the selected tests pass through
 * buildAdditionallyCoveredStream, which pairs each test with the methods it additionally covers.
 * Paging, the JSON coverage stream and the CSV export are all built on that stream, while
 * deletions rewrite the job's result summary (test count, duration, list hash) in the jobs index.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.tests.TestQueryUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.core.stream.StandardGatherers;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Job lifecycle handling is inherited from the base class; the lifecycle overrides further down
 * only attach API documentation and the permission check to the inherited behaviour.
 */
@Path("api/projects/{project}/test-suggestions/change-independent")
public class ChangeIndependentTestSuggestionService
        extends AsyncTestSuggestionServiceBase<ChangeIndependentSuggestionJobOptions, ChangeIndependentJobResultSummary>
        implements IChangeIndependentTestSuggestionServiceApi {


    /**
     * Looks up the given ids in the test history at the job's resolved end commit, converts the
     * hits into selected tests and appends them to the job's list. The returned number is the
     * delta's added count, which may be smaller than the number of ids passed in; null entries
     * returned for ids are skipped by toSelectedTests.
     */
    @Override
    public int postJobTests(String jobId, List<String> testPaths) throws StorageException {
        var jobOptions = getJobOptions(jobId);
        var resolvedCommit = resolve(jobOptions.getEndCommit());
        var testHistoryIndex = openTestHistoryIndex(resolvedCommit);
        var executionUnitIndex = openExecutionUnitIndex(resolvedCommit);
        return appendTests(jobId, toSelectedTests(executionUnitIndex, testHistoryIndex.getByIds(testPaths)))
                .addedTests();
    }

    /**
     * Loads the job run first so that the helper receives the jobs index along with the test list
     * index and can update both together.
     */
    private PrioritizedTestListIndex.TestListDeltaSummary appendTests(
            String jobId, List<SelectedTest> toAppend
    ) throws StorageException {
        TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = getJobRun(jobId);
        return TestSelectionStorageUtils.appendTests(job, openJobsIndex(), openTestListIndex(), toAppend);
    }

    /**
     * Selects tests through a query evaluated at the job's resolved end commit and appends them;
     * nothing is cleared beforehand, so repeated calls add to the existing list rather than
     * replacing it.
     */
    @Override
    public int putJobTestsFromQuery(
            String jobId, String query,
            boolean onlyWithCoverage
    ) throws StorageException, QueryCompilationException, QueryParsingException {
        var jobOptions = getJobOptions(jobId);
        var resolvedCommit = resolve(jobOptions.getEndCommit());
        var historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
        var executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
        var testHistoryEntries = TestQueryUtils
                .getTestHistoryEntries(query, onlyWithCoverage, true, resolvedCommit, serviceInfo);
        var tests = toSelectedTests(executionUnitIndex, testHistoryEntries);
        return appendTests(jobId, tests).addedTests();
    }

    /**
     * Materializes the paged stream into a list, so the cost grows with the requested page plus
     * the skipped start offset.
     */
    @Override
    public List<SelectedTest> getSelectedTests(
            String jobId, PaginationOptions paginationOptions
    ) throws StorageException {
        return getSelectedTestsStream(jobId, paginationOptions).collect(Collectors.toList());

    }

    /**
     * Uses the same paged stream as getSelectedTests and converts each entry into a test execution
     * at its rank.
     */
    @Override
    public List<AdditionallyCoveredUtils.TestExecutionAtRank> getExecutionsAtRank(
            String jobId, PaginationOptions paginationOptions
    ) throws StorageException {
        return AdditionallyCoveredUtils.toTestExecutionAtRankStream(getSelectedTestsStream(jobId, paginationOptions))
                .collect(Collectors.toList());
    }

    /**
     * Pagination is applied after the full additionally-covered stream is built, so skipped tests
     * still pass through it. Example: start index 10 with max results 5 yields the entries at
     * positions 10 to 14, while max results -1 (or any negative value) returns everything from
     * position 10 on.
     */
    private IStreamWithException<SelectedTest, StorageException> getSelectedTestsStream(
            String jobId, PaginationOptions paginationOptions
    ) throws StorageException {
        IStreamWithException<SelectedTest, StorageException> stream =
                buildAdditionallyCoveredStream(jobId).map(Pair::getFirst).skip(paginationOptions.getStartIndex());
        if (paginationOptions.getMaxResults() > -1) {
            stream = stream.limit(paginationOptions.getMaxResults());
        }
        return stream;
    }

    /**
     * Supports two modes: ALL with an empty ranking set clears the whole list, and ONLY_GIVEN
     * removes only the listed rankings. ALL with a non-empty set and any other mode, including
     * null, end in IllegalArgumentException.
     */
    @Override
    public int deleteJobTests(
            String jobId, Set<Integer> testRankings, EDeleteMode deleteMode
    ) throws StorageException {
        TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = getJobRun(jobId);
        var jobRankingResultIndex = openTestListIndex();

        // A job that has no summary yet gets an empty one, so the updates below always have a
        // summary to derive from.
        var jobSummary = job.getResultSummary().orElseGet(ChangeIndependentJobResultSummary::empty);
        if (deleteMode == EDeleteMode.ALL) {
            if (testRankings.isEmpty()) {
                jobRankingResultIndex.clearRankingResult(jobId);
                // The count returned is read from the stored summary before it is reset, not from
                // the index, so it reports what the job recorded.
                int oldTestCount = jobSummary.testCount();

                // After a full clear the summary is zeroed by hand: count 0, duration 0 and an
                // empty list hash.
                jobSummary = jobSummary.withTestCount(0).withTestDuration(0)
                        .withTestListHash("");
                openJobsIndex().setJob(jobId, job.withResultSummary(jobSummary));

                return oldTestCount;
            } else {
                throw new IllegalArgumentException("This case is not yet supported.");
            }
        } else if (deleteMode == EDeleteMode.ONLY_GIVEN) {
            // For partial deletes the index computes the remaining totals, and those totals,
            // rather than a subtraction, become the new summary values.
            var delta = jobRankingResultIndex.deleteTestsWithRanking(jobId, testRankings);
            openJobsIndex().setJob(jobId, job.withResultSummary(jobSummary.withTestCount(delta.totalTests())
                    .withTestListHash(delta.testListHash()).withTestDuration(delta.totalDurationMs())));

            return delta.removedTests();
        }
        throw new IllegalArgumentException("Unsupported delete mode given as argument!");
    }

    /**
     * Streams the JSON lazily. Each element carries the suite duration up to and including that
     * test and the set of methods it additionally covers.
     */
    @Override
    public Response getAdditionallyCoveredMethods(String jobId) throws StorageException {
        // The job check runs before the lazy stream is built, so a missing job is reported before
        // any response body is produced.
        checkJobStillPresent(jobId);
        IStreamWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> additionallyCoveredMethods =
                buildAdditionallyCoveredStream(jobId);
        return Response
                .ok(IteratorStreaming.createJsonStreamFromStorageIterator(additionallyCoveredMethods.map(selectedTest -> new IAsyncTestSuggestionServiceApi.CoverageAfterTestExecutionInfo(
                        selectedTest.getFirst().suiteDurationInMsUntilAfter(), selectedTest.getSecond()))
                        .toIterator()))
                .build();
    }

    /**
     * Copies the job's current list into the named test list store as partition and path pairs
     * only, so rankings and durations are not part of the saved list; returns the number of
     * entries stored.
     */
    @Override
    public int saveAsNamedTestList(String jobId, String testListName) throws StorageException {
        checkJobStillPresent(jobId);
        // Despite its name, this variable holds the per-job test list index, not the jobs index.
        var jobsIndex = openTestListIndex();
        List<PartitionAndPath> jobTests =
                jobsIndex.getTestList(jobId).stream().map(SelectedTest::toPartitionAndPath).toList();
        openTestListsIndex().storeTestList(new TestListDescriptor(testListName, jobTests));
        return jobTests.size();
    }

    /**
     * With replaceTests set, the job's list is cleared before the named list is looked up, so an
     * unknown name still leaves the job with an empty list before NotFoundException is raised.
     */
    @Override
    public int loadFromNamedTestList(String jobId, String testListName, boolean replaceTests) throws StorageException {
        checkJobStillPresent(jobId);
        var testResultsIndex = openTestListIndex();
        if (replaceTests) {
            testResultsIndex.clearRankingResult(jobId);
        }
        TestListDescriptor toAppend = openTestListsIndex().getTestList(testListName);
        if (toAppend == null) {
            throw new NotFoundException("Test list with given name not found!");
        }
        return appendPartitionAndPaths(jobId, toAppend.getList()).addedTests();
    }

    /**
     * Opens the test execution and execution unit indexes at the history derived from the job's
     * end commit, so the partition and path pairs are resolved against the same commit the job
     * targets.
     */
    private PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(
            String jobId, List<PartitionAndPath> toAppend
    ) throws StorageException {
        TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = getJobRun(jobId);
        ITestSuggestionJobOptions jobOptions = getJobOptions(jobId);
        var testResultsIndex = openTestListIndex();
        HistoryAccessOption historyOption = determineHistoryOption(jobOptions.getEndCommit());
        TestExecutionIndex testExecutionIndex =
                openProjectIndex(TestExecutionIndex.class, historyOption);
        ExecutionUnitIndex executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyOption);
        return TestSelectionStorageUtils
                .appendPartitionAndPaths(job, openJobsIndex(), testResultsIndex, testExecutionIndex, executionUnitIndex,
                        toAppend);
    }

    /**
     * Reads the job's stored list in order and has AdditionallyCoveredUtils attach coverage
     * relative to the job's covering path; each result record is repacked into a Pair of test and
     * covered methods for the callers in this class.
     */
    private @NonNull IStreamWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildAdditionallyCoveredStream(
            String jobId
    ) throws StorageException {
        ChangeIndependentSuggestionJobOptions jobOptions = getJobOptions(jobId);
        var jobsIndex = openTestListIndex();
        HistoryAccessOption historyAccessOptions = determineHistoryOption(jobOptions.getEndCommit());
        return AdditionallyCoveredUtils.buildAdditionallyCoveredStream(historyAccessOptions,
                jobsIndex.getTestListStream(jobId), jobOptions.getCoveringPath(),
                serviceInfo.getProjectStorageSystem(), Set.of()).map(testWithAdditionalCoverage -> Pair
                .createPair(testWithAdditionalCoverage.test(), testWithAdditionalCoverage.additionallyCoveredMethods()));
    }

    /**
     * Writes one CSV row per test that fits into the time budget. Example row: a test of 250 ms
     * covering 3 extra methods becomes its converted test name, its partition, "250ms" and "3".
     */
    @Override
    public Response downloadTestSelectionCsv(String jobId, long timeBudgetMillis)
            throws StorageException {
        checkJobStillPresent(jobId);
        var iteratorStreaming = IteratorStreaming.createCsvStreamFromIterator(
                new String[]{"Test Path", "Partition", "Duration", "Additionally Covered Methods"},
                testWithCoverage -> {
                    var test = testWithCoverage.getFirst();
                    return new String[]{TestUniformPathUtils
                            .convertCoverageUnitPathToTestName(test.uniformPath().toString()), test.partition(),
                            test.durationInMs() + "ms", Long.toString(testWithCoverage.getSecond().size())};
                }, buildTimeLimitedTestsIterator(jobId, timeBudgetMillis));
        return ResponseUtils.getFileDownloadResponse(iteratorStreaming, MoreMediaTypes.TEXT_CSV_TYPE,
                "selected-tests.csv");
    }

    /**
     * The budget is threaded through the reduction as remaining milliseconds; a test is kept while
     * subtracting its duration leaves a non-negative remainder. Example: budget 1000 with
     * durations 400, 500 and 300 gives 600 and 100, so the first two are kept, while the third
     * drops to -200 and is filtered out. The second lambda checks whether the remaining budget is
     * used up.
     */
    private @NonNull IIteratorWithException<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildTimeLimitedTestsIterator(
            String jobId, long timeBudgetMillis
    ) throws StorageException {
        return buildAdditionallyCoveredStream(jobId)
                .gather(StandardGatherers.filterOnReduce(timeBudgetMillis, (testWithCoverage, remainingMillis) -> {
                    var test = testWithCoverage.getFirst();
                    remainingMillis -= test.durationInMs();
                    return new IStreamWithException.ReductionFilterResult(remainingMillis >= 0, remainingMillis);
                }, (Long remainingMillis) -> remainingMillis <= 0L)).toIterator();
    }

    /**
     * Helper function for converting a list of {@link TestHistoryEntry}s into a
     * list of {@link SelectedTest}s. Null entries are skipped. An entry without an
     * execution unit yields one item per partition, or a single item in the
     * "null" partition if it has no partition. An entry with an execution unit
     * yields one item per partition, using the path and duration of the
     * execution unit.
     */
    private static List<SelectedTest> toSelectedTests(
            ExecutionUnitIndex executionUnitIndex, List<@Nullable TestHistoryEntry> entries) throws StorageException {
        var result = new ArrayList<SelectedTest>();
        // Execution-unit entries are gathered first so that all of them can be resolved in a
        // single batched index lookup after the loop.
        List<PartitionAndPath> testExecutionUnitPaths = new ArrayList<>();
        for (TestHistoryEntry entry : entries) {
            if (entry == null) {
                continue;
            }

            String executionUnit = entry.getExecutionUnitUniformPath();
            if (executionUnit == null) {
                // If we have no execution unit, but partition and durations, we
                // can just directly fetch them from the index.
                // Also, if we have nothing, we expect the test to be run in the
                // "null" partition.
                result.addAll(testHistoryEntryToSelectedTest(entry));
                continue;
            }
            // One lookup key is added per partition, so an entry with an execution unit but no
            // partitions contributes no selected tests at all.
            entry.getPartitions().forEach(partition -> testExecutionUnitPaths
                    .add(new PartitionAndPath(partition, entry.getExecutionUnitUniformPath())));
        }
        // The returned list lines up by position with testExecutionUnitPaths, which is why the
        // loop below walks both lists with the same index.
        List<ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnits(testExecutionUnitPaths);
        for (int i = 0; i < testExecutionUnitPaths.size(); i++) {
            PartitionAndPath partitionAndPath = testExecutionUnitPaths.get(i);
            ExecutionUnit executionUnit = executionUnits.get(i);
            // A single unresolved execution unit fails the whole conversion, so no tests from this
            // call are appended.
            if (executionUnit == null) {
                throw new StorageException(
                        String.format("Execution unit with id '%s' not found!", partitionAndPath));
            }
            // Durations are stored in seconds and converted to whole milliseconds by truncation,
            // for example 1.2345 s becomes 1234 ms, and a missing duration becomes 0.
            result.add(SelectedTest
                    .withoutRanking(partitionAndPath.toUniformPath(), partitionAndPath.getPartition(),
                            Optional.ofNullable(executionUnit.getDurationSeconds()).map(duration -> (long) (duration * 1000d))
                                    .orElse(0L)));
        }
        return result;
    }

    /**
     * Builds one selected test per known partition, each with the duration recorded for that
     * partition, for example partitions a and b give two entries with the same path.
     */
    private static List<SelectedTest> testHistoryEntryToSelectedTest(TestHistoryEntry entry) {
        var result = new ArrayList<SelectedTest>();
        if (entry.getPartitions().isEmpty()) {
            // no partition known, so use the "null" partition without duration
            result.add(SelectedTest.withoutRanking(UniformPath.parse(entry.getUniformPath()), null, 0L));
        } else {
            for (String partition : entry.getPartitions()) {
                result.add(SelectedTest
                        .withoutRanking(UniformPath.parse(entry.getUniformPath()), partition, entry.getDurations().get(partition)));
            }
        }
        return result;
    }

    /**
     * Opens the project-wide store of named test lists, which is separate from the per-job list
     * returned by openTestListIndex.
     */
    private TestListIndex openTestListsIndex() throws StorageException {
        return openProjectIndex(TestListIndex.class, null);
    }

    /**
     * Gives the base class the concrete summary type used when it reads and writes job runs for
     * this service.
     */
    @Override
    protected Class<ChangeIndependentJobResultSummary> getJobSummaryClass() {
        return ChangeIndependentJobResultSummary.class;
    }

    /**
     * Gives the base class the concrete options type used when it reads and writes job options for
     * this service.
     */
    @Override
    protected Class<ChangeIndependentSuggestionJobOptions> getJobOptionsClass() {
        return ChangeIndependentSuggestionJobOptions.class;
    }

    /**
     * Delegates unchanged to the base class; the override exists to add the API operation
     * description and the permission requirement.
     */
    @Override
    @Operation(
            operationId = "startChangeIndependentTestSuggestionJob",
            summary = "Starts the given test suggestion job.",
            tags = "Test Intelligence",
            responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found.")
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public void startJob(
            String jobId
    ) throws StorageException {
        super.startJob(jobId);
    }

    /**
     * Delegates unchanged to the base class, which stops the job and removes it together with its
     * results.
     */
    @Override
    @Operation(
            operationId = "stopAndDeleteChangeIndependentTestSuggestionJob",
            summary = "Stops and deletes the given test suggestion job and its results.",
            tags = "Test Intelligence",
            responses = {
                    @ApiResponse(responseCode = "404", description = "The requested job has not been found."),
                    @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
            }
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public void stopAndDeleteJob(
            String jobId
    ) throws StorageException {
        super.stopAndDeleteJob(jobId);
    }

    /**
     * Delegates unchanged to the base class; other methods here also call it internally to load
     * the job run before changing it.
     */
    @Override
    @Operation(
            operationId = "getChangeIndependentTestSuggestionJobRun",
            summary = "Returns the current computation status of a test suggestion job.",
            tags = "Test Intelligence",
            responses = {
                    @ApiResponse(responseCode = "404", description = "The requested job has not been found."),
                    @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
            }
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public TestSuggestionJobRun<ChangeIndependentJobResultSummary> getJobRun(
            String jobId
    ) throws StorageException {
        return super.getJobRun(jobId);
    }

    /**
     * Delegates unchanged to the base class; most methods here call it to obtain the end commit
     * and the covering path.
     */
    @Override
    @Operation(
            operationId = "getChangeIndependentTestSuggestionJobOptions",
            summary = "Returns the arguments of the test suggestion job.",
            tags = "Test Intelligence",
            responses = @ApiResponse(responseCode = "404", description = "The requested job has not been found.")
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public ChangeIndependentSuggestionJobOptions getJobOptions(
            String jobId
    ) throws StorageException {
        return super.getJobOptions(jobId);
    }

    /**
     * Delegates unchanged to the base class, which stores the options and starts the job right
     * away when startImmediately is set.
     */
    @Override
    @Operation(
            operationId = "setupChangeIndependentTestSuggestionJob",
            summary = "Request preparing the configuration for of a test suggestion job; optionally, already start it.",
            tags = "Test Intelligence",
            responses = {
                    @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
                    @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
            }
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public String setupJob(
            ChangeIndependentSuggestionJobOptions jobOptions,
            boolean startImmediately
    ) throws StorageException {
        return super.setupJob(jobOptions, startImmediately);
    }

    /**
     * Only the user who created the job may change it, which is checked by comparing usernames.
     * The job's start timestamp is reset to the current clock time first, and then the stored
     * options are replaced wholesale by the given ones.
     */
    @PUT
    @Path("jobs/{jobId}")
    @Operation(
            operationId = "updateChangeIndependentTestSuggestionJobOptions",
            summary = "Updates the test suggestion options for the given job.",
            tags = "Test Intelligence",
            responses = {
                    @ApiResponse(responseCode = "412", description = "The given commit has not been processed yet."),
                    @ApiResponse(responseCode = "400", description = "One of the given options is invalid.")
            }
    )
    @RequiresProjectPermission(EProjectPermission.RETRIEVE_TEST_SUGGESTIONS)
    public void updateJobOptions(
            @PathParam("jobId") String jobId,
            @BeanParam ChangeIndependentSuggestionJobOptions jobOptions
    ) throws StorageException {
        TestSuggestionJobRun<ChangeIndependentJobResultSummary> job = getJobRun(jobId);
        if (!job.getUsername().equals(getUser().getUsername())) {
            throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user.");
        }
        openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
        openJobOptionsIndex().setJobOptions(jobId, jobOptions);
    }

}
