package com.melnevo.service.search;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;
import com.melnevo.service.metrics.schema.MetricSchemaService;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.search.SearchAutocompletionService.ESearchSuggestionType;
import com.melnevo.service.search.SearchAutocompletionService.SearchSuggestion;
import com.melnevo.wia.MelnevoIssueId;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for all search-related services (Search itself and autocompletion); these services have some
 * functionality in common
 */
public abstract class SearchServiceBase extends ApiBase {

	/**
	 * Joins the parts of revision and issue suggestion queries, e.g. "rev:abc1 • proj • repo"; a
	 * part containing this separator would make the query ambiguous.
	 */
	private static final String SUGGESTION_QUERY_SEPARATOR = " • ";

	/**
	 * The prefix to identify a file suggestion by a suggestion query. This is used in multi-project scenarios to
	 * identify the associated project.
	 */
	protected static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/**
	 * The prefix to identify a revision suggestion by a suggestion query. This is used in multi-project scenarios to
	 * identify the associated project.
	 */
	protected static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/**
	 * The prefix to identify an issue suggestion by a suggestion query. This is used in multi-project scenarios to
	 * identify the associated project.
	 */
	protected static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	/**
	 * The project for which to search; if null, search all projects
	 */
	protected @Nullable PublicProjectId project = null;

	/**
	 * A null project means every project the user can see is searched, not that nothing is
	 * searched.
	 */
	private boolean isGlobalSearch() {
		return project == null;
	}

	/**
	 * @return all {@link PublicProjectId}s that will be returned by this search; if this is a global search, this will
	 * be determined by the permissions of the user; otherwise this will contain only the single project for
	 * which a search is done; note that the returned list will only contain primary {@link PublicProjectId}s only
	 */
	protected List<PublicProjectId> getVisibleSearchedProjects() throws StorageException {
		if (isGlobalSearch()) {
			// Global search derives its scope from the user's visible projects, so no per-project
			// permission check is needed here.
			return ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		} else {
			// A single-project search must fail with a permission error rather than silently
			// return nothing, so VIEW is checked before the project is used.
			getPermissions().checkProjectPermission(project, EProjectPermission.VIEW);
			return Collections.singletonList(project);
		}
	}

	/**
	 * Determines up to {@code numSuggestions} matching file names for the given query
	 */
	protected Set<SearchSuggestion> determineFileSuggestions(String searchQuery, int numSuggestions,
															 ProjectIndex projectIndex,
															 boolean fileSearchOnlyPathMatches) throws StorageException {
		// Queries shorter than two characters or not parseable as a path return no suggestions,
		// which also keeps Paths.get from throwing below.
		if (searchQuery.length() < 2 || !FileSystemUtils.isValidPath(searchQuery)) {
			return Collections.emptySet();
		}

		String parentPath = null;
		Path filePath = Paths.get(searchQuery);
		// Only the last path segment is matched against the indices; a query like "src/Foo"
		// searches for "Foo" and keeps "src" as a parent filter.
		searchQuery = filePath.getFileName().toString();
		if (filePath.getParent() != null) {
			parentPath = filePath.getParent().toString();
		}

		Set<SearchSuggestion> suggestions = new HashSet<>();
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			// add suggestions from search tokens
			InvertedCodeSearchIndex invertedSearchIndex = getIndexLayer()
					.openNonHistorizedProjectIndex(InvertedCodeSearchIndex.class, projectInfo);
			// Tokens are stored lowercased, so the prefix must be lowercased too; the file-name
			// lookup below uses the query as typed.
			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(searchQuery.toLowerCase(), numSuggestions);

			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, projectId, suggestions);

			// add suggestions from existing files
			HistoryAccessOption historyAccessOption =
					HistoryAccessOption.readHead(getDefaultBranchName(projectInfo.getInternalId()));
			PathLookupIndex pathLookupIndex =
					getIndexLayer().openProjectIndex(projectInfo, PathLookupIndex.class, historyAccessOption);
			BasicTokenElementIndex tokenElementIndex =
					getIndexLayer().openProjectIndex(projectInfo, BasicTokenElementIndex.class, historyAccessOption);
			// This reads the head of the default branch, so files present only on other branches
			// are not suggested.
			List<String> paths = pathLookupIndex.lookupByFileNamePart(searchQuery);
			for (String path : paths) {
				// Filter out hidden elements
				BasicTokenElementInfo elementInfo = tokenElementIndex.getTokenElement(path);
				// Hidden elements are skipped even if their path matches, so they never appear as
				// suggestions.
				if (elementInfo != null && elementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
					continue;
				}

				// The parent filter is a plain substring test on the full path, so "src" also
				// matches "lib/src2/...".
				if (parentPath == null || path.contains(parentPath)) {
					suggestions.add(createFileSuggestion(projectId, path));
				}

				// A non-positive numSuggestions means no limit here, unlike the revision and issue
				// variants which return empty for it. The limit may already be exceeded by token
				// suggestions added above, since those are not capped per set.
				if (numSuggestions > 0 && suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/**
	 * Creates file suggestions or token suggestions (unless {@code onlyPathMatches == true} from the given list of
	 * {@link SearchToken}s (for which {@link SearchToken#getSourceName()} is a file path) and adds them to the given
	 * suggestions set.
	 */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
														 PublicProjectId project, Set<SearchSuggestion> suggestions) {
		for (SearchToken token : tokens) {
			// A path token yields a file suggestion and, unless restricted to paths, also a token
			// suggestion, so one token can add two entries.
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}

			if (!onlyPathMatches) {
				suggestions.add(new SearchSuggestion(ESearchSuggestionType.TOKEN, project, token.getText(), token.getText()));
			}
		}
	}

	/**
	 * @return A new {@link SearchSuggestion} for the given file path in the given project; the query is prefixed with
	 * {@link #FILE_SUGGESTION_QUERY_PREFIX} to enable the client to identify the associated project
	 */
	private static SearchSuggestion createFileSuggestion(PublicProjectId project, String path) {
		// The query embeds project and path, e.g. "file:proj/src/A.java", so the client can tell
		// which project a file belongs to in a global search.
		return new SearchSuggestion(ESearchSuggestionType.FILE, project, path,
				FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path);
	}

	/**
	 * Determines up to {@code numSuggestions} matching revisions for the given search query
	 */
	protected Set<SearchSuggestion> determineRevisionSuggestions(String searchQuery, int numSuggestions,
																 ProjectIndex projectIndex)
			throws StorageException {
		// Unlike file suggestions, zero or negative numSuggestions yields nothing here.
		if (searchQuery.length() < 2 || numSuggestions <= 0) {
			return Collections.emptySet();
		}

		Set<SearchSuggestion> suggestions = new HashSet<>();
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			RepositoryLogIndex index =
					getIndexLayer().openNonHistorizedProjectIndex(RepositoryLogIndex.class, projectInfo);
			// The end timestamp is incremented by one so the newest entry is included, which
			// implies an exclusive upper bound.
			List<RepositoryLogEntryAggregate> repositoryLogEntryAggregates = index.getEntries(index.getOldestTimestamp(),
					index.getNewestTimestamp() + 1);

			for (RepositoryLogEntryAggregate repositoryLogEntryAggregate : repositoryLogEntryAggregates) {
				String revision = repositoryLogEntryAggregate.getRevision();
				if (StringUtils.startsWithIgnoreCase(revision, searchQuery)) {
					suggestions.add(new SearchSuggestion(ESearchSuggestionType.REVISION, projectId, revision, REVISION_SUGGESTION_QUERY_PREFIX + revision + SUGGESTION_QUERY_SEPARATOR + projectId + SUGGESTION_QUERY_SEPARATOR + repositoryLogEntryAggregate.getPrimaryEntry().getRepositoryIdentifier()));
				}

				// Checked after every entry, so the result holds at most numSuggestions items
				// across all projects.
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/**
	 * Determines up to {@code numSuggestions} issue suggestions for the given search query
	 */
	protected Set<SearchSuggestion> determineIssueSuggestions(String searchQuery, int numSuggestions,
															  ProjectIndex projectIndex) throws StorageException {
		if (searchQuery.length() < 2 || numSuggestions <= 0) {
			return Collections.emptySet();
		}

		Set<SearchSuggestion> suggestions = new HashSet<>();
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			IssueIndex index = getIndexLayer().openNonHistorizedProjectIndex(IssueIndex.class, projectInfo);
			List<String> connectorIds = index.getAllConnectorIds();
			List<MelnevoIssueId> issueIds = new ArrayList<>();
			for (String connectorId : connectorIds) {
				// Prefix matching is done per connector; results from all connectors are collected
				// before the limit is applied.
				issueIds.addAll(index.getAllKeysStartingWith(connectorId, searchQuery));
			}

			for (MelnevoIssueId issue : issueIds) {
				suggestions.add(new SearchSuggestion(ESearchSuggestionType.ISSUE, projectId, issue.getExternalId(),
						ISSUE_SUGGESTION_QUERY_PREFIX + issue + SUGGESTION_QUERY_SEPARATOR + projectId));

				// The limit counts suggestions across all projects, so later projects may
				// contribute nothing.
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/**
	 * Modify the given {@code treemapRequestOptions} to set the area and color index to the default values ("Lines of
	 * Code") if no indices are provided
	 */
	protected void setAreaAndColorIndex(TreemapQueryOptions treemapRequestOptions, UniformPath uniformPath,
										PublicProjectId project) throws StorageException {
		// -1 marks an unset area index; the color index is overwritten too, even if it was set.
		if (treemapRequestOptions.areaMetricIndex == -1) {
			List<AnalysisProfile> allAnalysisProfiles =
					openGlobalIndex(AnalysisProfileIndex.class).getAllProfiles();

			MetricDirectorySchema schema;
			// This tests the parameter, not the field of the same name, so callers decide between
			// the merged and the per-project schema.
			if (project == null) {
				//get merged metric schema from all accessible projects
				List<MetricDirectorySchema> schemas =
						GlobalMetricSchemaService.getMergedMetricDirectorySchemas(getGlobalStorageSystem(), getUser(),
								allAnalysisProfiles, List.of(uniformPath));
				// Only one path is requested, so the first merged schema is the one for that path.
				schema = schemas.get(0);
			} else {
				//get metric schema of the given project
				schema = MetricSchemaService.getSchema(UniformPath.EType.CODE, getProjectStorageSystem(project),
						getGlobalStorageSystem(), getUser());
			}

			// The metric is looked up by its display name; if the name is absent from the schema
			// the index returned is what getValuePosition yields for a missing key.
			int locIndex = schema.getValuePosition("Lines of Code");
			treemapRequestOptions.areaMetricIndex = locIndex;
			treemapRequestOptions.colorMetricIndex = locIndex;
		}
	}
}
