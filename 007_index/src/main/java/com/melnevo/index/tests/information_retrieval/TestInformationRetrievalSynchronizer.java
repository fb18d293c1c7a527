/*
 * Keeps the path-to-terms and term-to-paths frequency indexes in step with changed test
 * implementations. execute first builds a new bag of words for each changed test path from its
 * token stream, stores the bags, and diffs each one against the previous revision's bag. It then
 * inverts those per-path deltas into per-term path deltas and adds them to the term-path index.
 * Batches run in parallel, so their shared result collections are a concurrent map and a
 * synchronized pair list.
 */
package com.melnevo.index.tests.information_retrieval;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

@AnalysisStep(
		hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS}
)
public class TestInformationRetrievalSynchronizer extends ChangeProcessorAnalysisStep  {

	// Number of paths handed to each parallel batch of executeInParallelBatches.
	private static final int PATHS_TO_PROCESS_BATCH_SIZE = 100;

	@DeltaSource(TestImplementationIndex.class)
	private KeyDelta testImplementationDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private PathTermFrequencyIndex previousPathTermFrequencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathTermFrequencyIndex pathTermFrequencyIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TermPathFrequencyIndex termPathFrequencyIndex;

	@Override
	public void execute() throws Exception {
		// The path-term step must run first, because its returned deltas are the only input of the
		// term-path step.
		Map<UniformPath, CounterSet<Term>> pathTermDelta = computeAndStorePathTermDelta();
		computeAndStoreTermPathDelta(pathTermDelta);
	}

	/** Computes the delta between the content of the index of the current and the previous commit. Stores the new
	 *  bags of words and returns the delta per path compared to the previous commit. */
	private Map<UniformPath, CounterSet<Term>> computeAndStorePathTermDelta() throws ExecutionException, StorageException {
		// Each parallel batch writes here, so the map must be concurrent; the pair list below is
		// instead guarded by the synchronized block.
		Map<UniformPath, CounterSet<Term>> deltaByPath = new ConcurrentHashMap<>();
		PairList<UniformPath, CounterSet<Term>> newBagsOfWordsByPath = new PairList<>();
		Set<UniformPath> deletedTestPaths = UniformPathCompatibilityUtil.convertSet(testImplementationDelta.getDeletedKeysAsStrings());
		List<UniformPath> deltaPaths = UniformPathCompatibilityUtil.convertCollection(testImplementationDelta.getAllKeysAsStrings());
		executeInParallelBatches(deltaPaths, (batch) -> {
			// Both lookups return lists aligned by position with batch, with null where a path has
			// no entry, which is why the loop reads all three by the same index i.
			List<@Nullable CounterSet<Term>> batchOldBagsOfWord = previousPathTermFrequencyIndex.getBagsOfWords(batch);
			List<@Nullable TestImplementation> batchTestImplementations = testImplementationIndex
					.getTestImplementations(UniformPathCompatibilityUtil.asUniformPathStrings(batch));

			Map<TestImplementation, TokenElementInfo> batchTestImplementationTokenInfos = getTokenElementInfos(
					batchTestImplementations);

			for (int i = 0; i < batch.size(); i++) {
				UniformPath path = batch.get(i);
				@Nullable TestImplementation testImplementation = batchTestImplementations.get(i);
				@Nullable CounterSet<Term> oldEntryBagOfWords = batchOldBagsOfWord.get(i);

				// A changed path that is also among the deleted keys gets an empty bag, so its
				// delta is taken against nothing but its old bag.
				boolean isDelete = deletedTestPaths.contains(path);

				CounterSet<Term> newEntryBagOfWords;
				if (isDelete) {
					// TODO we could delete the uniform path
					newEntryBagOfWords = CounterSet.empty();
				} else {
					// A path that is not deleted must have a test implementation; the assertion
					// fails otherwise, before the token lookup.
					CCSMAssert.isNotNull(testImplementation);
					TokenElementInfo tokenInfos = batchTestImplementationTokenInfos.get(testImplementation);
					CounterSet<String> newBagOfWordsUnabbreviated = tokenizeImplementation(testImplementation,
							tokenInfos);

					newEntryBagOfWords = pathTermFrequencyIndex.abbreviateToBagOfWords(newBagOfWordsUnabbreviated);
				}
				// oldEntryBagOfWords is null when the previous revision had no entry for this
				// path.
				CounterSet<Term> bagOfWordsDelta = newEntryBagOfWords.getDeltaTo(oldEntryBagOfWords);

				deltaByPath.put(path, bagOfWordsDelta);
				synchronized (newBagsOfWordsByPath) {
					newBagsOfWordsByPath.add(path, newEntryBagOfWords);
				}
			}
		}, PATHS_TO_PROCESS_BATCH_SIZE);

		// All new bags are written in one call, only after every batch has finished.
		pathTermFrequencyIndex.putTermFrequency(newBagsOfWordsByPath);
		return deltaByPath;
	}

	private Map<TestImplementation, TokenElementInfo> getTokenElementInfos(
            List<@Nullable TestImplementation> batchTestImplementations
	) throws StorageException {
		// Nulls are dropped so that the token lookups line up with definedTestImplementations,
		// which zipAsMap then pairs by position.
		List<TestImplementation> definedTestImplementations = batchTestImplementations.stream().filter(Objects::nonNull)
				.toList();

		// Token elements are fetched by the uniform path of each implementation's location with
		// comment.
		List<TokenElementInfo> batchTestImplementationTokenInfos = tokenElementIndex.getTokenElements(
				definedTestImplementations.stream()
						.map(implementation -> implementation.getLocationWithComment().getUniformPath())
						.toList());

		return CollectionUtils.zipAsMap(definedTestImplementations, batchTestImplementationTokenInfos);
	}

	// The bag combines the context terms for the implementation's region with one count per
	// content entry extracted from its body tokens.
	private static CounterSet<String> tokenizeImplementation(
			TestImplementation testImplementation,
			TokenElementInfo tokenInfos) {
		CounterSet<String> result = new CounterSet<>();
		result.add(TokenTermExtractor.getContextBagOfWords(tokenInfos,
				toOffsetBasedRegion(testImplementation.getLocationWithComment())));
		result.incAll(TokenTermExtractor.extractContentAsList(
				extractTestBodyTokens(tokenInfos, testImplementation.getLocationWithComment())));

		return result;
	}

	private void computeAndStoreTermPathDelta(Map<UniformPath, CounterSet<Term>> pathTermDelta) throws StorageException {
		Map<Term, CounterSet<UniformPath>> termPathDelta = new HashMap<>();
		for (var entry : pathTermDelta.entrySet()) {
			UniformPath path = entry.getKey();
			CounterSet<Term> termDeltaMap = entry.getValue();
			for (var termEntry : termDeltaMap) {
				Term term = termEntry.getFirst();
				Integer termDelta = termEntry.getSecond();
				// Inverts the per-path deltas: path P with {t1:2, t2:-1} and path Q with {t1:1}
				// give t1 -> {P:2, Q:1} and t2 -> {P:-1}.
				CounterSet<UniformPath> pathDeltaMap = termPathDelta.computeIfAbsent(term,
						k -> new CounterSet<>());
				pathDeltaMap.inc(path, termDelta);
			}
		}
		// updateWith adds each path delta to the stored count for that term, starting from zero
		// when the term has no stored entry.
		termPathFrequencyIndex.updateWith(termPathDelta);
	}

	// The body tokens are the preprocessed tokens between the raw start and raw end offsets of the
	// location.
	private static List<IToken> extractTestBodyTokens(TokenElementInfo testImplementationTokens, TextRegionLocation location) {
		return TokenStreamUtils.getTokensBetween(testImplementationTokens.getPreprocessedTokens(),
				location.getRawStartOffset(), location.getRawEndOffset());
	}

	// Uses the same raw offsets as extractTestBodyTokens, so the context region and the body
	// tokens cover the same span.
	private static OffsetBasedRegion toOffsetBasedRegion(TextRegionLocation location) {
		return new OffsetBasedRegion(location.getRawStartOffset(), location.getRawEndOffset());
	}
}
