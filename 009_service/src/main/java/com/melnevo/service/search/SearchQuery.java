/*
 * Parses a whitespace-separated search string into distinct terms and runs them against an
 * inverted token index. Each term's tokens are filtered to the requested query types and grouped
 * by source, and only sources holding every term survive. Within a surviving source, each
 * occurrence of the first term starts a chain that picks, for every next term, a token within
 * MAX_DISTANCE of the previous pick. Each chain becomes a code, issue or commit hit, built with
 * the lookup indices.
 */
package com.melnevo.service.search;

import com.melnevo.index.comment_analysis.identifier.EStopWords;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

public class SearchQuery {

	/** Maximal value for the distance of tokens to be in one result. */
	private static final int MAX_DISTANCE = 200;

	private final EnumSet<EQueryType> queryTypes;

	/** Query text. */
	private final List<String> lowerCaseRawTerms = new ArrayList<>();

	/**
	 * Instances are made only through parse.
	 */
	private SearchQuery(EnumSet<EQueryType> queryTypes) {
		this.queryTypes = queryTypes;
	}

	/** Parses a search string to a SearchQuery object. */
	public static SearchQuery parse(String query, Set<EQueryType> sources) {
		// EnumSet.copyOf throws on an empty collection unless that collection is itself an
		// EnumSet.
		SearchQuery searchQuery = new SearchQuery(EnumSet.copyOf(sources));

		// Splitting on runs of whitespace and collecting into a HashSet drops duplicates, so "foo
		// bar foo" yields two terms whose order follows the set's iteration, not the input.
		HashSet<String> terms = CollectionUtils.asHashSet(query.trim().split("\\s+"));
		searchQuery.lowerCaseRawTerms.addAll(terms);
		return searchQuery;
	}

	/**
	 * Returns search hits for the given search terms.
	 */
	public Set<SearchHitBase> performSearch(InvertedCodeSearchIndex invertedSearchIndex,
											SearchHitLookupIndices searchHitLookupIndices) throws StorageException {
		if (lowerCaseRawTerms.isEmpty()) {
			return Collections.emptySet();
		}

		List<String> termsWithoutStopWords = lowerCaseRawTerms.stream()
				.filter(term -> !EStopWords.isAnyStopWord(term))
				.toList();
		// Stop words are removed before the index lookup, so they fetch no tokens.
		List<List<SearchToken>> tokenLists = invertedSearchIndex.getTokensByText(termsWithoutStopWords);

		// Wherever the filtered list has run out or differs from the raw term at position i, an
		// empty token list is inserted at i, padding tokenLists toward one list per raw term.
		for (int i = 0; i < lowerCaseRawTerms.size(); i++) {
			if (i >= termsWithoutStopWords.size() || !termsWithoutStopWords.get(i).equals(lowerCaseRawTerms.get(i))) {
				tokenLists.add(i, new ArrayList<>());
			}
		}

		// find the search sources that contain all the search terms
		List<ListMap<SearchSource, SearchToken>> groupedBySource = CollectionUtils
				.map(tokenLists, this::filterAndGroupBySource);
		// Starting from the first term's sources and retaining those of every other term leaves
		// only the sources that hold all terms. Any term whose token list is empty therefore
		// empties the set.
		Set<SearchSource> matchSources = new HashSet<>(groupedBySource.get(0).getKeys());


		for (int i = 1; i < groupedBySource.size(); i++) {
			matchSources.retainAll(groupedBySource.get(i).getKeys());
		}

		Set<SearchHitBase> hits = new HashSet<>();

		for (SearchSource source : matchSources) {
			// For each surviving source, every term's tokens in that source are passed in term
			// order.
			hits.addAll(createSearchHits(source,
					CollectionUtils.map(groupedBySource, grouped -> grouped.getCollection(source)),
					searchHitLookupIndices));
		}

		return hits;
	}

	/**
	 * Creates search hits for a given source if it contains all search terms.
	 */
	private static List<SearchHitBase> createSearchHits(SearchSource source,
														List<List<SearchToken>> tokensPerTerm,
														SearchHitLookupIndices searchHitLookupIndices) {
		List<List<SearchToken>> bestTokensList = determineClosestTokensList(tokensPerTerm);

		// This makes one hit per chain, which means one hit per occurrence of the first term in
		// this source.
		return CollectionUtils.map(bestTokensList, bestTokens ->
				createSearchHit(bestTokens, source, searchHitLookupIndices));
	}

	/**
	 * Creates a searchHit object based on the search source type of the given source.
	 */
	private static SearchHitBase createSearchHit(List<SearchToken> bestTokens, SearchSource source,
												 SearchHitLookupIndices searchHitLookupIndices) {
		PublicProjectId project = searchHitLookupIndices.projectId;
		return switch (source.getSourceType()) {
			// Code and path sources both become code hits. Spec items reuse the issue hit type but
			// pick their index by the connector id parsed from the source name.
			case CODE, PATH -> new CodeSearchHit(source, bestTokens, project, searchHitLookupIndices.tokenElementIndex);
			case ISSUE -> new IssueSearchHit<>(source, bestTokens, project, searchHitLookupIndices.issueIndex);
			case SPEC_ITEM -> new IssueSearchHit<>(source, bestTokens, project,
					searchHitLookupIndices.specItemIndices.get(
							MelnevoIssueId.fromInternalId(source.getSourceName()).getConnectorId()));
			case COMMIT -> new CommitSearchHit(source, bestTokens, project,
					searchHitLookupIndices);
		};
	}

	/**
	 * For each occurrence of the first token
	 * this method determines the best possible orders for the other token counts based on the distance to the
	 * first occurrence.
	 */
	private static List<List<SearchToken>> determineClosestTokensList(List<List<SearchToken>> searchTokensPerTerm) {
		for (List<SearchToken> tokens : searchTokensPerTerm) {
			// The lists are sorted by offset in place, and findBestMatch's binary search depends
			// on that order.
			tokens.sort(Comparator.comparingInt(SearchToken::getOffset));
		}

		List<List<SearchToken>> results = new ArrayList<>();
		for (SearchToken firstSearchToken : searchTokensPerTerm.get(0)) {
			expandTermTokens(firstSearchToken, searchTokensPerTerm)
					.ifPresent(results::add);
		}

		return results;
	}

	private static Optional<List<SearchToken>> expandTermTokens(SearchToken firstSearchToken,
																List<List<SearchToken>> tokensPerTerm) {
		List<SearchToken> result = new ArrayList<>();

		result.add(firstSearchToken);

		for (int i = 1; i < tokensPerTerm.size(); i++) {
			// Each term is matched against the token chosen for the previous term, not against the
			// first token, so a chain can move forward one step at a time.
			Optional<SearchToken> next = findBestMatch(CollectionUtils.getLast(result), tokensPerTerm.get(i));
			if (next.isEmpty()) {
				// If a term has no nearby token, the chain stops and the partial chain is still
				// returned, so this method never yields an empty Optional.
				return Optional.of(result);
			}

			result.add(next.get());
		}

		return Optional.of(result);
	}

	/**
	 * Finds the token in the offset-sorted {@code tokens} that follows {@code previous}, or otherwise the one
	 * preceding it, as long as its distance to {@code previous} is at most {@link #MAX_DISTANCE}.
	 */
	private static Optional<SearchToken> findBestMatch(SearchToken previous, List<SearchToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}

		int index = Collections.binarySearch(tokens, previous, Comparator.comparingInt(SearchToken::getOffset));
		if (index < 0) {
			// When no offset is equal, binarySearch returns -(insertionPoint) - 1, so this gives
			// insertionPoint - 1: the last token with a smaller offset, or -1 if there is none.
			// For example, previous at 100 and offsets [50, 120, 400] give insertion point 1 and
			// index 0; the token at 120 is 20 away, within 200, and is chosen.
			index = -index - 2;
		}

		// An equal offset leaves index on that token, so index + 1 is the token after it.
		if (index + 1 < tokens.size() && tokens.get(index + 1).getOffset() - previous.getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index + 1));
		} else if (index > 0 && index + 1 < tokens.size() && previous.getOffset() - tokens.get(index)
				.getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index));
		} else {
			return Optional.empty();
		}
	}

	public static int tokenDistance(List<SearchToken> tokens) {
		// The result is the span between the smallest and the largest offset; an empty list makes
		// getAsInt throw NoSuchElementException.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();
		return maxOffset - minOffset;
	}

	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		return switch (sourceType) {
			// Code and path tokens count under CODE, issue and spec-item tokens under ISSUES, and
			// commit tokens under COMMITS.
			case CODE, PATH -> queryTypes.contains(EQueryType.CODE);
			case ISSUE, SPEC_ITEM -> queryTypes.contains(EQueryType.ISSUES);
			case COMMIT -> queryTypes.contains(EQueryType.COMMITS);
		};
	}

	/**
	 * Tokens of a source type that was not requested are dropped here, before the per-source
	 * intersection in performSearch.
	 */
	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}
		return grouped;
	}

	@ExportToTypeScript
	public enum EQueryType {
		CODE("code"), ISSUES("issues"), COMMITS("commits"), FILES("commits");

		private final String id;

		EQueryType(String id) {this.id = id;}
	}

	/** Everything needed to associate a SearchSource with the corresponding object that it references. */
	public record SearchHitLookupIndices(PublicProjectId projectId, TokenElementIndex tokenElementIndex,
										 IssueIndex issueIndex, Map<String, SpecItemIndex> specItemIndices,
										 RepositoryLogIndex logIndex, LogEntryResolver logEntryResolver,
										 BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter) {
	}
}
