/*
 * Runs one change-based test suggestion job and stores its result. Risk method locations are
 * extracted first. If there are any, the tests covering them are found by impact analysis between
 * the baseline and end commits and filtered by the job's test query. They are then ranked by the
 * test minimization service and annotated with how many further methods and risk methods each
 * covers. Separately, a BM25 term search finds test implementations related to the risks, unless a
 * feature toggle turns it off. Both lists are written to the selection index under the job id, and
 * the summary returns their counts and the total covering duration.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaPartitionsQueryParams;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.testimpact.TiaTestFilterQueryParams;
import com.melnevo.index.testimpact.suggestion.ChangeBasedJobResultSummary;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.RisksDefinition;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelection;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.ImpactedTestUtils;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.TestMinimizationResult;
import com.melnevo.service.testimpact.TestMinimizationService;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsResult;
import com.melnevo.service.testimpact.information_retrieval.RelatedTestsSearchEngine;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.test_suggestion.AdditionallyCoveredUtils;
import com.melnevo.service.testimpact.test_suggestion.RisksExtractor;
import com.melnevo.service.testimpact.test_suggestion.TestSelectionStorageUtils;
import com.melnevo.service.tests.TestQueryUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public final class ChangeBasedSuggestionJobProcessor
		implements ITestSuggestionJobProcessor<ChangeBasedSuggestionJobOptions, ChangeBasedJobResultSummary> {

	private final IStorageQueryContext context;
	private final JobProgressCallback callback;

	public ChangeBasedSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public ChangeBasedJobResultSummary process(TestSuggestionJobRun<?> job,
			ChangeBasedSuggestionJobOptions jobOptions) throws StorageException, InterruptedException {
		// Resolved once, so the index reads below all see one commit; the risks extractor and
		// minimization options still get the unresolved descriptor from the options.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolveExact(jobOptions.getEndCommit(),
				context.getProjectStorageSystem());

		RisksDefinition risksDefinition = jobOptions.getRisksDefinition();
		// Only reported in the summary; it does not gate selection, which runs even when no
		// partition has testwise coverage.
		boolean testwiseCoverageAvailable = hasTestwiseCoverageForPartitions(context, endCommit, risksDefinition);
		RisksExtractor risksExtractor = new RisksExtractor(context.getIndexLayer(), context.getInternalId(),
				context.getUser());
		PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> risks = risksExtractor.getRisks(
				risksDefinition,
				jobOptions.getEndCommit());

		// Set.copyOf drops duplicate locations. An empty set skips the whole coverage branch and
		// leaves rankedWithCoverage empty, so the related-test filter below sees no covering
		// tests.
		Set<MethodLocation> riskLocations = Set.copyOf(risks.getFirstList());

		List<SelectedTest> rankedWithCoverage = List.of();
		if (!riskLocations.isEmpty()) {
			Set<PartitionAndPath> testsCoveringRisks = getTestsCoveringRisks(
					risksDefinition,
					risks,
					endCommit,
					jobOptions.getTestQuery(),
					jobOptions.isOnlyWithCoverage(),
					context
			);

			TestMinimizationRequestOptions testMinimizationRequestOptions = new TestMinimizationRequestOptions(
					jobOptions.getEndCommit(),
					Set.of(),
					false,
					null,
					Long.MAX_VALUE,
					TestSelectionStorageUtils.NO_GROUP_CAPTURE_PATTERN,
					jobOptions.getRisksDefinition().getCoveringPath());
			// The tests are set afterwards, so minimization ranks exactly the covering tests that
			// passed the query filter.
			testMinimizationRequestOptions.setTests(testsCoveringRisks);
			TestMinimizationResult ranked = TestMinimizationService.minimizeTestSuite(
					testMinimizationRequestOptions,
					callback,
					context.getInternalId(),
					context.getUser(),
					context.getGlobalStorageSystem(),
					context.getProjectStorageSystem(),
					context.getIndexLayer()
			);
			List<SelectedTest> rankedTestExecutions = TestSelectionStorageUtils.toSelectedTests(ranked);
			rankedWithCoverage = computeAdditionallyCoveredMethods(context, jobOptions, endCommit, rankedTestExecutions, riskLocations);
		}

		RelatedTestsResult relatedTests;
		// With the toggle on, related tests are empty with a zero count, so the summary reports
		// zero for both related counts.
		if (EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			relatedTests = new RelatedTestsResult(List.of(), 0, Set.of());
		} else {
			RelatedTestsSearchEngine relatedTestsEngine = new RelatedTestsSearchEngine(context);
			CounterSet<Term> queryTerms = relatedTestsEngine.extractMethodsInContextsBagOfTerms(riskLocations, endCommit);
			// Query terms come from the contexts of the risk methods, and scoring uses BM25.
			relatedTests = relatedTestsEngine.queryTestsRelatedTo(
					endCommit,
					queryTerms,
					jobOptions.getTestQuery(),
					jobOptions.isOnlyWithCoverage(),
					null,
					EScoringOperator.BM25,
					7
			);
			TestLinksIndex testLinksIndex = context.openProjectIndex(TestLinksIndex.class,
					HistoryAccessOption.readCommit(endCommit));
			// Counts related implementations filtered against the paths of the ranked covering
			// tests. Set.copyOf drops duplicates before the size is taken. When there were no
			// risks, the second list is empty.
			Set<UniformPath> notCoveringRelatedImplementations =
					Set.copyOf(
							testLinksIndex.filterNotExecutedTestsOnly(
								relatedTests.matchingTestImplementations().stream()
									.map(TestScoringDetails::getTestImplementation)
									.toList(),
								rankedWithCoverage.stream()
								.map(SelectedTest::uniformPath).toList()
							)
					);
			// Rebuilt so that only the count changes; the matching implementations and the query
			// terms carry over.
			relatedTests = new RelatedTestsResult(
					relatedTests.matchingTestImplementations(),
					notCoveringRelatedImplementations.size(),
					relatedTests.queryTerms()
			);
		}

		ChangeBasedTestSelection selection = new ChangeBasedTestSelection(rankedWithCoverage, relatedTests.matchingTestImplementations(), relatedTests.queryTerms());
		ChangeBasedTestSelectionIndex changeBasedTestSelectionIndex = context.openProjectIndex(ChangeBasedTestSelectionIndex.class, null);

		changeBasedTestSelectionIndex.setTestSelection(
				job.getId(),
				selection
		);

		// Total of all covering test durations; for example, tests of 100, 200 and 300 ms give
		// 600.
		long maxDurationToRunCoveringInMs = selection.getCoveringTestExecutions().stream()
				.mapToLong(SelectedTest::durationInMs)
				.sum();

		return new ChangeBasedJobResultSummary(
				selection.getCoveringTestExecutions().size(),
				selection.getRelatedTestImplementations().size(),
				relatedTests.matchingTestsWithoutCovering(),
				maxDurationToRunCoveringInMs,
				testwiseCoverageAvailable
		);
	}

	private static List<SelectedTest> computeAdditionallyCoveredMethods(
			IStorageQueryContext context,
			ChangeBasedSuggestionJobOptions options,
			CommitDescriptor endCommit,
			List<SelectedTest> rankedTestExecutions,
			Set<MethodLocation> riskLocations) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);

		// The list stream is wrapped so that the pipeline may throw StorageException. Each result
		// becomes a SelectedTest that carries only the sizes of its additionally covered method
		// set and risk method set.
		return AdditionallyCoveredUtils
				.buildAdditionallyCoveredStream(
						historyAccessOption,
						IStreamWithException.wrap(rankedTestExecutions.stream()).withException(StorageException.class),
						options.getRisksDefinition().getCoveringPath(),
						context.getProjectStorageSystem(),
						riskLocations
				)
				.map(result -> SelectedTest.withCoverage(
						result.test(),
						result.additionallyCoveredMethods().size(),
						result.additionallyCoveredRiskMethods().size()))
				.collect(Collectors.toList());
	}

	private static Set<PartitionAndPath> getTestsCoveringRisks(
			RisksDefinition risksDefinition,
			PairList<MethodLocation, PairList<Long, Set<MelnevoIssueId>>> risks,
			CommitDescriptor endCommit,
			String testQuery,
			boolean onlyTestsWithStoredCoverage,
			IStorageQueryContext context) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(endCommit);
		MethodIdIndex methodIdIndex = context.openProjectIndex(MethodIdIndex.class, historyAccessOption);
		MethodIdMap allMappings = methodIdIndex.getMappingsForAllPaths();
		// Maps each risk location to its MethodId using all path mappings at the end commit;
		// collecting into a set merges locations that share an id.
		Set<MethodId> risksMethods = risks.getFirstList().stream().map(allMappings::getMethodId)
				.collect(Collectors.toSet());
		TiaPartitionsQueryParams partitionInfo = new TiaPartitionsQueryParams(Set.copyOf(risksDefinition.getPartitions()),
				risksDefinition.useAllPartitions());
		TiaTestFilterQueryParams filterOptions = new TiaTestFilterQueryParams(false, true, false);
		// Impact analysis spans the baseline to the end commit over the configured partitions.
		// Prioritization is NONE because ordering comes later from the minimization step.
		TiaRequestOptions tiaRequestOptions = new TiaRequestOptions(
				risksDefinition.getBaselineCommit(),
				endCommit.toUnresolvedCommitDescriptor(),
				partitionInfo,
				ETestPrioritizationStrategy.NONE,
				false,
				filterOptions,
				Long.MAX_VALUE,
				risksDefinition.getCoveringPath()
		);
		List<PartitionAndPath> coveringTests = ImpactedTestUtils.getAllTestsCovering(
				tiaRequestOptions,
				context,
				risksMethods
		);

		return filterTestsByQuery(
				endCommit,
				testQuery,
				onlyTestsWithStoredCoverage,
				coveringTests, context);
	}

	private static Set<PartitionAndPath> filterTestsByQuery(
			CommitDescriptor endCommit,
			String testQuery,
			boolean onlyTestsWithStoredCoverage,
			List<PartitionAndPath> testsToFilter,
			IStorageQueryContext context) throws StorageException {
		// Fast path: with no query and no stored-coverage restriction, every covering test is
		// kept, with duplicates removed.
		if (StringUtils.isEmpty(testQuery) && !onlyTestsWithStoredCoverage) {
			return Set.copyOf(testsToFilter);
		}

		List<TestHistoryEntry> testHistoryEntries = TestQueryUtils.getTestHistoryEntries(
				testQuery,
				onlyTestsWithStoredCoverage,
				true,
				endCommit,
				context);
		// Each history entry expands to one PartitionAndPath per partition. Example: entry T in p1
		// and p2 yields (p1,T) and (p2,T); intersecting with the covering list [(p1,T),(p3,U)]
		// keeps {(p1,T)}.
		Set<PartitionAndPath> queryMatchingTests = testHistoryEntries.stream()
				.flatMap(entry -> entry.getPartitions().stream().map(
						partition -> new PartitionAndPath(partition, entry.getUniformPath())))
				.collect(Collectors.toSet());
		return CollectionUtils.intersectionSet(testsToFilter, queryMatchingTests);
	}

	private static boolean hasTestwiseCoverageForPartitions(
			IStorageQueryContext context,
			CommitDescriptor endCommit,
			RisksDefinition risksDefinition) throws StorageException {
		CoverageUnitToMethodsMapIndex coverageIndex = context.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				HistoryAccessOption.readCommit(endCommit));
		List<String> availablePartitions = coverageIndex.getPartitions();
		// With all partitions requested, any partition that has testwise coverage is enough.
		// Otherwise at least one requested partition must be available: available [a,b] with
		// requested [c] gives false.
		if (risksDefinition.useAllPartitions()) {
			return !availablePartitions.isEmpty();
		}
		return !Collections.disjoint(availablePartitions, risksDefinition.getPartitions());
	}
}
