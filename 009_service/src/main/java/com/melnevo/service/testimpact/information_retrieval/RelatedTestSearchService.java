/*
 * Ranks test implementations by how closely their words match either a code change or a free
 * requirement text, and serves the result as a list or as CSV. For a change, changed method
 * locations are gathered per commit from a baseline-to-end range and/or from the commits linked to
 * an issue. The engine turns those methods into counted words, which the path term frequency
 * index, opened at the end commit's history point, maps to terms. Requirement requests instead
 * scan the given text for keywords and abbreviate those. Both term sets then go to the same engine
 * query, and every public entry first checks a feature toggle.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.repository.FirstLastCommit;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndexCache;
import com.melnevo.index.resource.TimeIntervalBasedServiceQueryOptions;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.MethodInfoFilter;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaPathRequest;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.tests.information_retrieval.PathTermFrequencyIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.base.ApiBase;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Implementation of the {@link IRelatedTestSearchService} and
 * {@link IRequirementRelatedTestSearchService}
 */
@Path("api/projects/{project}/tests/related-to")
public class RelatedTestSearchService extends ApiBase
		implements IRelatedTestSearchService, IRequirementRelatedTestSearchService {

	/**
	 * The toggle check runs first, so a disabled service fails before any index is opened. The
	 * term index is opened at the end commit's history point, so abbreviation uses the vocabulary
	 * of the state being queried; the changed-method terms are then scored against tests at the
	 * resolved end commit.
	 */
	@Override
	public RelatedTestsResult getRelatedTests(RelatedTestsRequestOptions relatedTestsRequestOptions)
			throws StorageException {
		assertIndexingTestImplementationsEnabled();
		// Only enforced when the caller set ensureProcessed and the end commit names a branch.
		ensureCommitProcessed(relatedTestsRequestOptions);

		HistoryAccessOption endPointInHistory = determineHistoryOption(relatedTestsRequestOptions.endCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class,
				endPointInHistory);
		RelatedTestsSearchEngine queryEngine = new RelatedTestsSearchEngine(this.serviceInfo);
		CounterSet<Term> changeRequestTerms = getChangeRequestTerms(queryEngine, relatedTestsRequestOptions,
				pathTermFrequencyIndex);

		return queryEngine.queryTestsRelatedTo(resolve(relatedTestsRequestOptions.endCommit), changeRequestTerms,
				relatedTestsRequestOptions.query, false, relatedTestsRequestOptions.limit,
				relatedTestsRequestOptions.scoringOperator, relatedTestsRequestOptions.provideTopContributingTerms);
	}

	/**
	 * Follows the same path as getRelatedTests, but the terms come from the text instead of from
	 * changed methods. No processing check is made here and no commits other than the end commit
	 * are involved. Keyword tokens of the text become counted strings, which the index opened at
	 * the end commit abbreviates to terms.
	 */
	@Override
	public RelatedTestsResult getRequirementRelatedTests(RelatedTestsRequestOptionsBase relatedTestsRequestOptions,
												 String requirementText) throws StorageException {
		assertIndexingTestImplementationsEnabled();

		HistoryAccessOption endPointInHistory = determineHistoryOption(relatedTestsRequestOptions.endCommit);
		PathTermFrequencyIndex pathTermFrequencyIndex = openProjectIndex(PathTermFrequencyIndex.class,
				endPointInHistory);
		RelatedTestsSearchEngine queryEngine = new RelatedTestsSearchEngine(this.serviceInfo);

		List<IToken> textTokens = ScannerUtils.getTokens(requirementText, ELanguage.TEXT, "Request Body");

		CounterSet<String> counterSet = new CounterSet<>(TokenTermExtractor.extractFromKeywords(textTokens));
		CounterSet<Term> requirementTerms = pathTermFrequencyIndex.abbreviateToBagOfWords(counterSet);

		return queryEngine.queryTestsRelatedTo(resolve(relatedTestsRequestOptions.endCommit), requirementTerms,
				relatedTestsRequestOptions.query, false, relatedTestsRequestOptions.limit,
				relatedTestsRequestOptions.scoringOperator, relatedTestsRequestOptions.provideTopContributingTerms);
	}

	/**
	 * Both conditions must hold for the check to be requested: with ensureProcessed true but an
	 * end commit without a branch name, false is passed and the commit is not checked.
	 */
	private void ensureCommitProcessed(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed
				&& relatedTestsRequestOptions.endCommit.getBranchName() != null, relatedTestsRequestOptions.endCommit);
	}

	/**
	 * The toggle disables the service when it is enabled, so the request is rejected with a 400
	 * Bad Request whose message names the toggle id.
	 */
	private static void assertIndexingTestImplementationsEnabled() {
		if (EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.isEnabled()) {
			throw new BadRequestException(
					String.format("The service has not been enabled. Please set the feature toggle '%s' to false to use the service.",
							EFeatureToggle.DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION.getId()));
		}
	}

	/**
	 * Streams one CSV row per scored test with path, score and explanation columns. Rows are built
	 * lazily as the iterator is consumed, so formatting happens while the response is written.
	 */
	@Override
	public Response getRelatedTestsCsv(RelatedTestsRequestOptions relatedTestsRequestOptions) throws StorageException {
		assertIndexingTestImplementationsEnabled();
		// Here ensureProcessed alone decides the check, whereas the call to getRelatedTests below
		// repeats it with the additional branch-name condition.
		ensureCommitIsProcessed(relatedTestsRequestOptions.ensureProcessed, relatedTestsRequestOptions.endCommit);
		DecimalFormat decimalFormat = getScoreDecimalFormat();

		RelatedTestsResult relatedTests = getRelatedTests(relatedTestsRequestOptions);
		// A null explanation is written as the text of an empty map, "{}", so the column is never
		// empty.
		return Response.ok(IteratorStreaming.createCsvStreamFromIterator(new String[] {"Test Path", "Score", "Explanation"},
				match -> new String[] { match.getTestImplementation().getPathSegmentsString(),
						decimalFormat.format(match.getScore()),
						Optional.ofNullable(match.getMatchExplanation()).orElse(Collections.emptyMap()).toString() }, IStreamWithException.of(
						IStreamSource.ofIterable(relatedTests.matchingTestImplementations(), StorageException.class))
				.toIterator())).build();
	}

	/**
	 * The pattern gives at least one integer digit and exactly two fraction digits, and the
	 * separator is fixed to '.' regardless of the default locale. For example, 0.5 becomes "0.50"
	 * and 3.14159 becomes "3.14".
	 */
	private static DecimalFormat getScoreDecimalFormat() {
		DecimalFormat decimalFormat = new DecimalFormat("###0.00");
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator('.');
		decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
		return decimalFormat;
	}

	/**
	 * Sums the word counts of all commits' changed methods. Each commit's methods are read in that
	 * commit's context, and newJoinedWith returns a new joined counter, which is why the result is
	 * reassigned. With no baseline and no issue, the map is empty, so an empty bag is abbreviated.
	 */
	private CounterSet<Term> getChangeRequestTerms(RelatedTestsSearchEngine engine,
			RelatedTestsRequestOptions requestOptions, PathTermFrequencyIndex pathTermFrequencyIndex)
			throws StorageException {

		Map<CommitDescriptor, Collection<MethodLocation>> methodsWithChangesPerCommit = identifyChangedMethodLocations(
				requestOptions);

		CounterSet<String> counterSet = new CounterSet<>();
		for (Map.Entry<? extends CommitDescriptor, Collection<MethodLocation>> entry : methodsWithChangesPerCommit.entrySet()) {
			Collection<MethodLocation> methodsWithChanges = entry.getValue();
			counterSet = counterSet.newJoinedWith(
					engine.extractMethodsInContextsBagOfWords(methodsWithChanges, entry.getKey()));
		}

		return pathTermFrequencyIndex.abbreviateToBagOfWords(counterSet);
	}

	/**
	 * Insertion order is kept: the baseline changes come first, keyed by the resolved end commit,
	 * then the issue changes, keyed by the issue's last commit or by the resolved end commit when
	 * the issue has no commits. Because put is used for the issue entry, an issue key equal to the
	 * end commit replaces the baseline set stored under it. If neither option is given, the map is
	 * empty.
	 */
	private Map<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocations(
			RelatedTestsRequestOptions requestOptions) throws StorageException {
		Map<CommitDescriptor, Collection<MethodLocation>> result = new LinkedHashMap<>();

		Collection<MethodLocation> branchLocations;
		if (requestOptions.baselineCommit != null) {
			CommitDescriptor endCommit = resolve(requestOptions.endCommit);
			branchLocations = result.computeIfAbsent(endCommit, branchName -> new LinkedHashSet<>());

			Collection<MethodLocation> baselineCommitLocations = identifyChangedMethodLocationsForBaseline(
					requestOptions.baselineCommit, requestOptions.endCommit);
			branchLocations.addAll(baselineCommitLocations);
		}

		if (requestOptions.issueId != null) {
			Pair<CommitDescriptor, Collection<MethodLocation>> issueChanges = identifyChangedMethodLocationsForIssue(
					MelnevoIssueId.fromInternalId(requestOptions.issueId), requestOptions.endCommit);
			result.put(issueChanges.getFirst(), new LinkedHashSet<>(issueChanges.getSecond()));
		}

		return result;
	}

	/**
	 * Preloads the issue mapping cache for this single issue and reads its first and last commit.
	 * When the issue has no mapping, the resolved end commit is paired with an empty list.
	 * Otherwise, a churn assessment of the issue up to the end commit's timestamp yields the
	 * changed non-trivial and test methods. These are paired with the issue's last commit, which
	 * serves as the context for word extraction.
	 */
	private Pair<CommitDescriptor, Collection<MethodLocation>> identifyChangedMethodLocationsForIssue(
			MelnevoIssueId issueId, UnresolvedCommitDescriptor endCommit) throws StorageException {
		CommitDescriptor resolvedEndCommit = resolve(endCommit);
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				List.of(issueId), this.serviceInfo.getProjectStorageSystem());
		FirstLastCommit issueFirstAndLastCommit = mappingIndexCache.getValue(issueId);
		if (issueFirstAndLastCommit == null) {
			return Pair.createPair(resolvedEndCommit, List.of());
		}

		CommitDescriptor lastIssueCommit = issueFirstAndLastCommit.lastCommit;
		// The branch of the issue's last commit decides which branch the issue's changes are
		// assessed on.
		IssueTgaParameters tgaParams = new IssueTgaParameters(false, lastIssueCommit.getBranchName(), false);
		TgaIssueRequest tgaIssueRequest = TgaIssueRequest.createRequest(issueId,
				CoverageSourceQueryParameters.NO_PARTITIONS, tgaParams, ETgaAssessmentType.CHURN,
				resolvedEndCommit.getTimestamp(), this.serviceInfo.getPrimaryPublicId(),
				this.getIndexLayer(), mappingIndexCache);

		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaIssueRequest
				.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);

		return Pair.createPair(lastIssueCommit,
				changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList());
	}

	/**
	 * Runs a churn assessment over the interval between the baseline and the end commit, with
	 * default request options and no coverage partitions. It keeps only the locations of changed
	 * non-trivial and test methods.
	 */
	private Collection<MethodLocation> identifyChangedMethodLocationsForBaseline(
			UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit) throws StorageException {
		CoverageSourceQueryParameters coverageSource = CoverageSourceQueryParameters.NO_PARTITIONS;
		TimeIntervalBasedServiceQueryOptions timeInterval = new TimeIntervalBasedServiceQueryOptions(endCommit,
				baselineCommit);
		TgaRequestQueryOptions tgaParams = new TgaRequestQueryOptions();
		CommitDescriptor resolvedEndCommit = resolve(endCommit);

		TgaPathRequest tgaPathRequest = TgaPathRequest.createRequest(resolvedEndCommit, coverageSource, timeInterval,
				tgaParams, ETgaAssessmentType.CHURN, this.getIndexLayer(),
				this.serviceInfo.getPrimaryPublicId());

		List<AssessedTgaData.AssessedMethodData> changedMethods = tgaPathRequest
				.fetchAndAssessData(MethodInfoFilter.INCLUDE_NON_TRIVIAL_AND_TESTS).getChangedMethods(false);
		return changedMethods.stream().map(AssessedTgaData.AssessedMethodData::getLocation).toList();
	}

}
