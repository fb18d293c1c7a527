/*
 * Analysis step that, for each test implementation path in the incoming delta, rebuilds the path's
 * bag of words from its tokens, stores it in PathTermFrequencyIndex and then applies the per-path
 * changes to the inverted TermPathFrequencyIndex. execute must run the path step first, because
 * the term step consumes the per-path deltas it returns. Old bags come from the previous-revision
 * view of the path index, new ones from the test implementation and token indexes. Only the
 * difference between old and new bags reaches the term index, so each term's path counts are
 * adjusted rather than recomputed from scratch.
 */
package com.melnevo.index.tests.information_retrieval;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestImplementationIndexDelta;
import com.melnevo.index.tests.information_retrieval.data.Term;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Updates the paths and terms
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestInformationRetrievalSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Number of paths handed to each parallel batch in computeAndStorePathTermDelta.
	 */
	private static final int PATHS_TO_PROCESS_BATCH_SIZE = 100;

	/**
	 * Supplies the changed and deleted test implementation paths handled by this run.
	 */
	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta testImplementationDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	/**
	 * Previous revision view, so old bags of words are read from the state before this step writes
	 * to pathTermFrequencyIndex.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private PathTermFrequencyIndex previousPathTermFrequencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathTermFrequencyIndex pathTermFrequencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TermPathFrequencyIndex termPathFrequencyIndex;

	@Override
	public void execute() throws Exception {
		// The returned map holds, for every delta path, the change of each term's count.
		Map<UniformPath, CounterSet<Term>> pathTermDelta = computeAndStorePathTermDelta();
		computeAndStoreTermPathDelta(pathTermDelta);
	}

	private Map<UniformPath, CounterSet<Term>> computeAndStorePathTermDelta()
			throws ExecutionException, StorageException {
		// Process paths in a deterministic (sorted) order.
		Set<UniformPath> deletedTestPaths = UniformPathCompatibilityUtil.convertSet(testImplementationDelta.getDeletedKeysAsStrings());
		List<String> sortedDeltaPaths = testImplementationDelta.getAllKeysAsStrings().stream().sorted().toList();
		List<UniformPath> deltaPaths = UniformPathCompatibilityUtil.convertCollection(sortedDeltaPaths);

		// Both collections are filled concurrently by the parallel batches below.
		Map<UniformPath, CounterSet<Term>> deltaByPath = new ConcurrentHashMap<>(deltaPaths.size());
		PairList<UniformPath, CounterSet<Term>> newBagsOfWordsByPath = new PairList<>(deltaPaths.size());

		executeInParallelBatches(deltaPaths, batchPaths -> {
			// All three lookups are batch reads whose results line up with batchPaths by index;
			// entries are null when a path has none.
			List<@Nullable CounterSet<Term>> batchOldBagsOfWord = this.previousPathTermFrequencyIndex.getBagsOfWords(batchPaths);
			List<@Nullable TestImplementation> batchTestImplementations = this.testImplementationIndex.getTestImplementationsForPaths(batchPaths);
			Map<TestImplementation, TokenElementInfo> batchTestImplementationTokenInfos = getTokenElementInfos(batchTestImplementations);

			for (int i = 0; i < batchPaths.size(); ++i) {
				UniformPath path = batchPaths.get(i);
				@Nullable TestImplementation testImplementation = batchTestImplementations.get(i);
				@Nullable CounterSet<Term> oldEntryBagOfWords = batchOldBagsOfWord.get(i);

				CounterSet<Term> newEntryBagOfWords;
				boolean isDelete = deletedTestPaths.contains(path);
				// Deleted paths get an empty bag, yet still go through the delta and the write
				// below.
				if (isDelete) {
					newEntryBagOfWords = CounterSet.empty();
				} else {
					// A path that is in the delta and not deleted must have a test implementation;
					// the assertion fails otherwise.
					CCSMAssert.isNotNull(testImplementation);
					TokenElementInfo tokenInfos = batchTestImplementationTokenInfos.get(testImplementation);
					CounterSet<String> newBagOfWordsUnabbreviated = tokenizeImplementation(testImplementation, tokenInfos);
					newEntryBagOfWords = pathTermFrequencyIndex.abbreviateToBagOfWords(newBagOfWordsUnabbreviated);
				}

				// The old bag may be null for a path that had no entry in the previous revision.
				CounterSet<Term> bagOfWordsDelta = newEntryBagOfWords.getDeltaTo(oldEntryBagOfWords);

				deltaByPath.put(path, bagOfWordsDelta);
				// Batches run in parallel, so writes to this list are serialized here, whereas
				// deltaByPath is a ConcurrentHashMap.
				synchronized (newBagsOfWordsByPath) {
					newBagsOfWordsByPath.add(path, newEntryBagOfWords);
				}
			}
		}, PATHS_TO_PROCESS_BATCH_SIZE);

		// One batch write after all batches finish, overwriting each path's entry; deleted paths
		// are stored as empty bags.
		pathTermFrequencyIndex.putTermFrequency(newBagsOfWordsByPath);
		return deltaByPath;
	}

	@VisibleForTesting
	Map<TestImplementation, TokenElementInfo> getTokenElementInfos(List<@Nullable TestImplementation> batchTestImplementations) throws StorageException {
		List<TestImplementation> definedTestImplementations = batchTestImplementations.stream().filter(Objects::nonNull).toList();
		List<String> distinctPaths = definedTestImplementations.stream().map(implementation -> implementation.getLocationWithComment().getUniformPath()).distinct()
				.toList();
		Map<String, TokenElementInfo> tokenInfosByPath = this.tokenElementIndex.getTokenElementsByUniformPath(distinctPaths);

		Map<TestImplementation, TokenElementInfo> result = HashMap.newHashMap(definedTestImplementations.size());
		for (TestImplementation testImplementation : definedTestImplementations) {
			result.put(testImplementation, tokenInfosByPath.get(testImplementation.getLocationWithComment().getUniformPath()));
		}
		return result;
	}

	/**
	 * The bag adds the context terms around the implementation's region to the terms of the tokens
	 * inside it; counts for terms found in both are summed.
	 */
	private static CounterSet<String> tokenizeImplementation(TestImplementation testImplementation, TokenElementInfo tokenInfos) {
		CounterSet<String> result = new CounterSet<>();
		result.add(TokenTermExtractor.getContextBagOfWords(tokenInfos, toOffsetBasedRegion(testImplementation.getLocationWithComment())));
		List<IToken> testBodyTokens = extractTestBodyTokens(tokenInfos, testImplementation.getLocationWithComment());
		result.add(TokenTermExtractor.extractContentAsBagOfWords(testBodyTokens));
		return result;
	}

	/**
	 * Inverts path-to-term deltas into term-to-path deltas, e.g. p {t:2, u:1} and q {t:1} become t
	 * {p:2, q:1} and u {p:1}.
	 */
	private void computeAndStoreTermPathDelta(Map<UniformPath, CounterSet<Term>> pathTermDelta) throws StorageException {
		Map<Term, CounterSet<UniformPath>> termPathDelta = new HashMap<>();
		for (var entry : pathTermDelta.entrySet()) {
			UniformPath path = entry.getKey();
			CounterSet<Term> termDeltaMap = entry.getValue();
			for (var termEntry : termDeltaMap) {
				Term term = termEntry.getFirst();
				Integer termDelta = termEntry.getSecond();
				CounterSet<UniformPath> pathDeltaMap = termPathDelta.computeIfAbsent(term, k -> new CounterSet<>());
				pathDeltaMap.inc(path, termDelta);
			}
		}
		termPathFrequencyIndex.updateWith(termPathDelta);
	}

	/**
	 * Takes the preprocessed tokens between the implementation's raw start and end offsets.
	 */
	private static List<IToken> extractTestBodyTokens(TokenElementInfo testImplementationTokens, TextRegionLocation location) {
		return TokenStreamUtils.getTokensBetween(testImplementationTokens.getPreprocessedTokens(),
				location.getRawStartOffset(), location.getRawEndOffset());
	}

	/**
	 * Uses the same raw offsets as extractTestBodyTokens, so context and body terms refer to the
	 * same region.
	 */
	private static OffsetBasedRegion toOffsetBasedRegion(TextRegionLocation location) {
		return new OffsetBasedRegion(location.getRawStartOffset(), location.getRawEndOffset());
	}
}
