/*
 * Answers search requests either as a paged result container or as a CSV download.
 * createSearchResult parses the query and collects hits from each project that
 * getVisibleSearchedProjects returns, using fillSearchHits and the static searchInProject. It can
 * add file-path hits from suggestions, then narrows hits to the requested path scope, sorts them
 * and cuts out one page. The instance fields searchHits, numberOfHits and currentPage, plus the
 * inherited project, are written during createSearchResult and read afterwards by
 * collectSearchResultsForCurrentPage and the treemap builder. For that reason the hit list must be
 * complete and filtered before paging or treemap building run. Each project search opens its own
 * inverted index, token, issue, log and spec item indices and hands them to the query.
 */
package com.melnevo.service.search;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.IRepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.commits.LogEntryResolver;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.SearchQuery.EQueryType;
import com.melnevo.service.search.SearchQuery.SearchHitLookupIndices;
import com.melnevo.service.search.result.CommitSearchFilter;
import com.melnevo.service.search.result.FileSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for searching the indexed code base, issues and commits.
 */
@Path("api/search")
public class SearchService extends SearchServiceBase {

	/** The overall number of hits retrieved when searching. */
	private int numberOfHits = 0;

	/** The search hits encountered during the search. */
	private final List<SearchHitBase> searchHits = new ArrayList<>();

	/** The page required to be retrieved. */
	private int currentPage = 1;

	/** The default number of search results to display per page. */
	private static final int DEFAULT_RESULTS_LIMIT_PER_PAGE = 10;

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * A limit of 0 means no page limit. collectSearchResultsForCurrentPage replaces it with the
	 * total hit count, which is how the CSV download gets every hit on page 1.
	 */
	private static final int NO_RESULTS_LIMIT = 0;

	@GET
	@Operation(summary = "Search code, issues, commits", description = "Provides the possibility to search the indexed code base.", tags = {
			"Project", "Issues", "Source Code" })
	@RequiresNoPermission(description = "The service will only search through projects visible to current user.")
	public SearchResultContainer getSearchResults(
			@Parameter(description = "The query string.") @QueryParam("query") String query,
			@Parameter(description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project,
			@Parameter(description = "Which page of the search results to return") @QueryParam("page") int page,
			@Parameter(description = "The maximum number of search results per page") @QueryParam("limit-per-page") Integer limitPerPage,
			@Parameter(description = "In which sources to search.") @QueryParam("source") Set<EQueryType> sources,
			@Parameter(description = "The sub-path to use as search scope (optional)") @QueryParam("path") @Nullable UniformPath uniformPath,
			@BeanParam @Nullable TreemapQueryOptions treemapRequestOptions) throws StorageException {
		// Only a missing parameter falls back to 10. An explicit 0 passes through and is treated
		// as no limit during paging.
		if (limitPerPage == null) {
			limitPerPage = DEFAULT_RESULTS_LIMIT_PER_PAGE;
		}

		// JAX-RS delivers an absent multi-valued query parameter as an empty set, and here that
		// case means searching all query types.
		if (sources.isEmpty()) {
			sources = EnumSet.allOf(EQueryType.class);
		}

		// Falling back to the code root guarantees createSearchResult the non-null path that its
		// @NonNull parameter requires.
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}

		// Treemap options are prepared against the scope and project only when the request
		// supplies them. Without them, no treemap is built later.
		if (treemapRequestOptions != null) {
			setAreaAndColorIndex(treemapRequestOptions, uniformPath, project);
		}
		return createSearchResult(query, project, page, sources, uniformPath, limitPerPage, treemapRequestOptions);
	}

	@GET
	@Path("csv")
	@Operation(summary = "Search code, issues, commits", description = "Provides the possibility to search the indexed code base.", tags = {
			"Project", "Issues", "Source Code" }, responses = {
					@ApiResponse(responseCode = "200", description = "The search results in csv format", content = @Content(mediaType = "text/csv", schema = @Schema(type = "string"))) })
	@RequiresNoPermission(description = "The service will only search through projects visible to current user.")
	@Produces("text/csv")
	public Response downloadSearchResultCsv(
			@Parameter(description = "The query string.", required = true) @QueryParam("query") String query,
			@Parameter(description = "In which source to search.", required = true) @QueryParam("source") EQueryType source,
			@Parameter(description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project,
			@Parameter(description = "The sub-path to use as search scope (optional)") @QueryParam("path") @Nullable UniformPath uniformPath)
			throws StorageException {
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}
		// The CSV export requests page 1 with no limit and exactly one source, so the whole result
		// list of that type lands in one container. Passing null options means no treemap is
		// built.
		SearchResultContainer results = createSearchResult(query, project, 1, Collections.singleton(source),
				uniformPath, NO_RESULTS_LIMIT, null);
		return SearchResultsCsvBuilder.createCsv(results, source);
	}

	private @Nullable FilteredTreeMapWrapper buildCodeSearchTreemapForResults(String query,
			Set<EQueryType> sources, @Nullable TreemapQueryOptions treemapRequestOptions, UniformPath path) {
		// A treemap is produced only when CODE is among the sources, a project was set by
		// createSearchResult, and options were given. In every other case the container carries
		// null.
		if (sources.contains(EQueryType.CODE) && project != null && treemapRequestOptions != null) {
			try {
				IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
						path.getType(), getProjectStorageSystem(project), getGlobalStorageSystem(), getUser(),
						new MetricSchemaRetrieverFactory(getProjectStorageSystem(project)));
				treemapRequestOptions.adjustTreemapRequestOptions(metricRetrievalStrategy.getMetricDirectorySchema(),
						false);
				// The builder receives the searchHits field itself. It therefore sees the hits
				// already scope-filtered and sorted by createSearchResult, because this method is
				// called only after those steps.
				RegularCodeSearchTreeMapBuilder codeSearchTreeMapBuilder = new RegularCodeSearchTreeMapBuilder(query,
						metricRetrievalStrategy, HistoryAccessOption.readHead(getDefaultBranchName(project)),
						treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricIndex,
						treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor, true,
						searchHits);
				return codeSearchTreeMapBuilder.getWrapper(path);
			} catch (TreeMapBuilderException | StorageException e) {
				LOGGER.error("Error building treemap for query " + query, e);
				return null;
			}

		}
		return null;
	}

	private SearchResultContainer createSearchResult(String searchQuery, PublicProjectId project, int page,
			Set<EQueryType> sources, @NonNull UniformPath path, int limitPerPage, @Nullable
	TreemapQueryOptions treemapRequestOptions) throws StorageException {
		// An empty query returns an empty container with zero hits and pages before any index is
		// opened or any instance state changes.
		if (StringUtils.isEmpty(searchQuery)) {
			return new SearchResultContainer(CollectionUtils.emptyList(), null, 0, 0, 0);
		}

		// The inherited project field is read later by getIncludedArchitectureFiles and
		// buildCodeSearchTreemapForResults, so it has to be set before either runs.
		this.project = project;

		fillSearchHits(SearchQuery.parse(searchQuery, sources));
		Set<String> includedArchitectureFiles = getIncludedArchitectureFiles(path);
		// Scope filtering applies only to CODE hits. Issue, commit and other hits survive for any
		// path, and a root path keeps everything.
		if (!path.isRoot()) {
			searchHits.removeIf(hit -> hit.getSource().getSourceType() == ESearchTokenSourceType.CODE
					&& !shouldFileBeIncludedInSearch(hit.getSource().getSourceName(), includedArchitectureFiles,
							path));
		}
		// File hits come from autocompletion suggestions fetched without a count limit. Only FILE
		// suggestions inside the scope are kept, each wrapped as a hit with a PATH source in the
		// suggestion's project.
		if (sources.contains(EQueryType.FILES)) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			Set<SearchAutocompletionService.SearchSuggestion> suggestions = determineFileSuggestions(searchQuery,
					NO_RESULTS_LIMIT, projectIndex, false);
			suggestions.stream().filter(suggestion ->
							suggestion.type() == SearchAutocompletionService.ESearchSuggestionType.FILE
									&& shouldFileBeIncludedInSearch(suggestion.title(), includedArchitectureFiles, path))
					.forEach(suggestion -> searchHits.add(new FileSearchHit(
							new SearchSource(ESearchTokenSourceType.PATH, suggestion.title()), suggestion.project())));
		}

		// Sorting by the hits' natural order happens before paging, so a given page number always
		// selects the same slice of the same sorted list.
		Collections.sort(searchHits);

		numberOfHits = searchHits.size();

		// The divisor is at least 1, so a limit of 0 yields one page per hit. For example, 23 hits
		// at 10 per page give ceil(2.3) = 3 pages, and 0 hits still give 1 page.
		int maxPage = Math.max(1, (int) Math.ceil((double) numberOfHits / Math.max(limitPerPage, 1)));
		currentPage = Math.max(1, page);
		// The requested page is clamped into 1..maxPage. For instance, page 0 becomes 1, and page
		// 7 becomes 3 when maxPage is 3.
		currentPage = Math.min(currentPage, maxPage);
		List<SearchResult> searchResultsForCurrentPage = collectSearchResultsForCurrentPage(limitPerPage,
				numberOfHits);
		// numberOfHits is read after paging, which may have lowered it for null or duplicate
		// results. maxPage, however, was computed from the count before that reduction.
		return new SearchResultContainer(searchResultsForCurrentPage,
				buildCodeSearchTreemapForResults(searchQuery, sources, treemapRequestOptions, path), numberOfHits,
				currentPage, maxPage);
	}

	private Set<String> getIncludedArchitectureFiles(UniformPath path) throws StorageException {
		// Non-architecture scopes need no file set because shouldFileBeIncludedInSearch then uses
		// a prefix test instead.
		if (!path.isArchitecturePath()) {
			return CollectionUtils.emptySet();
		}
		// For an architecture path, the allowed files are the source paths that
		// ArchitectureMetricsUtils derives from that path, read at the head of the project's
		// default branch.
		return ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path.toString(),
				getProjectStorageSystem(project),
				HistoryAccessOption.readHead(getDefaultBranchName(getProjectStorageSystem(project))));
	}

	private static boolean shouldFileBeIncludedInSearch(String filePath,
			Set<String> includedArchitectureFiles, UniformPath path) {
		// Architecture scopes need exact membership in the precomputed set. Other scopes keep any
		// file whose path string starts with the scope's string, so a scope of "src/main" keeps
		// "src/main/A.java".
		if (path.isArchitecturePath()) {
			return includedArchitectureFiles.contains(filePath);
		}
		return filePath.startsWith(path.toString());
	}

	private List<SearchResult> collectSearchResultsForCurrentPage(int limitPerPage, int overallHits)
			throws StorageException {
		ListMap<ESearchTokenSourceType, SearchHitBase> hitsByCategory = new ListMap<>();
		// Hits are grouped by source type, and each group keeps the sorted order of searchHits.
		searchHits.forEach(hit -> hitsByCategory.add(hit.getSource().getSourceType(), hit));
		List<SearchResult> searchResults = new ArrayList<>();
		int limit = limitPerPage;
		// The per-page limit shrinks to the total when it is 0 or when fewer hits exist than one
		// page holds. With 4 hits and a limit of 10, the limit becomes 4.
		if (limit == NO_RESULTS_LIMIT || overallHits < limitPerPage) {
			limit = overallHits;
		}

		Set<SearchResult> seenResults = new HashSet<>();
		// Paging is done separately inside each source type, so one page can hold up to limit
		// results from every type. With a limit of 10 on page 2, each type contributes its hits at
		// indices 10 to 19.
		for (ESearchTokenSourceType resultType : hitsByCategory.getKeys()) {
			List<SearchHitBase> hitsInCategory = hitsByCategory.getCollection(resultType);
			for (int i = 0; i < limit; i++) {
				int index = i + (currentPage - 1) * limit;
				if (index < hitsInCategory.size()) {
					SearchResult result = hitsInCategory.get(index).createSearchResult();
					// A hit may produce no result, and results already produced from an earlier
					// hit are skipped by SearchResult equality across all types. Each skipped hit
					// lowers the reported total.
					if (result != null && seenResults.add(result)) {
						searchResults.add(result);
					} else {
						// Every hit that has no (or an already seen) search result is not relevant so the hits of the
						// current page can be less than the total limit per page
						numberOfHits--;
					}
				}
			}
		}
		return searchResults;
	}

	private void fillSearchHits(SearchQuery query)
			throws StorageException {
		// The global project index is only used to turn each public project id into the internal
		// id that storage access needs.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// One alias lookup is created per request and shared by all searched projects, where it
		// resolves commit authors.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			// Hits from all projects are appended into the one shared list that later filtering
			// and paging operate on.
			searchHits.addAll(searchInProject(projectId, projectIndex.resolveToInternalId(projectId), query,
					getIndexLayer(), getPrivacyFilter(), userAliasLookup));
		}
	}

	/**
	 * Searches the given project for the query and returns the hits.
	 *
	 * @param privacyFilter
	 *            decides which commits the searching user may see as hits
	 * @param userAliasLookup
	 *            resolves the authors of commit hits
	 */
	public static Set<SearchHitBase> searchInProject(PublicProjectId publicProjectId,
			InternalProjectId internalProjectId, SearchQuery query, IndexLayer indexLayer,
			BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter, UserAliasLookup userAliasLookup)
			throws StorageException {
		CommitResolvingStorageSystem projectStorage = indexLayer.openProjectStorageSystem(internalProjectId);

		InvertedCodeSearchIndex invertedSearchIndex = projectStorage.openProjectIndex(InvertedCodeSearchIndex.class,
				null);
		SearchHitLookupIndices searchHitLookupIndices = openSearchHitLookupIndices(publicProjectId, internalProjectId,
				projectStorage, indexLayer, privacyFilter, userAliasLookup);

		// The query runs against the inverted code index and uses the lookup indices to turn raw
		// matches into typed hits. The result is a set, so identical hits within one project
		// appear once.
		return query.performSearch(invertedSearchIndex, searchHitLookupIndices);
	}

	private static SearchHitLookupIndices openSearchHitLookupIndices(PublicProjectId publicProjectId,
			InternalProjectId internalProjectId, CommitResolvingStorageSystem projectStorage, IndexLayer indexLayer,
			BiPredicate<IProjectId, IRepositoryLogEntry> privacyFilter, UserAliasLookup userAliasLookup)
			throws StorageException {
		// Token elements are read from the "content" index at the head of the project's default
		// branch.
		TokenElementIndex tokenElementIndex = projectStorage.openProjectIndex(TokenElementIndex.class,
				"content",
				HistoryAccessOption.readHead(getDefaultBranchName(projectStorage)));
		IssueIndex issueIndex = projectStorage.openProjectIndex(IssueIndex.class, null);
		RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
		Map<String, SpecItemIndex> specItemIndices = openSpecItemIndices(internalProjectId, projectStorage,
				indexLayer);

		// LogEntryResolver gets the alias lookup and the project storage so that commit hits can
		// be resolved. The privacy filter travels along with the indices.
		return new SearchHitLookupIndices(publicProjectId, tokenElementIndex, issueIndex, specItemIndices, logIndex,
				LogEntryResolver.of(userAliasLookup, projectStorage, publicProjectId, indexLayer), privacyFilter);
	}

	private BiPredicate<IProjectId, IRepositoryLogEntry> getPrivacyFilter() throws StorageException {
		// A new filter is built per call from the current user's name and permissions, so it
		// always reflects the requesting user.
		return new CommitSearchFilter(getGlobalStorageSystem(), getUser().getUsername(), getPermissions());
	}

	private static Map<String, SpecItemIndex> openSpecItemIndices(InternalProjectId internalProjectId,
			CommitResolvingStorageSystem projectStorage, IndexLayer indexLayer) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				internalProjectId, indexLayer);
		Map<String, SpecItemIndex> specItemIndices = new HashMap<>();

		// Each requirements-management connector gets its own spec item index, read at the head of
		// the branch that SpecItemIndex matches to that connector's id.
		for (String requirementManagementConnectorId : SpecItemIndex.getRequirementManagementConnectorIds(
				projectConfiguration)) {
			SpecItemIndex index = projectStorage.openProjectIndex(SpecItemIndex.class, HistoryAccessOption.readHead(
					SpecItemIndex.matchRequirementsManagementConnectorIdToBranchName(
							requirementManagementConnectorId)));
			specItemIndices.put(requirementManagementConnectorId, index);
		}

		String defaultBranchName = getDefaultBranchName(projectStorage);
		// Every repository connector is mapped to this single index from the default branch.
		// Because these puts come after the requirements loop, a repository connector sharing an
		// identifier with a requirements connector replaces its entry.
		SpecItemIndex codeSpecItemIndex = projectStorage.openProjectIndex(SpecItemIndex.class,
				HistoryAccessOption.readHead(defaultBranchName));
		for (ConnectorConfiguration repositoryConnector : projectConfiguration.getConnectorsByNames(
				ERepositoryConnector.getReadableNames())) {
			specItemIndices.put(repositoryConnector.getIdentifier(), codeSpecItemIndex);
		}
		return specItemIndices;
	}
}
