/*
 * Runs per-user test minimization jobs for a project over REST, keeping each job in three stores
 * keyed by its id: the job record, its request options and its ranked test list. A caller creates
 * a job with setupJob, which returns the new id. It fills the list through the posting, query,
 * impacted-test or named-list methods, schedules the job with startJob, and reads results as
 * pages, a CSV download or per-test method sets. Test and coverage data are read at the commit
 * named by the job options. Job bookkeeping is read without a commit. stopAndDeleteMinimizationJob
 * removes all three stores for a job.
 */
package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestListDescriptor;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobRun;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.PaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.tests.TestQueryUtils;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.engine.persistence.store.StorageIterators;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API to create and manage a test minimization job.
 */
@Path("api/projects/{project}/minimized-tests")
public class AsyncTestMinimizationService extends TestReductionApiBase implements IAsyncTestMinimizationServiceApi {

	@Override
	public String setupJob(TestMinimizationRequestOptions testMinimizationRequestOptions) throws StorageException {
		// Both stores are opened before anything is written. The options are stored before the job
		// record, so a job that is visible in the jobs store already has options.
		TestMinimizationJobsIndex jobsIndex = openJobsIndex();
		TestMinimizationJobOptionsIndex jobOptionsIndex = openJobOptionsIndex();
		// The new job is owned by the calling user's name and stamped with the current clock time.
		// getJobs and updateJobOptions compare against this name later.
		TestMinimizationJobRun job = new TestMinimizationJobRun(getUser().getUsername(),
				DateTimeUtils.getClock().millis(), "");
		jobOptionsIndex.setJobOptions(job.getId(), testMinimizationRequestOptions);
		jobsIndex.setJob(job.getId(), job);
		return job.getId();
	}

	@Override
	public void updateJobOptions(String jobId, TestMinimizationRequestOptions testMinimizationRequestOptions) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		// Only the user who created the job may change its options. Any other caller gets a 403
		// before anything is written.
		if (!job.getUsername().equals(getUser().getUsername())) {
			throw new ForbiddenException("Insufficient permissions to update job. The job was created by another user.");
		}
		// Changing the options also refreshes the job's start timestamp to now.
		openJobsIndex().setJob(jobId, job.withStartTimestamp(DateTimeUtils.getClock().millis()));
		openJobOptionsIndex().setJobOptions(jobId, testMinimizationRequestOptions);
	}

	@Override
	public void startJob(String jobId) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		// The job is marked SCHEDULED with a fresh start time before the scheduler is called, so a
		// status query made right after this method already reports it as scheduled.
		openJobsIndex()
				.setJob(jobId, job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED).withStartTimestamp(DateTimeUtils.getClock().millis()));
		// The descriptor names TestMinimizationTrigger as the job class and carries the job id,
		// which ties the scheduled run back to this job's stored options and test list.
		JobDescriptor jobDescriptor = new JobDescriptor(serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(),
				TestMinimizationTrigger.class, null, job.getId(),
				"Scheduled through the AsyncTestMinimizationService by the user '" + getUser().getUsername() + "'.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), jobDescriptor);
	}

	@Override
	public int postJobTests(String jobId, List<String> testPaths) throws StorageException {
		// Tests are looked up in the test history and execution units as they stand at the job's
		// end commit, not at the latest state.
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		@NonNull CommitDescriptor resolvedCommit = resolve(jobOptions.getEndCommit());
		TestHistoryIndex testHistoryIndex = openTestHistoryIndex(resolvedCommit);
		ExecutionUnitIndex executionUnitIndex = openExecutionUnitIndex(resolvedCommit);

		// Only the number of newly added tests is returned, taken from the delta summary of the
		// append.
		return appendTests(jobId, toSelectedTests(executionUnitIndex, testHistoryIndex.getByIds(testPaths)))
				.addedTests();
	}

	private PrioritizedTestListIndex.TestListDeltaSummary appendTests(String jobId, List<SelectedTest> toAppend) throws StorageException {
		// Fetching the job first makes a deleted job fail with 404 before the append helper
		// receives its record.
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		return TestSelectionStorageUtils.appendTests(job, openJobsIndex(), openTestResultsIndex(), toAppend);
	}

	/**
	 * Converts the given test history entries to selected tests. Entries backed by an execution unit take their
	 * duration from that execution unit.
	 */
	private static List<SelectedTest> toSelectedTests(ExecutionUnitIndex executionUnitIndex, List<TestHistoryEntry> entries) throws StorageException {
		// Tests that have no execution unit are converted at once and come first in the result.
		// Execution-unit-backed tests are collected as lookup keys and appended after the batch
		// lookup, so the output order can differ from the input order.
		List<SelectedTest> result = new ArrayList<>();
		List<PartitionAndPath> testExecutionUnitPaths = new ArrayList<>();
		for (TestHistoryEntry entry : entries) {
			String executionUnit = entry.getExecutionUnitUniformPath();
			if (executionUnit == null) {
				result.addAll(testHistoryEntryToSelectedTest(entry));
			} else {
				// One lookup key is made per partition. An entry with three partitions yields
				// three selected tests, and an entry with an execution unit but no partitions
				// yields none.
				entry.getPartitions()
						.forEach(partition -> testExecutionUnitPaths.add(new PartitionAndPath(partition, entry.getExecutionUnitUniformPath())));
			}
		}
		// All execution units are fetched in a single batch call.
		List<ExecutionUnit> executionUnits = executionUnitIndex.getExecutionUnits(testExecutionUnitPaths);
		// Results are matched to keys by position, so index i of the result belongs to
		// testExecutionUnitPaths.get(i).
		for (int i = 0; i < testExecutionUnitPaths.size(); i++) {
			PartitionAndPath partitionAndPath = testExecutionUnitPaths.get(i);
			ExecutionUnit executionUnit = executionUnits.get(i);
			// A missing execution unit aborts the whole conversion with a StorageException instead
			// of skipping that test.
			if (executionUnit == null) {
				throw new StorageException(String.format("Execution unit with id '%s' not found!", partitionAndPath));
			}
			// The duration in seconds is converted to whole milliseconds by truncation, so 1.5
			// becomes 1500 and 0.0004 becomes 0. A missing duration becomes 0.
			result.add(SelectedTest.withoutRanking(partitionAndPath.toUniformPath(), partitionAndPath.getPartition(),
					Optional.ofNullable(executionUnit.getDurationSeconds()).map(duration -> (long) (duration * 1000)).orElse(0L)));
		}
		return result;
	}

	private static List<SelectedTest> testHistoryEntryToSelectedTest(TestHistoryEntry entry) {
		List<SelectedTest> result = new ArrayList<>();
		// A test with no partitions still yields one entry, with a null partition and zero
		// duration.
		if (entry.getPartitions().isEmpty()) {
			result.add(SelectedTest.withoutRanking(UniformPath.parse(entry.getUniformPath()), null, 0L));
		} else {
			for (@NonNull String partition : entry.getPartitions()) {
				// With partitions, each partition becomes its own entry, and its duration is
				// looked up in the entry's per-partition duration map.
				result.add(SelectedTest.withoutRanking(UniformPath.parse(entry.getUniformPath()), partition, entry.getDurations().get(partition)));
			}
		}
		return result;
	}

	@Override
	public int deleteJobTests(String jobId, Set<Integer> testRankings, IAsyncTestMinimizationServiceApi.EDeleteMode deleteMode) throws StorageException {
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		PrioritizedTestListIndex jobRankingResultIndex = openTestResultsIndex();

		// ALL with an empty ranking set means "delete everything". The stored list is cleared, and
		// the job's count, duration and list hash are reset to 0, 0 and "".
		if (deleteMode == EDeleteMode.ALL) {
			if (testRankings.isEmpty()) {
				jobRankingResultIndex.clearRankingResult(jobId);
				int oldTestCount = job.getTestCount();
				openJobsIndex().setJob(jobId, job.withTestCount(0).withTestDuration(0L).withTestListHash(""));
				// The count from before the reset is returned as the number of removed tests.
				return oldTestCount;
			} else {
				throw new IllegalArgumentException("This case is not yet supported.");
			}
		} else if (deleteMode == EDeleteMode.ONLY_GIVEN) {
			// Only the listed rankings are removed. The delta summary's totals, hash and duration
			// then overwrite the job record so that both stay in step.
			PrioritizedTestListIndex.TestListDeltaSummary delta = jobRankingResultIndex.deleteTestsWithRanking(jobId, testRankings);
			openJobsIndex().setJob(jobId, job
					.withTestCount(delta.totalTests())
					.withTestListHash(delta.testListHash())
					.withTestDuration(delta.totalDurationMs()));
			return delta.removedTests();
		} else {
			throw new IllegalArgumentException("Unsupported delete mode given as argument!");
		}

	}

	@Override
	public int putJobTestsFromQuery(String jobId, String query, boolean onlyWithCoverage)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// The query is evaluated at the job's end commit. onlyWithCoverage is passed straight
		// through to the query helper.
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		CommitDescriptor resolvedCommit = resolve(jobOptions.getEndCommit());
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		ExecutionUnitIndex executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);

		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(query, onlyWithCoverage, true,
				resolvedCommit, serviceInfo);
		List<SelectedTest> tests = toSelectedTests(executionUnitIndex, testHistoryEntries);
		return appendTests(jobId, tests).addedTests();
	}

	@Override
	public int putJobTestsFromImpacted(String jobId, TiaRequestOptions tiaRequestOptions, List<String> crossAnnotationProjectPatterns, boolean onlyTestGaps)
			throws StorageException, InterruptedException {
		// Checking up front avoids the costly assessment below for a job that no longer exists.
		checkJobStillPresent(jobId);
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions, serviceInfo.getInternalId(), getUser(), getIndexLayer());
		// The partition info in the TIA options, together with the cross-annotation project
		// patterns, decides which coverage the assessment uses.
		CoverageSourceParameterBase coverageParameters = tiaRequestOptions.getPartitionInfo()
				.toCoverageSourceQueryParameters(crossAnnotationProjectPatterns);

		// compute untested or changed methods
		TimeIntervalBasedServiceQueryOptions timeIntervalParameters = new TimeIntervalBasedServiceQueryOptions(
				tiaDataRetrieverOptions.getEndCommit().toUnresolvedCommitDescriptor(),
				tiaDataRetrieverOptions.getBaselineCommit().toUnresolvedCommitDescriptor());
		TgaRequestQueryOptions requestOptions = new TgaRequestQueryOptions(
				false,
				null,
				false,
				UniformPath.codeRoot(),
				null
		);
		// onlyTestGaps selects the assessment. With true it is TEST_GAP and only methods with test
		// gaps are kept. With false it is CHURN and all changed methods are kept, because the same
		// flag is passed to getChangedMethods.
		ETgaAssessmentType assessmentType = ETgaAssessmentType.TEST_GAP;
		if (!onlyTestGaps) {
			assessmentType = ETgaAssessmentType.CHURN;
		}
		TgaPathRequest request = TgaPathRequest.createRequest(
				coverageParameters,
				timeIntervalParameters,
				requestOptions,
				assessmentType,
				serviceInfo.getIndexLayer(),
				serviceInfo.getPrimaryPublicId()
		);
		List<MethodLocation> assessedMethods = request.fetchAndAssessData().getChangedMethods(onlyTestGaps).stream()
				.map(AssessedTgaData.AssessedMethodData::getLocation)
				.toList();

		// retrieve corresponding method ids
		HistoryAccessOption historyAccessOption = determineHistoryOption(tiaDataRetrieverOptions.getEndCommit()
				.toUnresolvedCommitDescriptor());
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		Set<MethodId> methodsToCover = methodIdIndex.getMethodIds(assessedMethods).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		// Every test that covers any of these methods is appended; the tests are not ranked here.
		List<PartitionAndPath> coveringTests = ImpactedTestUtils.getAllTestsCovering(tiaRequestOptions, serviceInfo,
				methodsToCover);
		return appendPartitionAndPaths(jobId, coveringTests).addedTests();
	}

	@Override
	public TestMinimizationJobRun getTestMinimizationJobStatus(String jobId) throws StorageException {
		// A missing job becomes a JAX-RS 404 rather than a null result, so callers can use the
		// returned record without checking.
		TestMinimizationJobRun result = openJobsIndex().getJobWithId(jobId);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
		return result;
	}

	@Override
	public TestMinimizationRequestOptions getJobOptions(String jobId) throws StorageException {
		// Options are the record that decides whether a job exists; checkJobStillPresent uses this
		// store as well.
		TestMinimizationRequestOptions result = openJobOptionsIndex().getJobOptionsFor(jobId);
		if (result == null) {
			throw new NotFoundException(String.format("The queried job options %s do no longer exist.", jobId));
		}
		return result;
	}

	@Override
	public List<TestMinimizationJobRun> getJobs() throws StorageException {
		// All jobs are loaded and then filtered in memory by owner, so other users' jobs are never
		// listed.
		return openJobsIndex().getAllJobs().extractSecondList().stream()
				// only jobs created by the current user
				.filter(job -> job.getUsername().equals(getUser().getUsername()))
				.collect(Collectors.toList());
	}

	@Override
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	public void stopAndDeleteMinimizationJob(String jobId) throws StorageException {
		// A job with no options gets a 404. Otherwise the job record, the options and the ranked
		// test list are removed, in that order.
		checkJobStillPresent(jobId);
		openJobsIndex().removeJob(jobId);
		openJobOptionsIndex().removeJobOptions(jobId);
		openTestResultsIndex().clearRankingResult(jobId);
	}

	@Override
	public RiskMethods getRisks(TimeIntervalBasedServiceQueryOptions timeOptions,
												CoverageSourceQueryParameters coverageParameters, boolean testGapsOnly) throws StorageException {
		TgaRequestQueryOptions tgaRequestParameters = new TgaRequestQueryOptions(false, null,
				false, UniformPath.codeRoot(), null);
		// Unlike putJobTestsFromImpacted, getChangedMethods is always called with true here, so
		// the flag only picks the assessment type.
		ETgaAssessmentType assessmentType = testGapsOnly ? ETgaAssessmentType.TEST_GAP : ETgaAssessmentType.CHURN;
		List<AssessedTgaData.AssessedMethodData> assessedMethods = TgaPathRequest
				.createRequest(coverageParameters, timeOptions, tgaRequestParameters, assessmentType,
						serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId())
				.fetchAndAssessData().getChangedMethods(true);
		// Each assessed method is sorted into the red or yellow set by its test gap state. Methods
		// in any other state are dropped.
		RiskMethods risks = new RiskMethods();
		for (AssessedTgaData.AssessedMethodData assessedMethod : assessedMethods) {
			risks.add(assessedMethod);
		}
		return risks;
	}

	@Override
	public int saveAsNamedTestList(String jobId, String testListName) throws StorageException {
		checkJobStillPresent(jobId);
		PrioritizedTestListIndex jobsIndex = openTestResultsIndex();
		// Only each test's partition and path are saved, in list order. A later load rebuilds the
		// remaining test data from the indices.
		List<PartitionAndPath> jobTests =
				jobsIndex.getTestList(jobId).stream().map(SelectedTest::toPartitionAndPath).toList();
		openTestListsIndex().storeTestList(new TestListDescriptor(testListName, jobTests));
		// The returned count includes duplicates if the job list has any.
		return jobTests.size();
	}

	@Override
	public int loadFromNamedTestList(String jobId, String testListName, boolean replaceTests) throws StorageException {
		checkJobStillPresent(jobId);

		PrioritizedTestListIndex testResultsIndex = openTestResultsIndex();
		// With replaceTests the job's list is emptied before the named list is looked up.
		if (replaceTests) {
			testResultsIndex.clearRankingResult(jobId);
		}

		TestListDescriptor toAppend = openTestListsIndex().getTestList(testListName);
		if (toAppend == null) {
			throw new NotFoundException("Test list with given name not found!");
		}
		// The loaded list goes through the same append path as impacted tests.
		return appendPartitionAndPaths(jobId, toAppend.getList()).addedTests();
	}

	/**
	 * Helper method to store data in the storage related to the given list of Tests
	 */
	private PrioritizedTestListIndex.TestListDeltaSummary appendPartitionAndPaths(String jobId, List<PartitionAndPath> toAppend) throws StorageException {
		// Both lookups throw a 404 if the job or its options are gone, before any index is
		// written.
		TestMinimizationJobRun job = getTestMinimizationJobStatus(jobId);
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		PrioritizedTestListIndex testResultsIndex = openTestResultsIndex();
		// Test executions and execution units are read at the job's end commit, so durations match
		// the commit being minimized.
		HistoryAccessOption historyOption = determineHistoryOption(jobOptions.getEndCommit());
		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
		ExecutionUnitIndex executionUnitIndex = openProjectIndex(ExecutionUnitIndex.class, historyOption);
		return TestSelectionStorageUtils.appendPartitionAndPaths(job, openJobsIndex(), testResultsIndex,
				testExecutionIndex, executionUnitIndex, toAppend);
	}

	@Override
	public List<SelectedTest> getSelectedTests(String jobId, PaginationOptions paginationOptions) throws StorageException {
		// The full iterator is built and only the requested window is extracted. Additional
		// coverage is therefore always counted from the top of the list, so a page's counts do not
		// depend on where the page starts.
		return StorageIterators.extractSubList(iterateSelectedTests(jobId), paginationOptions.getStartIndex(), paginationOptions.getMaxResults());
	}

	private StorageIterator<SelectedTest, StorageException> iterateSelectedTests(String jobId) throws StorageException {
		checkJobStillPresent(jobId);
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		PrioritizedTestListIndex jobsIndex = openTestResultsIndex();
		HistoryAccessOption historyAccessOption = determineHistoryOption(jobOptions.getEndCommit());
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MetricsToArchitectureMetricsMappingIndex mappingIndex =
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);

		// Each test is replaced by a copy carrying how many methods it newly covers, which is the
		// size of the set paired with it.
		return StorageIterators.mapSequentially(
				buildAdditionallyCoveredIterator(jobId, jobsIndex, testsToMethodsMapIndex, methodIdIndex, mappingIndex, containerIndex),
				pair -> SelectedTest.withAdditionallyCoveredMethods(pair.getFirst(), pair.getSecond().size()));
	}

	@Override
	public Response downloadTestSelectionCsv(String jobId, long timeBudgetMillis) throws StorageException {
		checkJobStillPresent(jobId);
		// Each CSV row holds the test name derived from its coverage path, the partition, the
		// duration with an "ms" suffix, and the count of additionally covered methods.
		return Response.ok(
				IteratorStreaming.createCsvStreamFromStorageIterator(new String[]{"Test Path", "Partition", "Duration", "Additionally Covered Methods"},
						test -> new String[]{TestUniformPathUtils.convertCoverageUnitPathToTestName(test.uniformPath().toString()), test.partition(),
								test.durationInMs() + "ms", Long.toString(test.additionallyCoveredMethods())},
						buildTimeLimitedTestsIterator(jobId, timeBudgetMillis))).build();
	}

	private @NonNull StorageIterator<SelectedTest, StorageException> buildTimeLimitedTestsIterator(String jobId, long timeBudgetMillis) throws StorageException {
		// The budget is the running remainder. With a 1000 ms budget and tests of 400, 500 and 300
		// ms, the lambda gives (keep, 600), then (keep, 100), then (drop, -200), because 100 − 300
		// < 0.
		return StorageIterators.filterOnReduce(iterateSelectedTests(jobId), timeBudgetMillis, (test, remainingMillis) -> {
			remainingMillis -= test.durationInMs();
			return new StorageIterators.ReductionFilterResult(remainingMillis >= 0, remainingMillis);
		}, remainingMillis -> remainingMillis <= 0);
	}

	@Override
	public Response getAdditionallyCoveredMethods(String jobId)
			throws StorageException {
		// A missing job surfaces here as a 404 from getJobOptions.
		TestMinimizationRequestOptions jobOptions =
				getJobOptions(jobId);
		PrioritizedTestListIndex jobsIndex = openTestResultsIndex();
		HistoryAccessOption historyAccessOption = determineHistoryOption(jobOptions.getEndCommit());
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex =
				openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);
		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MetricsToArchitectureMetricsMappingIndex mappingIndex =
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
		// Only the method-location sets are streamed as JSON, one per test in list order. The
		// tests themselves are left out.
		return Response.ok(IteratorStreaming.createJsonStreamFromStorageIterator(
				StorageIterators.mapSequentially(buildAdditionallyCoveredIterator(jobId, jobsIndex, testsToMethodsMapIndex, methodIdIndex, mappingIndex, containerIndex),
						Pair::getSecond))).build();
	}

	private @NonNull StorageIterator<Pair<SelectedTest, Set<MethodLocation>>, StorageException> buildAdditionallyCoveredIterator(String jobId,
																																															 PrioritizedTestListIndex jobsIndex,
																																															 CoverageUnitToMethodsMapIndex testsToMethodsMapIndex,
																																															 MethodIdIndex methodIdIndex,
																																															 MetricsToArchitectureMetricsMappingIndex mappingIndex,
																																															 ContainerIndex containerIndex)
			throws StorageException {
		TestMinimizationRequestOptions jobOptions = getJobOptions(jobId);
		// The checker limits counted methods to those under the job's covering path.
		Predicate<String> pathContainmentChecker = ArchitectureMetricsUtils.createContainmentChecker(
				jobOptions.getCoveringPath(), containerIndex, mappingIndex);
		// The full id-to-location map is loaded once, so that each test does not need its own
		// lookup.
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();

		// methods covered by tests earlier in the list
		Set<MethodId> alreadyCovered = new HashSet<>();
		return StorageIterators.mapSequentially(jobsIndex.listIterator(jobId), item -> {
			SelectedTest prioritizableTest = item;
			Set<MethodLocation> testCoversAdditionally = new HashSet<>();
			// Coverage is asked for one test at a time, so the single result list is read at index
			// 0.
			Set<MethodId> methodsCoveredBy = testsToMethodsMapIndex
					.getMethodsCoveredBy(Collections.singletonList(prioritizableTest.toPartitionAndPath())).get(0)
					.stream()
					.filter(methodId -> pathContainmentChecker.test(methodId.getUniformPath()))
					.collect(Collectors.toSet());
			for (MethodId method : methodsCoveredBy) {
				// add returns true only for a method not seen before. If test A covers {m1, m2}
				// and test B covers {m2, m3}, A adds 2 methods and B adds only m3.
				if (alreadyCovered.add(method)) {
					testCoversAdditionally.add(allMappings.getMethodLocation(method));
				}
			}

			return Pair.createPair(prioritizableTest, testCoversAdditionally);
		});
	}

	private PrioritizedTestListIndex openTestResultsIndex() throws StorageException {
		// Job bookkeeping indices are opened with a null history option, unlike the commit-bound
		// code and test indices.
		return openProjectIndex(PrioritizedTestListIndex.class, null);
	}

	private TestMinimizationJobOptionsIndex openJobOptionsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobOptionsIndex.class, null);
	}

	private TestMinimizationJobsIndex openJobsIndex() throws StorageException {
		return openProjectIndex(TestMinimizationJobsIndex.class, null);
	}

	private TestListIndex openTestListsIndex() throws StorageException {
		return openProjectIndex(TestListIndex.class, null);
	}

	private TestHistoryIndex openTestHistoryIndex(CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(TestHistoryIndex.class, historyAccessOption);
	}

	private ExecutionUnitIndex openExecutionUnitIndex(CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
	}

	private void checkJobStillPresent(String jobId) throws StorageException {
		// Existence is judged by the options record alone. A job whose options were removed counts
		// as gone even if its job record remains.
		if (openJobOptionsIndex().getJobOptionsFor(jobId) == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
	}

	/**
	 * Set of methods with only red or yellow risk.
	 */
	static final class RiskMethods {

		/**
		 * Locations of untested added methods.
		 */
		@JsonProperty("redMethods")
		private final Set<MethodLocation> redMethods = new HashSet<>();

		/**
		 * Locations of untested changed methods.
		 */
		@JsonProperty("yellowMethods")
		private final Set<MethodLocation> yellowMethods = new HashSet<>();

		public void add(AssessedTgaData.AssessedMethodData assessedMethod) {
			// Untested added methods are counted as red and untested changed methods as yellow.
			// Any other state leaves both sets unchanged, and duplicate locations are kept only
			// once.
			if (assessedMethod.getTestGapState() == ETestGapState.UNTESTED_ADDITION) {
				redMethods.add(assessedMethod.getLocation());
			} else if (assessedMethod.getTestGapState() == ETestGapState.UNTESTED_CHANGE) {
				yellowMethods.add(assessedMethod.getLocation());
			}
		}
	}
}
