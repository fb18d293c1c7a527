/*
 * Ranks a query's tests by embeddings of their source code and stores the ranking as the job's
 * test list. process resolves the end commit and loads the matching test history there, then maps
 * each entry through its test links to an implementation. It collects each implementation's source
 * region and longest recorded duration and reads those sources in parallel batches. Unless the
 * random baseline is chosen, it embeds the sources through a caching embedder, then passes them to
 * the selected ranker and writes the ranked paths with running durations. Progress is reported
 * once after each of these five phases, matching the step count set at the start.
 */
package com.melnevo.service.testimpact.test_suggestion.job_processing;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.EmbeddingModelParameters;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.IAiModelSession;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.ai.embedding_cache.EmbeddingCacheIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.SelectedTest;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringJobResultSummary;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.embedding_clustering.EEmbeddingTestSelectionAlgorithm;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.service.ai.embedding_cache.SplittingEmbedderWithCaching;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.GreedyDiverseTestRanker;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.HierarchicalClusterTestSelector;
import com.melnevo.service.testimpact.test_suggestion.embedding_clustering.RandomBaselineTestRanker;
import com.melnevo.service.tests.TestQueryUtils;

import dev.langchain4j.model.embedding.EmbeddingModel;

import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SequencedMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Builds embedding inputs, optionally computes embeddings, runs a concrete selector, and persists the result.
 */
public final class EmbeddingClusteringSuggestionJobProcessor
		implements ITestSuggestionJobProcessor<EmbeddingClusteringSuggestionJobOptions, EmbeddingClusteringJobResultSummary> {

	/**
	 * Lower bound for the automatic hierarchical cluster count, so auto mode asks for a single
	 * cluster only when there is at most one test.
	 */
	private static final int MIN_AUTO_HAC_CLUSTER_COUNT = 2;
	/**
	 * In auto mode one cluster is planned per this many embedded tests, e.g. 35 tests give 35 / 10
	 * = 3 clusters.
	 */
	private static final int AUTO_HAC_CLUSTER_COUNT_TEST_COUNT_DIVISOR = 10;

	private final IStorageQueryContext context;
	private final JobProgressCallback callback;
	/**
	 * Runs the batched source reads in readSourcesInParallelBatches.
	 */
	private final IParallelTaskExecutor parallelTaskExecutor;

	public EmbeddingClusteringSuggestionJobProcessor(IStorageQueryContext context, JobProgressCallback callback,
			IParallelTaskExecutor parallelTaskExecutor) {
		this.context = context;
		this.callback = callback;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	@Override
	public EmbeddingClusteringJobResultSummary process(TestSuggestionJobRun<?> job,
			EmbeddingClusteringSuggestionJobOptions jobOptions) throws StorageException, AiModelResolutionException, InterruptedException {
		CommitResolvingStorageSystem projectStorage = context.getProjectStorageSystem();
		callback.setProcessMaxSteps(5);

		long startTime = System.currentTimeMillis();
		// The commit is resolved to an exact descriptor so that the history and every index opened
		// below are read at one fixed commit.
		CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.resolveExact(jobOptions.getEndCommit(),
				context.getProjectStorageSystem());
		HistoryAccessOption historyOption = HistoryAccessOption.readCommit(endCommit);
		List<TestHistoryEntry> historyEntries = TestQueryUtils.getTestHistoryEntries(jobOptions.getTestQuery(),
				jobOptions.isOnlyWithCoverage(), true, endCommit, context);
		callback.reportProgress();

		EmbeddingInputs inputs = collectEmbeddingInputs(projectStorage, historyOption, historyEntries,
				jobOptions.resolvePartitionFilter());
		callback.reportProgress();

		EmbeddingResult embeddingResult = computeEmbeddingsIfNeeded(jobOptions, inputs);
		Map<UniformPath, float[]> embeddingsByPath = embeddingResult.embeddingsByPath();
		EmbeddingStatistics statistics = embeddingResult.statistics();
		callback.reportProgress();

		List<UniformPath> ranked = runRanker(jobOptions, embeddingsByPath, inputs);
		callback.reportProgress();

		// maxExecutionTimes also holds durations for implementations dropped later for missing
		// source or embedding; persistRanking only looks up the ranked paths.
		persistRanking(job.getId(), ranked, inputs.maxExecutionTimes());
		callback.reportProgress();

		// Clamped at zero so a wall clock moving backwards cannot yield a negative runtime.
		long runtime = Math.max(0, System.currentTimeMillis() - startTime);
		return new EmbeddingClusteringJobResultSummary(
				ranked.size(),
				statistics.embeddingModelName(),
				jobOptions.getAlgorithm(),
				jobOptions.getDistanceMetric(),
				statistics.cacheHits(),
				statistics.cacheMisses(),
				statistics.failedEmbeddings(),
				runtime);
	}

	private EmbeddingInputs collectEmbeddingInputs(CommitResolvingStorageSystem projectStorage,
			HistoryAccessOption historyOption, List<TestHistoryEntry> historyEntries,
			@Nullable Set<String> partitionFilter) throws StorageException, InterruptedException {
		TestImplementationIndex implementationIndex = projectStorage.openProjectIndex(TestImplementationIndex.class,
				historyOption);
		BasicTokenElementIndex tokenElementIndex = projectStorage.openProjectIndex(BasicTokenElementIndex.class,
				historyOption);
		TestLinksIndex testLinksIndex = projectStorage.openProjectIndex(TestLinksIndex.class, historyOption);
		// Insertion order is kept so that texts, embeddings and the random baseline's candidates
		// follow the order in which implementations first appear in the history.
		SequencedMap<UniformPath, TextRegionLocation> locationsByPath = new LinkedHashMap<>();
		Map<UniformPath, Long> executionTimesByPath = new HashMap<>();
		for (TestHistoryEntry historyEntry : historyEntries) {
			UniformPath implementationPath = resolveImplementationPath(testLinksIndex, historyEntry);
			// Durations are merged before the duplicate check, so several history entries linked
			// to one implementation all feed its maximum.
			updateMaxExecutionTime(executionTimesByPath, implementationPath, historyEntry, partitionFilter);
			// Entries without a linked implementation are skipped; an implementation seen before
			// keeps its first location.
			if (implementationPath == null || locationsByPath.containsKey(implementationPath)) {
				continue;
			}
			TestImplementation implementation = implementationIndex.getTestImplementation(implementationPath);
			// Implementations not found in the index get no location and therefore no source or
			// embedding.
			if (implementation != null) {
				locationsByPath.put(implementationPath, implementation.getLocationWithComment());
			}
		}
		Map<UniformPath, String> textsByPath = readSourcesInParallelBatches(tokenElementIndex, locationsByPath);
		return new EmbeddingInputs(textsByPath, executionTimesByPath);
	}

	private Map<UniformPath, String> readSourcesInParallelBatches(BasicTokenElementIndex tokenElementIndex,
			SequencedMap<UniformPath, TextRegionLocation> locationsByPath) throws StorageException, InterruptedException {
		// Batches write to this map concurrently, so a concurrent map is needed; it also rejects
		// null values, which the null check below avoids.
		Map<UniformPath, String> sourcesByPath = new ConcurrentHashMap<>();
		List<UniformPath> implementationPaths = new ArrayList<>(locationsByPath.keySet());
		try {
			parallelTaskExecutor.processInParallelBatches(
					implementationPaths,
					batch -> {
						// Each batch fetches the token elements of all its source files in one
						// index call instead of one call per test.
						List<String> sourceFilePaths = CollectionUtils.map(batch,
								implementationPath -> locationsByPath.get(implementationPath).getUniformPath());
						Map<String, BasicTokenElementInfo> elementsByFilePath = tokenElementIndex
								.getTokenElementsByPath(sourceFilePaths);
						for (UniformPath implementationPath : batch) {
							TextRegionLocation location = locationsByPath.get(implementationPath);
							String source = extractSource(elementsByFilePath.get(location.getUniformPath()), location);
							if (source != null) {
								sourcesByPath.put(implementationPath, source);
							}
						}
					});
		} catch (ExecutionException e) {
			// Failures inside a batch surface as ExecutionException and are rethrown as
			// StorageException.
			throw new StorageException("Failed to read test source code for embedding.", e);
		}

		// Rebuilt in the original path order because the concurrent map has no defined order;
		// paths without extracted source are dropped.
		Map<UniformPath, String> textsByPath = new LinkedHashMap<>();
		for (UniformPath implementationPath : implementationPaths) {
			String source = sourcesByPath.get(implementationPath);
			if (source != null) {
				textsByPath.put(implementationPath, source);
			}
		}
		return textsByPath;
	}

	private static @Nullable UniformPath resolveImplementationPath(TestLinksIndex testLinksIndex,
			TestHistoryEntry historyEntry) throws StorageException {
		TestLinks links = testLinksIndex.getTestLinks(historyEntry.getUniformPath());
		if (links == null) {
			return null;
		}
		String implementationPath = links.getTestImplementation();
		return implementationPath == null ? null : UniformPath.parse(implementationPath);
	}

	private static void updateMaxExecutionTime(Map<UniformPath, Long> executionTimesByPath,
			@Nullable UniformPath path, TestHistoryEntry historyEntry, @Nullable Set<String> partitionFilter) {
		if (path == null) {
			return;
		}
		// Durations are keyed by partition, and a null filter admits every partition. For example,
		// durations {a=120, b=300} with filter {a} give 120, and a later entry with a=200 for the
		// same path raises it to 200.
		for (Map.Entry<String, Long> entry : historyEntry.getDurations().entrySet()) {
			if (partitionFilter != null && !partitionFilter.contains(entry.getKey())) {
				continue;
			}
			Long duration = entry.getValue();
			if (duration != null) {
				// Null durations are ignored rather than counted as zero.
				executionTimesByPath.merge(path, duration, Math::max);
			}
		}
	}

	private static @Nullable String extractSource(@Nullable BasicTokenElementInfo elementInfo,
			TextRegionLocation location) {
		if (elementInfo == null) {
			return null;
		}
		String text = elementInfo.getText();
		if (text == null) {
			return null;
		}
		int fromInclusive = Math.max(0, location.getRawStartOffset());
		// The raw end offset is treated as inclusive, hence the +1, and both ends are clamped to
		// the text: start 10 and end 19 on a 15-character text yield characters 10 to 14.
		int toExclusive = Math.min(text.length(), location.getRawEndOffset() + 1);
		// An empty or inverted region yields no source, so the test drops out of the embedding
		// inputs.
		if (fromInclusive >= toExclusive) {
			return null;
		}
		return text.substring(fromInclusive, toExclusive);
	}

	private record EmbeddingInputs(Map<UniformPath, String> textsByPath, Map<UniformPath, Long> maxExecutionTimes) {
	}

	private record EmbeddingStatistics(String embeddingModelName, int cacheHits, int cacheMisses,
									   int failedEmbeddings) {
		/**
		 * Used when no embeddings are computed, so the summary carries no model name and zero
		 * cache counts.
		 */
		static EmbeddingStatistics none() {
			return new EmbeddingStatistics("", 0, 0, 0);
		}
	}

	private record EmbeddingResult(Map<UniformPath, float[]> embeddingsByPath, EmbeddingStatistics statistics) {
	}

	private EmbeddingResult computeEmbeddingsIfNeeded(EmbeddingClusteringSuggestionJobOptions jobOptions,
			EmbeddingInputs inputs) throws StorageException, AiModelResolutionException {
		// RANDOM_BASELINE does not consume embeddings.
		if (jobOptions.getAlgorithm() == EEmbeddingTestSelectionAlgorithm.RANDOM_BASELINE) {
			return new EmbeddingResult(Map.of(), EmbeddingStatistics.none());
		}
		return computeEmbeddings(inputs);
	}

	private EmbeddingResult computeEmbeddings(EmbeddingInputs inputs) throws StorageException, AiModelResolutionException {
		// With no source text the embedding model is never resolved, so a missing model
		// configuration raises no error in that case.
		if (inputs.textsByPath().isEmpty()) {
			return new EmbeddingResult(Map.of(), EmbeddingStatistics.none());
		}
		EmbeddingModel embeddingModel = resolveEmbeddingModel();
		EmbeddingCacheIndex cacheIndex = (EmbeddingCacheIndex) context.getIndexLayer()
				.openGlobalIndex(EmbeddingCacheIndex.class);
		SplittingEmbedderWithCaching embedder = new SplittingEmbedderWithCaching(cacheIndex);

		// Paths and texts are kept as parallel lists so the texts sent to the embedder follow the
		// insertion order.
		List<UniformPath> orderedPaths = new ArrayList<>(inputs.textsByPath().keySet());
		List<String> orderedTexts = new ArrayList<>(orderedPaths.size());
		for (UniformPath path : orderedPaths) {
			orderedTexts.add(inputs.textsByPath().get(path));
		}
		SplittingEmbedderWithCaching.EmbeddingComputationResult embedded = embedder.computeEmbeddings(embeddingModel,
				orderedTexts);
		Map<UniformPath, float[]> embeddingsByPath = new LinkedHashMap<>(orderedPaths.size());
		for (UniformPath path : orderedPaths) {
			// Embeddings come back keyed by text, so tests with identical source share one vector.
			// A text with no vector, for example after a failed embedding, leaves its path out of
			// the ranking input.
			float[] embedding = embedded.embeddingsByText().get(inputs.textsByPath().get(path));
			if (embedding != null) {
				embeddingsByPath.put(path, embedding);
			}
		}
		EmbeddingStatistics statistics = new EmbeddingStatistics(embeddingModel.modelName(), embedded.cacheHits(),
				embedded.cacheMisses(), embedded.failedEmbeddings());
		return new EmbeddingResult(embeddingsByPath, statistics);
	}

	private EmbeddingModel resolveEmbeddingModel() throws AiModelResolutionException {
		IAiModelProvider aiModelProvider = lookupAiModelProvider();
		Optional<EmbeddingModel> embeddingModel;
		try {
			EmbeddingModelParameters parameters = EmbeddingModelParameters
					.builder(EAiTask.TEST_CLUSTERING)
					.setProject(context.getPrimaryPublicId())
					.build();
			// The model is requested for the test clustering task and scoped to the project's
			// public id; an absent model gives an empty Optional, handled below.
			embeddingModel = aiModelProvider.getEmbeddingModel(parameters).map(IAiModelSession::getModel);
		} catch (OidcStepUpAuthenticationRequiredException e) {
			// A required OIDC step-up cannot be completed in a background job, so it is reported
			// as a model resolution failure.
			throw new AiModelResolutionException("Can't perform OIDC authentication in non-interactive context", e);
		}
		if (embeddingModel.isEmpty()) {
			throw new AiModelResolutionException("No embedding model configured for test clustering. Contact your administrator to configure model routing accordingly.");
		}
		return embeddingModel.get();
	}

	private static IAiModelProvider lookupAiModelProvider() {
		// The provider is looked up in the CDI container at call time instead of being passed into
		// this processor.
		return CDI.current().select(IAiModelProvider.class).get();
	}

	private static List<UniformPath> runRanker(
			EmbeddingClusteringSuggestionJobOptions jobOptions,
			Map<UniformPath, float[]> embeddingsByPath,
			EmbeddingInputs inputs) {
		Map<UniformPath, Long> executionTimes = inputs.maxExecutionTimes();
		// The two embedding rankers see only tests that received an embedding, while the random
		// baseline ranks every test with extracted source.
		return switch (jobOptions.getAlgorithm()) {
			case GREEDY_DIVERSE -> new GreedyDiverseTestRanker(
					embeddingsByPath,
					executionTimes,
					jobOptions.getDistanceMetric(),
					jobOptions.isUseExecutionTimeNormalization()).rank();
			case HIERARCHICAL_CLUSTERING -> new HierarchicalClusterTestSelector(
					embeddingsByPath,
					executionTimes,
					jobOptions.getDistanceMetric(),
					jobOptions.isUseExecutionTimeNormalization(),
					resolveHacTargetClusterCount(jobOptions.getHacTargetClusterCount(), embeddingsByPath.size())).rank();
			case RANDOM_BASELINE -> new RandomBaselineTestRanker(
					inputs.textsByPath().keySet(),
					jobOptions.getRandomSeed()).rank();
		};
	}

	/** Resolves `-1` as auto mode based on candidate size; otherwise bounds the configured value by it. */
	private static int resolveHacTargetClusterCount(int requestedCount, int testCount) {
		// Besides -1, every value below 2 is rejected, including 0 and other negative numbers.
		if (requestedCount != -1 && requestedCount <= 1) {
			throw new IllegalArgumentException("hacTargetClusterCount must be > 1 or -1 (auto).");
		}
		// At least one cluster, even with zero tests.
		int maxClusters = Math.max(1, testCount);
		// Examples: 35 tests give max(2, 3) = 3; one test gives max(2, 0) = 2, cut to 1 by
		// maxClusters; a requested 50 with 20 tests is cut to 20.
		if (requestedCount < 0) {
			int autoTarget = Math.max(MIN_AUTO_HAC_CLUSTER_COUNT,
					testCount / AUTO_HAC_CLUSTER_COUNT_TEST_COUNT_DIVISOR);
			return Math.min(autoTarget, maxClusters);
		}
		return Math.min(requestedCount, maxClusters);
	}

	private void persistRanking(String jobId, List<UniformPath> rankedPaths,
			Map<UniformPath, Long> executionTimes) throws StorageException {
		PrioritizedTestListIndex resultIndex = context.openProjectIndex(PrioritizedTestListIndex.class, null);
		// The job's previous ranking is cleared so the new list replaces it rather than extending
		// it.
		resultIndex.clearRankingResult(jobId);
		List<SelectedTest> tests = new ArrayList<>(rankedPaths.size());
		long suiteDuration = 0L;
		for (int i = 0; i < rankedPaths.size(); i++) {
			UniformPath path = rankedPaths.get(i);
			// Tests without a recorded duration count as 0 ms. With durations 100, none and 50,
			// the running totals are 100, 100 and 150 at positions 1, 2 and 3.
			long duration = executionTimes.getOrDefault(path, 0L);
			suiteDuration += duration;
			tests.add(new SelectedTest(path, null, duration, i + 1, suiteDuration, 0, 0));
		}
		resultIndex.appendToList(jobId, tests);
	}
}
