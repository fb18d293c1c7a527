/*
 * Ranks test implementations by how well their stored bags of terms match a bag of change-request
 * terms. queryTestsRelatedTo collects test history entries and groups them under the test
 * implementation recorded in the test links index. It then builds TF-IDF statistics over just
 * those implementations and scores each implementation's bag with the chosen scoring operator.
 * Results are sorted by descending score, filtered by a cutoff, optionally limited, and turned
 * into ranked details carrying durations per partition. The extract methods build such a query bag
 * from the tokens of changed methods plus their file context, and can abbreviate it into terms.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;
import com.melnevo.index.tests.TestHistoryEntry;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TermPathFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.index.tests.information_retrieval.data.TermFrequencies;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.IScoringOperator;
import com.melnevo.service.testimpact.information_retrieval.scoring.ScoringOperatorFactory;
import com.melnevo.service.tests.TestQueryUtils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Queries the index for all tests that are related to the given change request terms and ranks them by their score.
 */
@SuppressWarnings("javadoc")
public class RelatedTestsSearchEngine {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The only instance state; every index in this class is opened through it, at the commit each
	 * method is given.
	 */
	private final IStorageQueryContext queryContext;

	/** Minimum score of tests to include in the result. */
	private static final double CUTOFF_SCORE = 0.1;

	public RelatedTestsSearchEngine(IStorageQueryContext queryContext) {
		this.queryContext = queryContext;
	}

	/**
	 * @return Returns a list of test scorings for all tests in descending order sorted by the score of each individual
	 * test.
	 */
	public @NonNull RelatedTestsResult queryTestsRelatedTo(CommitDescriptor forCommit, CounterSet<Term> searchQuery,
														   String testQuery, boolean queryOnlyTestsWithRecordedCoverage,
														   @Nullable Integer limitNumberOfTestsTo, EScoringOperator scoringOperatorChoice, int provideTopContributingTerms)
			throws StorageException {
		// All reads of the term indexes for this query are pinned to forCommit.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(forCommit);

		// Keys are implementation paths; several history entries can share one implementation and
		// are grouped under it.
		ListMap<UniformPath, TestHistoryEntry> testsToRank = queryTestImplementationsToRank(testQuery,
				queryOnlyTestsWithRecordedCoverage, forCommit);

		// Copied into a list so its size can serve as the document count and index i can line up
		// paths, bags and items in scoreItems.
		List<UniformPath> testsToRankPaths = new ArrayList<>(testsToRank.getKeys());
		// Document frequencies and average length are taken over the candidate tests only, not the
		// whole project.
		ITfIdfGroundTruth groundTruth = getTestInformationRetriever(testsToRankPaths, historyAccessOption,
				searchQuery);
		IScoringOperator scoringOperator = ScoringOperatorFactory.createScoringOperator(scoringOperatorChoice, groundTruth,
				searchQuery, provideTopContributingTerms);
		// Identity extractor, because the items being ranked are already the implementation paths.
		List<RankedEntry<UniformPath>> scored = scoreItems(testsToRankPaths, searchQuery, e -> e, historyAccessOption,
				scoringOperator);
		// List.sort is stable, so tied scores keep the order from scoreItems.
		scored.sort(Comparator.comparing(e -> e.score, Comparator.reverseOrder()));
		// Example: scores 0.5, 0.08 and 0.2 sort to 0.5, 0.2, 0.08, and 0.08 is removed as below
		// 0.1.
		scored.removeIf(e -> e.score < CUTOFF_SCORE);
		// Query terms are expanded back to plain words only for reporting in the result.
		CounterSet<String> queryTerms = unabbreviateBagOfWords(searchQuery, forCommit);
		// Limiting after the cutoff means the limit counts only tests that passed it.
		List<RankedEntry<UniformPath>> scoredLimited = CollectionUtils.limitList(limitNumberOfTestsTo, scored);
		return produceRankedTestResult(scoredLimited, testsToRank, queryTerms);

	}

	private CounterSet<String> unabbreviateBagOfWords(CounterSet<Term> terms, CommitDescriptor forCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(forCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.getProjectStorageSystem().openProjectIndex
				(PathTermFrequencyIndex.class, historyAccessOption);
		return pathTermFrequencyIndex.unabbreviateBagOfWords(terms);
	}

	/**
	 * Ranks are 1-based positions in scoredLimited, so the caller must pass the list already
	 * sorted and cut.
	 */
	@VisibleForTesting
	public static @NonNull RelatedTestsResult produceRankedTestResult(List<RankedEntry<UniformPath>> scoredLimited,
																	  ListMap<UniformPath, TestHistoryEntry> testsToRank, CounterSet<String> queryTerms) {
		List<TestScoringDetails> rankedTests = new ArrayList<>(scoredLimited.size());

		int rank = 0;
		for (RankedEntry<UniformPath> scoredEntry : scoredLimited) {
			// Incremented before use, so the first entry gets rank 1.
			rank++;
			UniformPath testImplementationPath = scoredEntry.entry();
			Collection<TestHistoryEntry> testHistoryEntries = testsToRank.getCollection(testImplementationPath);

			// A path with no history entries still gets a ranked entry, built without duration
			// data.
			if (testHistoryEntries == null || testHistoryEntries.isEmpty()) {
				rankedTests.add(new TestScoringDetails(testImplementationPath, rank, scoredEntry.score(),
						scoredEntry.matchExplanation()));
				continue;
			}

			DurationInfo durations = computeDurations(testHistoryEntries);
			rankedTests.add(new TestScoringDetails(testImplementationPath, rank, scoredEntry.score(),
					scoredEntry.matchExplanation(), durations.combinedDurations(), durations.suiteDurations()));
		}
		// The reported count is the size after cutoff and limit, not the number of candidates.
		return new RelatedTestsResult(rankedTests, rankedTests.size(), new HashSet<>(queryTerms.getKeys()));
	}

	/**
	 * @return test implementation paths mapped to their test history entries. Tests without a test implementation in
	 * the test links index are skipped.
	 */
	private ListMap<UniformPath, TestHistoryEntry> queryTestImplementationsToRank(
			@Nullable String query, boolean queryOnlyTestsWithRecordedCoverage, CommitDescriptor endCommit)
			throws StorageException {
		List<TestHistoryEntry> testHistoryEntries =
				TestQueryUtils.getTestHistoryEntries(query, queryOnlyTestsWithRecordedCoverage, false, endCommit, queryContext);

		List<String> uniformPathStrings =
				CollectionUtils.map(testHistoryEntries, TestHistoryEntry::getUniformPath);

		// The history entries were fetched with endCommit as given, while the test links index is
		// read at its resolved form.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit.toUnresolvedCommitDescriptor(),
				queryContext::getProjectStorageSystem);
		TestLinksIndex testLinksIndex = queryContext.getProjectStorageSystem()
				.openProjectIndex(TestLinksIndex.class, HistoryAccessOption.readCommit(resolvedEndCommit));

		// Entries may be null; zip below pairs each history entry with the links at the same
		// position.
		List<@Nullable TestLinks> pathTestLinks = testLinksIndex.getTestLinks(uniformPathStrings, false);
		// Grouped by string path first and converted once per distinct key afterwards.
		ListMap<String, TestHistoryEntry> result = new ListMap<>();
		for (Pair<TestHistoryEntry, @Nullable TestLinks> entry : CollectionUtils.zip(testHistoryEntries, pathTestLinks)) {
			TestHistoryEntry testHistoryEntry = entry.getFirst();
			TestLinks testLinks = entry.getSecond();
			// History entries without links or without an implementation are never ranked.
			if (testLinks == null || testLinks.getTestImplementation() == null) {
				continue;
			}
			result.add(testLinks.getTestImplementation(), testHistoryEntry);
		}

		ListMap<UniformPath, TestHistoryEntry> typedResult = new ListMap<>();
		for (String testImplementationPath : result.getKeys()) {
			UniformPath testImplementation = UniformPathCompatibilityUtil.convert(testImplementationPath);
			typedResult.addAll(testImplementation, result.getCollection(testImplementationPath));
		}
		return typedResult;
	}

	/**
	 * Scores the given items for the given query using the given extractor.
	 */
	private <E> List<RankedEntry<E>> scoreItems(List<E> itemsToScore, CounterSet<Term> searchQueryTerms,
											 Function<E, UniformPath> implementationPathExtractor,
											 HistoryAccessOption historyOptions, IScoringOperator scoringOperator) throws StorageException {
		// Paths and bags are kept in item order so position i refers to the same test in all three
		// lists.
		List<UniformPath> testImplementationPaths = itemsToScore.stream().map(implementationPathExtractor).toList();
		List<@Nullable CounterSet<Term>> testBagsOfWords = getBagsOfWords(testImplementationPaths, historyOptions);

		List<RankedEntry<E>> result = new ArrayList<>(itemsToScore.size());

		for (int i = 0; i < itemsToScore.size(); i++) {
			E itemToScore = itemsToScore.get(i);
			UniformPath testImplementationPath = testImplementationPaths.get(i);

			CounterSet<Term> testBag = testBagsOfWords.get(i);
			// A test with no stored bag is still scored, against an empty bag; it is kept only if
			// the operator returns a positive score.
			if (testBag == null) {
				testBag = CounterSet.empty();
			}

			double score = scoringOperator.score(testImplementationPath, searchQueryTerms, testBag);
			// Read straight after score because the operator keeps the contributors of its latest
			// call; swapping the order would report another test's terms.
			SequencedMap<Term, Double> topContributors = scoringOperator.getTopContributingTerms();
			// Non-positive scores are dropped here, before any sorting or cutoff.
			if (score > 0) {
				result.add(new RankedEntry<>(itemToScore, score, TermFrequencies.getExpansionOf(topContributors, queryContext.getProjectStorageSystem().getAbbreviator())));
			}
		}

		return result;
	}

	/** An entry together with its score and the terms that contributed most to the score. */
	@VisibleForTesting
	public record RankedEntry<E>(E entry, double score, @Nullable Map<String, Double> matchExplanation) {
	}

	/**
	 * Gathers the corpus statistics once and returns an object that answers from those values
	 * without further index reads.
	 */
	private ITfIdfGroundTruth getTestInformationRetriever(List<UniformPath> testImplementationPaths,
														  HistoryAccessOption historyOptions, CounterSet<Term> changeRequestTerms) throws StorageException {
		TermPathFrequencyIndex termPathFrequencyIndex = queryContext.openProjectIndex(TermPathFrequencyIndex.class,
				historyOptions);
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.openProjectIndex(PathTermFrequencyIndex.class,
				historyOptions);
		Set<UniformPath> testImplementationPathSet = Set.copyOf(testImplementationPaths);

		// Average term count over the candidate implementations, used as the average document
		// length.
		double averageDocumentLength =
				pathTermFrequencyIndex.getAverageTermInstanceCount(testImplementationPathSet);
		// Document frequencies are computed only for the query's terms and only within the
		// candidate set.
		CounterSet<Term> numberOfPathsIncludingTerm =
				termPathFrequencyIndex.getNumberOfPathsIncludingTerms(changeRequestTerms.getKeys(),
						testImplementationPathSet);

		return new ITfIdfGroundTruth() {
			@Override
			public int totalNumberOfDocuments() {
				// Counts the list passed in, which here holds the distinct keys of the grouped
				// candidates.
				return testImplementationPaths.size();
			}

			@Override
			public int getNumberOfDocumentsContaining(Term term) {
				return numberOfPathsIncludingTerm.getValue(term);
			}

			@Override
			public double getAverageDocumentLength() {
				return averageDocumentLength;
			}
		};
	}

	/**
	 * Creates a bag of words from the tokens of each method. Also includes a bag of words for the context of a method,
	 * i.e. the file that contains the method.
	 *
	 * @see TokenTermExtractor#getContextBagOfWords(TokenElementInfo, Region)
	 */
	public CounterSet<String> extractMethodsInContextsBagOfWords(Collection<MethodLocation> methodsWithChanges,
																 CommitDescriptor commit) throws StorageException {
		// Each changed method adds both its own bag and the bag of its file context.
		CounterSet<String> result = new CounterSet<>();

		// Distinct paths, so each file's token element is fetched once even if several of its
		// methods changed.
		List<String> uniformPaths =
				methodsWithChanges.stream().map(MethodLocation::getUniformPath).distinct()
						.toList();
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		TokenElementIndex tokenElementIndex =
				TokenElementIndex.open(queryContext.getProjectStorageSystem(), historyAccessOption);
		Map<String, TokenElementInfo> pathToTokenElements =
				tokenElementIndex.getTokenElementsByUniformPath(uniformPaths);

		// Iterates methods, not files, so a file holding two changed methods contributes its
		// context twice.
		for (MethodLocation method : methodsWithChanges) {
			TokenElementInfo fileTokenElement = pathToTokenElements.get(method.getUniformPath().toString());
			// A method whose file has no token element is logged and skipped rather than failing
			// the query.
			if (fileTokenElement == null) {
				LOGGER.warn("Could not find token element for uniform path " + method.getUniformPath());
				continue;
			}

			CounterSet<String> methodBagOfWords = getMethodBagOfWords(method, fileTokenElement);

			CounterSet<String> contextBagOfWords =
					TokenTermExtractor.getContextBagOfWords(fileTokenElement, method.getRegion());

			// result is reassigned to the joined set on each pass, so counts from all methods
			// accumulate.
			result = result.newJoinedWith(methodBagOfWords, contextBagOfWords);
		}

		return result;
	}

	/**
	 * Builds the word bag first, then abbreviates it with the path-term index at the same commit.
	 */
	public CounterSet<Term> extractMethodsInContextsBagOfTerms(Collection<MethodLocation> methodsWithChanges,
															   CommitDescriptor commit) throws StorageException {
		CounterSet<String> bagOfWords= extractMethodsInContextsBagOfWords(methodsWithChanges, commit);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		return queryContext.openProjectIndex(PathTermFrequencyIndex.class, historyAccessOption).abbreviateToBagOfWords(bagOfWords);
	}

	private static CounterSet<String> getMethodBagOfWords(MethodLocation method, TokenElementInfo fileTokenElement) {
		// Only the raw tokens between the method region's start and end are taken as the method
		// body.
		List<IToken> methodTokens =
				TokenStreamUtils.getTokensBetween(fileTokenElement.getRawTokens(), method.getRegion().getStart(),
						method.getRegion().getEnd());
		return TokenTermExtractor.extractContentAsBagOfWords(methodTokens);
	}

	private List<@Nullable CounterSet<Term>> getBagsOfWords(List<UniformPath> testImplementationPaths,
															   HistoryAccessOption historyOptions) throws StorageException {
		PathTermFrequencyIndex pathTermFrequencyIndex = queryContext.openProjectIndex(PathTermFrequencyIndex.class, historyOptions);
		return pathTermFrequencyIndex.getBagsOfWords(testImplementationPaths);
	}

	/**
	 * combinedDurations sums each partition's durations across entries; suiteDurations records,
	 * per partition, the running total over all partitions and entries at its latest update.
	 * Example with entries {p1:10, p2:5} then {p1:3}, iterated in that order: combined p1=13,
	 * p2=5; the total runs 10, 15, 18, so suite p1=18 and p2=15.
	 */
	private static DurationInfo computeDurations(Collection<TestHistoryEntry> testHistoryEntries) {
		Map<String, Long> combinedDurations = new HashMap<>();
		Map<String, Long> suiteDurations = new HashMap<>();
		long totalSuiteDuration = 0L;

		for (TestHistoryEntry entry : testHistoryEntries) {
			totalSuiteDuration = accumulateDurations(entry, combinedDurations, suiteDurations, totalSuiteDuration);
		}

		return new DurationInfo(combinedDurations, suiteDurations);
	}

	private static long accumulateDurations(TestHistoryEntry entry, Map<String, Long> combinedDurations, Map<String, Long> suiteDurations, long totalSuiteDuration) {
		for (Map.Entry<String, Long> durationEntry : entry.getDurations().entrySet()) {
			Long duration = durationEntry.getValue();
			// Null and non-positive durations add nothing to either map or to the total.
			if (duration != null && duration > 0) {
				String partition = durationEntry.getKey();
				combinedDurations.merge(partition, duration, Long::sum);
				totalSuiteDuration += duration;
				// put overwrites, so a partition keeps the running total from its most recent
				// occurrence.
				suiteDurations.put(partition, totalSuiteDuration);
			}
		}
		// Returned so the caller can carry the running total into the next entry.
		return totalSuiteDuration;
	}

	private record DurationInfo(Map<String, Long> combinedDurations, Map<String, Long> suiteDurations) {
	}

}
