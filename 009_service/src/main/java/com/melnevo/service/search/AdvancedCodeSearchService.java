/*
 * Serves a project-scoped regex code search over the token index, returning either a JSON match
 * list plus treemap or a CSV download. Both endpoints call getMatchListResult. It walks the
 * non-architecture files under the requested path in batches, deletes tokens of unwanted classes,
 * runs the pattern on the remaining text and maps each hit back to raw offsets and 1-based lines.
 * The JSON endpoint passes the complete, unlimited list to AdvancedCodeSearchTreeMapBuilder, so
 * the treemap counts every hit, and only then cuts the list to the preview size. Hits travel as
 * CodeSearchMatchResult values, wrapped for the response in CodeSearchResultsWrapper.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.audit.AuditUtils;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.CsvServiceUtils;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.SearchHitLocation;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.supercsv.io.CsvListWriter;

@Path("api/projects/{project}/audit/code-search")
@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
public class AdvancedCodeSearchService extends SearchServiceBase {

	/**
	 * Lists the code search match results and builds a treemap accordingly.
	 */
	@GET
	@Path("match-list-and-treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "List the code search match results and returns a treemap.",
			description = "Lists all code search matches result including path and line numbers for a given search term and a max result size. " +
					"Additionally, return a treemap.",
			tags = "Audit")
	public CodeSearchResultsWrapper getCodeSearchMatchResultAndTreemap(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "The project ID.") @PathParam("project") PublicProjectId projectId,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@Parameter(required = true) @QueryParam("search-term") String searchTerm,
			@QueryParam("token-classes") Set<ETokenClass> tokenClasses,
			@QueryParam("is-color-gradation-active") boolean isColorGradationActive,
			@Parameter(description = "Result list size limit (or 0 for no limit)")
			@QueryParam("preview-size") int previewSize,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException, TreeMapBuilderException {

		// A negative preview size or an empty term returns before any index access, with an empty
		// list and no treemap.
		if (previewSize < 0 || StringUtils.isEmpty(searchTerm)) {
			return new CodeSearchResultsWrapper(Collections.emptyList(), null);
		}
		// An empty token-class set means no filtering. Without this widening,
		// determineFilteredTokens would delete every token, and only characters outside tokens
		// would be searched.
		if(tokenClasses.isEmpty()) {
			tokenClasses = EnumSet.allOf(ETokenClass.class);
		}
		// The term is compiled as a Java regex, so an invalid expression throws
		// PatternSyntaxException here. No size limit is passed because the treemap must see every
		// match, not just the preview.
		List<CodeSearchMatchResult> matchListResult = getMatchListResult(
				uniformPath,
				Pattern.compile(searchTerm),
				tokenClasses,
				Integer.MAX_VALUE,
				commit
		);
		// With no hits the treemap is not built and null is sent in its place.
		if (matchListResult.isEmpty()) {
			return new CodeSearchResultsWrapper(matchListResult, null);
		}
		FilteredTreeMapWrapper treemap = buildTreemapWithResults(commit, uniformPath, treemapRequestOptions, searchTerm, isColorGradationActive, matchListResult, projectId);
		// Zero means no limit. Example: previewSize 10 with 250 matches gives a treemap built from
		// all 250 and a list of the first 10.
		int previewListSize = previewSize == 0 ? Integer.MAX_VALUE : previewSize;
		return new CodeSearchResultsWrapper(matchListResult.stream().limit(previewListSize).toList(), treemap);
	}

	// Prepares the treemap options against the metric schema for the path's type. It then hands
	// the full match list to the builder, which counts hits per file instead of searching again.
	private FilteredTreeMapWrapper buildTreemapWithResults(UnresolvedCommitDescriptor commit, UniformPath uniformPath,
			TreemapQueryOptions treemapRequestOptions, String searchTerm, boolean isColorGradationActive, List<CodeSearchMatchResult> matchListResult, PublicProjectId project)
			throws StorageException, TreeMapBuilderException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
						getUser(),  new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// Area and color indices are set first so that adjustTreemapRequestOptions works on them
		// together with the retrieved schema.
		setAreaAndColorIndex(treemapRequestOptions, uniformPath, project);
		treemapRequestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(), false);
		// This is the same "content" token index the match list was read from, opened with the
		// same history option derived from the commit.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		AdvancedCodeSearchTreeMapBuilder codeSearchTreeMapBuilder = new AdvancedCodeSearchTreeMapBuilder(
				treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				metricRetrievalStrategy,
				historyAccessOption,
				treemapRequestOptions.areaMetricIndex,
				treemapRequestOptions.colorMetricIndex,
				treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor,
				searchTerm,
				tokenIndex,
				isColorGradationActive,
				matchListResult
		);

		return codeSearchTreeMapBuilder.getWrapper(uniformPath);
	}

	/**
	 * Gets the CSV of the returned list.
	 */
	@GET
	@Path("export")
	@Operation(summary = "export code search result",
			description = "Downloads code search matches result list as CSV", tags = "Audit")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response exportCodeMatchResult(
			@Parameter(description = "Uniform path to retrieve files for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(required = true) @QueryParam("search-term") String searchTerm,
			@QueryParam("token-classes") Set<ETokenClass> tokenClasses,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// Export searches without a size limit. Unlike the JSON endpoint, it neither checks for an
		// empty term nor widens an empty token-class set.
		List<CodeSearchMatchResult> matchListResult = getMatchListResult(
				uniformPath,
				Pattern.compile(searchTerm),
				tokenClasses,
				Integer.MAX_VALUE,
				commit
		);
		// Links are created with a null commit descriptor, independent of the t parameter used for
		// the search.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				serviceInfo.getRequestBaseUri().toString(),
				serviceInfo.getPrimaryPublicId(),
				(UnresolvedCommitDescriptor) null
		);
		// The download name is match_result- followed by the search term made file-name safe. Rows
		// are written through the callback.
		return CsvServiceUtils.createCsvResponse("match_result-" + FileSystemUtils.toValidFileName(searchTerm),
				writer -> createCsvContent(matchListResult, (CsvListWriter) writer, linkProvider));
	}

	// Writes one header row, then one row per match in list order: matched text, path, 1-based
	// start line, raw start offset, and a link to the match's line region.
	private static void createCsvContent(List<CodeSearchMatchResult> matchListResult, CsvListWriter writer,
			MelnevoCommitLinkProvider linkProvider)
			throws IOException {
		writer.writeHeader("Match Region", "File Location", "Line Number", "Offset", "Link to Location");
		for (CodeSearchMatchResult result : matchListResult) {
			String url = linkProvider.createLinkToFile(result.uniformPath, result.lineBasedRegion);
			writer.write(result.matchRegion, result.uniformPath, result.lineBasedRegion.getStart(), result.hitLocation.getOffset(), url);
		}
	}

	/**
	 * Returns the list of match result given the pattern given.
	 *
	 * @param uniformPath The uniform path considered
	 * @param searchPattern The pattern to match with the filtered file content
	 * @param tokenClasses The token classes to keep, others will be filtered out
	 * @param sizeLimitOrZero If positive, abort after this many results.
	 */
	private List<CodeSearchMatchResult> getMatchListResult(
			UniformPath uniformPath,
			Pattern searchPattern,
			Set<ETokenClass> tokenClasses,
			int sizeLimitOrZero,
			UnresolvedCommitDescriptor commit
	) throws StorageException {
		// Candidate paths are the sub-paths of the requested one at the commit's history option,
		// with architecture files dropped before searching.
		HistoryAccessOption histOpt = determineHistoryOption(commit);
		List<UniformPath> uniformPaths = CollectionUtils
				.filter(AuditUtils.getSubUniformPaths(serviceInfo, histOpt, uniformPath), path -> {
					String pathString = path.toString();
					return !UniformPathUtils.isArchitectureFile(pathString);
				});

		// Zero means unlimited. A positive value also caps each file's own hit stream in
		// getMatchesInPath.
		int sizeLimit;
		if (sizeLimitOrZero == 0) {
			sizeLimit = Integer.MAX_VALUE;
		} else {
			sizeLimit = sizeLimitOrZero;
		}

		// Each path is resolved to its code path, the form passed to the token index below.
		List<UniformPath> codePaths = CollectionUtils.map(uniformPaths, UniformPath::resolveToCodePath);

		// we load the token element infos in batches, to avoid loading all of them into memory at once.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content", histOpt);
		List<CodeSearchMatchResult> results = new ArrayList<>();
		// Paths are looked up in batches of 500. A batch may contain null entries, which
		// getMatchesInPath turns into no hits.
		for (List<UniformPath> pathsInBatch : Lists.partition(codePaths, 500)) {
			List<@Nullable TokenElementInfo> tokenElementsInBatch = tokenIndex.getTokenElementsForPaths(pathsInBatch);
			for (TokenElementInfo elementsInBatch : tokenElementsInBatch) {
				results.addAll(getMatchesInPath(elementsInBatch, searchPattern, tokenClasses, sizeLimit));
				// The limit is checked only after a whole file, so a file can overshoot it and the
				// list is cut back. Example: limit 100 with 95 hits so far, and the next file
				// gives 20; the total is 115 and the first 100 are returned.
				if (results.size() >= sizeLimit) {
					return results.stream().limit(sizeLimit).toList();
				}
			}
		}
		return results;
	}

	/**
	 * <p>
	 * get matches for path but constructing offset between raw token text and filtered token text.
	 * </p>
	 *
	 * @param tokenElementInfo the document to scan
	 * @param searchPattern    the pattern to match
	 * @param tokenClasses     the set of token classes to look at
	 * @param limit
	 * 			maximum result count
	 */
	private static List<CodeSearchMatchResult> getMatchesInPath(
			@Nullable TokenElementInfo tokenElementInfo,
			Pattern searchPattern,
			Set<ETokenClass> tokenClasses,
			int limit
	) {
		// Null entries from the batch lookup yield no hits for that path.
		if (tokenElementInfo == null) {
			return CollectionUtils.emptyList();
		}
		StringOffsetTransformer offsetTransformer = determineFilteredTokens(tokenClasses, tokenElementInfo.getRawTokens());
		return getMatchesInPath(tokenElementInfo.getText(), searchPattern, tokenElementInfo.getUniformPath(),
				offsetTransformer, limit);
	}

	// Matching runs on the filtered text, but line offsets come from the raw text, because hit
	// offsets are mapped back to raw positions before lines are looked up. Each file yields at
	// most limit hits.
	private static List<CodeSearchMatchResult> getMatchesInPath(String rawText, Pattern pattern, String path,
			StringOffsetTransformer offsetTransformer, int limit) {
		String filteredText =offsetTransformer.filterString(rawText);
		List<Integer> lineOffsets = getLineOffsets(rawText);
		return pattern.matcher(filteredText)
				.results()
				.limit(limit)
				.map(hit -> constructMatchResult(path, offsetTransformer, lineOffsets, hit))
				.toList();
	}

	private static CodeSearchMatchResult constructMatchResult(
			String path, 
			StringOffsetTransformer offsetTransformer,
			List<Integer> lineOffsets, 
			MatchResult hit) {
		// Both ends of the hit are mapped from filtered to raw positions through the deletions, so
		// the reported offsets and lines point into the original file.
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(hit.start());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(hit.end());
		// getLineFromOffset is 0-based, so 1 is added to get the line numbers stored in the
		// region.
		int startLine = getLineFromOffset(lineOffsets, rawStartOffset) + 1;
		int endLine = getLineFromOffset(lineOffsets, rawEndOffset) + 1;
		// The stored length is that of the matched filtered text. It can differ from the raw
		// distance between the two mapped offsets when deleted tokens lay inside the match.
		SearchHitLocation hitLocation = new SearchHitLocation(rawStartOffset, hit.group().length());
		return new CodeSearchMatchResult(hit.group(), path, new LineBasedRegion(startLine, endLine), hitLocation);
	}

	/** returns the number of the line containing the given offset (0 based), given all line offsets in the text */
	private static int getLineFromOffset(List<Integer> lineOffsets, int offset) {
		// lineOffsets holds newline positions in ascending order. On a miss, binarySearch returns
		// -(insertion point) - 1, and the insertion point equals the number of newlines before the
		// offset, which is the 0-based line. Example: with newlines at 5 and 12, offset 7 gives -2
		// and then 1, the second line. Offset 5 hits the newline itself and gives 0, so a newline
		// belongs to the line it ends.
		int index = Collections.binarySearch(lineOffsets, offset);
		if (index < 0) {
			return -index -1;
		}
		return index;
	}

	private static StringOffsetTransformer determineFilteredTokens(Set<ETokenClass> tokenClasses,
			List<IToken> rawTokens) {
		// Creates one deletion per token whose class is not kept; characters not covered by any
		// token are never deleted. The end is getEndOffset() + 1, which turns the token's last
		// index into the exclusive end of the deletion.
		List<Deletion> filterDeletions = rawTokens.stream()
			.filter(token -> !tokenClasses.contains(token.getType().getTokenClass()))
			.map(token -> new Deletion(token.getOffset(), token.getEndOffset() + 1, false))
			.toList();
		return new StringOffsetTransformer(filterDeletions);
	}

	/** get offset positions of all the line breaks in the given text */
	private static List<Integer> getLineOffsets(String rawText) {
		// Positions are collected after line separators are normalized. They come out in ascending
		// order, as binarySearch in getLineFromOffset requires.
		return Pattern.compile("\n")
				.matcher(StringUtils.normalizeLineSeparatorsPlatformIndependent(rawText))
				.results()
				.map(MatchResult::start)
				.toList();
	}

	/**
	 * Wraps the return value of {@link #getCodeSearchMatchResultAndTreemap(UniformPath, PublicProjectId, TreemapQueryOptions, String, Set, boolean, int, UnresolvedCommitDescriptor)}
	 * for the list and the treemap representation
	 */
	static class CodeSearchResultsWrapper {
		private static final String MATCH_LIST_RESULTS_PROPERTY = "matchListResults";

		private static final String MATCHES_TREEMAP_PROPERTY = "matchesTreemap";

		@JsonProperty(MATCH_LIST_RESULTS_PROPERTY)
		private final List<CodeSearchMatchResult> matchListResults;
		/**
		 * Null when the search found nothing or the request returned early.
		 */
		@JsonProperty(MATCHES_TREEMAP_PROPERTY)
		private final @Nullable FilteredTreeMapWrapper matchesTreemap;

		@JsonCreator
		public CodeSearchResultsWrapper(
				@JsonProperty(MATCH_LIST_RESULTS_PROPERTY) List<CodeSearchMatchResult> matchListResults,
				@JsonProperty(MATCHES_TREEMAP_PROPERTY) @Nullable FilteredTreeMapWrapper matchesTreemap) {
			this.matchListResults = matchListResults;
			this.matchesTreemap = matchesTreemap;
		}

		public List<CodeSearchMatchResult> getMatchListResults() {
			return matchListResults;
		}

		public @Nullable FilteredTreeMapWrapper getMatchesTreemap() {
			return matchesTreemap;
		}
	}

	/**
	 * Wraps the result of a successful code search
	 */
	static class CodeSearchMatchResult {

		private static final String MATCH_REGION_PROPERTY = "matchRegion";
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String LINE_BASED_REGION_PROPERTY = "lineBasedRegion";
		private static final String HIT_PROPERTY = "hit";
		// matched text
		@JsonProperty(MATCH_REGION_PROPERTY)
		private final String matchRegion;
		// file path
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;
		// line based region code match was found in
		@JsonProperty(LINE_BASED_REGION_PROPERTY)
		private final LineBasedRegion lineBasedRegion;
		/**
		 * Holds the raw start offset of the hit and the length of the matched filtered text.
		 */
		@JsonProperty(HIT_PROPERTY)
		private final SearchHitLocation hitLocation;

		@JsonCreator
		CodeSearchMatchResult(
				@JsonProperty(MATCH_REGION_PROPERTY) String matchRegion,
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(LINE_BASED_REGION_PROPERTY) LineBasedRegion lineBasedRegion,
				@JsonProperty(HIT_PROPERTY) SearchHitLocation hitLocation) {
			this.matchRegion = matchRegion;
			this.uniformPath = uniformPath;
			this.lineBasedRegion = lineBasedRegion;
			this.hitLocation = hitLocation;
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}

		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			// equals and hashCode both use all four fields, so two hits differ if any one of text,
			// path, region or location differs.
			if (other instanceof CodeSearchMatchResult that) {
				return Objects.equals(lineBasedRegion, that.lineBasedRegion) &&
						Objects.equals(matchRegion, that.matchRegion) &&
						Objects.equals(getUniformPath(), that.getUniformPath()) &&
						Objects.equals(hitLocation, that.hitLocation);
			}

			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(matchRegion, getUniformPath(), lineBasedRegion, hitLocation);
		}
	}
}
