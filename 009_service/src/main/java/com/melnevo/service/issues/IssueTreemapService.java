/*
 * Builds an issue treemap for one project path, where each node carries the issues that a query
 * matched and that reference the node or something below it. The endpoint first resolves the
 * commit to a history option and runs the issue query. It then lists every metric directory path
 * under the requested path and builds a path-to-issues map in which every listed path has an entry
 * and each parent holds the issues of its descendants. That map feeds one of two builders, chosen
 * by the color metric index. Each builder's root node and two aggregate metrics are returned
 * together in a record for serialization.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.PathIssueIndex;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.RelatedIssuesTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.TreemapSummaryQueryOptions;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.RelatedIssuesMetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that provides a treemap for issues.
 */
@Path("api/projects/{project}/issues/treemap")
public class IssueTreemapService extends TreemapServiceBase {

	/**
	 * If this value is passed as the color metric parameter of a treemap service, the service will instead calculate
	 * how many issues reference each node of the treemap
	 */
	private static final int RELATED_ISSUES_COLOR_METRIC = -1;

	/**
	 * Steps run in a fixed order: options adjusted, history option resolved, issues queried, paths
	 * listed, issues mapped to paths, then one builder chosen and run on the requested path. Query
	 * errors surface as TreeMapBuilderException through getIssueIds.
	 */
	@GET
	@Operation(summary = "Get issue treemap", description = "Builds an issue treemap for the given parameters. If the "
			+ "color metric is set to -1, it calculates how many issues reference the given nodes, while any other "
			+ "valid color metric value calculates the corresponding metric for the nodes.", tags = "Treemap")
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			IssueContributor.IssuesLastUpdatedContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public RelatedIssuesMetricTreemapWrapper getIssueTreemap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be prefixed " +
					"by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build an issue treemap for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Issue query to build a treemap for") @QueryParam("query") String query,
			@Parameter(description = "Exclude files that are not referenced by issues") @QueryParam("exclude-non-referenced") boolean excludeNonReferencedFiles,
			@BeanParam TreemapSummaryQueryOptions treemapSummaryParameters,
			@BeanParam TreemapQueryOptions treemapParameters)
			throws StorageException, TreeMapBuilderException {
		// Adjusts the options for the path's type before the partitions and metric indices are
		// read further down.
		adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The query runs at the current time, not at the requested commit; only the path listing
		// and the path-issue lookup use historyAccessOption.
		List<MelnevoIssueId> issueIds = getIssueIds(query);
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), treemapParameters.getPartitions(), getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser());
		// Collected as a set, so a path reported by several directory entries becomes one key in
		// the issue map.
		Set<String> uniformPaths = metricRetrievalStrategy
				.getMetricDirectoryEntries(List.of(uniformPath.toString()), historyAccessOption).stream()
				.map(MetricDirectoryEntry::getUniformPath).collect(Collectors.toSet());

		// The requested path itself, not the listed paths, decides whether architecture mapping
		// applies.
		SetMap<String, MelnevoIssueId> issuesByPath = getIssuesByPath(issueIds, uniformPaths, historyAccessOption,
				uniformPath.toString());

		RelatedIssuesTreeMapNode rootNode;
		Object metricOverAll;
		Object metricOverIssueReferenced;
		// Example: an index of -1 takes the related-issues builder, which gets no color metric at
		// all; an index of 3 takes the metric builder, which passes 3 on as its color metric.
		if (treemapParameters.colorMetricIndex == RELATED_ISSUES_COLOR_METRIC) {
			IssueTreemapBuilder builder = computeTreemapNodeForRelatedIssues(metricRetrievalStrategy, issuesByPath,
					uniformPaths, historyAccessOption, treemapParameters, excludeNonReferencedFiles,
					treemapSummaryParameters);
			rootNode = builder.buildTreeMap(uniformPath);
			metricOverAll = builder.getMetricOverAll();
			metricOverIssueReferenced = builder.getMetricOverIssueReferenced();
		} else {
			RelatedIssuesMetricTreemapBuilder builder = computeTreemapNodeForMetric(metricRetrievalStrategy,
					issuesByPath, historyAccessOption, treemapParameters, excludeNonReferencedFiles,
					treemapSummaryParameters);
			rootNode = builder.buildTreeMap(uniformPath);
			metricOverAll = builder.getMetricOverAll();
			metricOverIssueReferenced = builder.getMetricOverIssueReferenced();
		}
		// The two metrics stay untyped here; they are taken from whichever builder ran, and each
		// may be null.
		return new RelatedIssuesMetricTreemapWrapper(rootNode, metricOverAll, metricOverIssueReferenced);
	}

	/**
	 * Opens the issue history index with no history option. Parsing and compilation failures are
	 * rethrown as TreeMapBuilderException, so the endpoint declares only that and
	 * StorageException.
	 */
	private List<MelnevoIssueId> getIssueIds(String query) throws StorageException, TreeMapBuilderException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

		List<MelnevoIssueId> issueIds;
		try {
			issueIds = QueryableEntityUtils.runIssueQuery(index, query,
					QueryableEntityUtils.QueryContext.ofTimestamp(getProjectStorageSystem(),
							serviceInfo.getGlobalStorageSystem(), serviceInfo.getUser(),
							StoredQueryIndex.EStoredQueryType.ISSUE, System.currentTimeMillis()));
		} catch (QueryParsingException | QueryCompilationException e) {
			throw new TreeMapBuilderException("Error in issue query", e);
		}
		return issueIds;
	}

	private SetMap<String, MelnevoIssueId> getIssuesByPath(List<MelnevoIssueId> issueIds, Set<String> uniformPaths,
			HistoryAccessOption historyAccessOption, String basePath) throws StorageException {
		SetMap<String, MelnevoIssueId> issuesByPath = new SetMap<>();
		// Ensure that we always get an entry for each contained node, even
		// if it has an empty set of issues
		for (String uniformPath : uniformPaths) {
			issuesByPath.addAll(uniformPath, Collections.emptySet());
		}
		// Unlike the issue history index, this index is opened at the requested history state.
		PathIssueIndex pathIssueIndex = openProjectIndex(PathIssueIndex.class, historyAccessOption);

		// Architecture paths need their metric paths translated before issues can be filed under
		// them; other paths are looked up directly.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(basePath)) {
			return getIssuesByPathForArchitecturePath(issueIds, historyAccessOption, basePath, pathIssueIndex,
					issuesByPath);
		}
		return getIssuesByPathForCodePath(issueIds, uniformPaths, pathIssueIndex, issuesByPath);
	}

	/**
	 * Looks up issues only for the listed paths and only among the queried issue ids. Each hit is
	 * merged into the pre-seeded map and then pushed up to every ancestor.
	 */
	private static SetMap<String, MelnevoIssueId> getIssuesByPathForCodePath(List<MelnevoIssueId> issueIds,
			Set<String> uniformPaths, PathIssueIndex pathIssueIndex, SetMap<String, MelnevoIssueId> issuesByPath)
			throws StorageException {
		SetMap<String, MelnevoIssueId> issuesByPathAffected = pathIssueIndex
				.getPathToIssueMappingForAffectedIssues(uniformPaths, issueIds);
		// Leaves are merged before propagation so that each leaf holds its own issues and not only
		// those of its children.
		issuesByPathAffected.forEach(entry -> issuesByPath.addAll(entry.getKey(), entry.getValue()));

		// update parents of leaves with each issueId, so that each parent accumulates the issues of its descendants
		for (Map.Entry<String, Set<MelnevoIssueId>> issuesForPath : issuesByPathAffected) {
			Set<MelnevoIssueId> issues = issuesForPath.getValue();
			String path = issuesForPath.getKey();
			for (MelnevoIssueId issue : issues) {
				updateParentsWithIssueId(issuesByPath, path, issue);
			}
		}
		return issuesByPath;
	}

	/**
	 * The path index is queried with metric paths, the keys of the recursive mapping, but every
	 * result is stored and propagated under the mapped architecture path. Example: if metric path
	 * m maps to architecture path x, issues found for m land under x and x's ancestors. A metric
	 * path with no mapping yields a null key.
	 */
	private SetMap<String, MelnevoIssueId> getIssuesByPathForArchitecturePath(List<MelnevoIssueId> issueIds,
			HistoryAccessOption historyAccessOption, String basePath, PathIssueIndex pathIssueIndex,
			SetMap<String, MelnevoIssueId> issuesByPath) throws StorageException {
		// Transform metric paths to architecture paths
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		Map<String, String> pathToArchitecturePath = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				basePath);
		SetMap<String, MelnevoIssueId> issuesByPathAffected = pathIssueIndex.getPathToIssueMappingForAffectedIssues(
				pathToArchitecturePath.keySet(), issueIds);

		issuesByPathAffected.forEach(
				entry -> issuesByPath.addAll(pathToArchitecturePath.get(entry.getKey()), entry.getValue()));

		// update parents of leaves with each issueId, so that each parent accumulates the issues of its descendants
		for (Map.Entry<String, Set<MelnevoIssueId>> issuesForPath : issuesByPathAffected) {
			Set<MelnevoIssueId> issues = issuesForPath.getValue();
			String path = pathToArchitecturePath.get(issuesForPath.getKey());
			for (MelnevoIssueId issue : issues) {
				updateParentsWithIssueId(issuesByPath, path, issue);
			}
		}
		return issuesByPath;
	}

	private static void updateParentsWithIssueId(SetMap<String, MelnevoIssueId> issuesByPath, String leafPath,
			MelnevoIssueId issueId) {
		String path = UniformPathUtils.getParentPath(leafPath);
		while (!issuesByPath.contains(path, issueId)) {
			issuesByPath.add(path, issueId);
			path = UniformPathUtils.getParentPath(path);
		}
	}

	/**
	 * Only constructs the builder; the caller runs buildTreeMap. Color settings are packed into
	 * one parameter object, while the area metric index and issue map are passed separately.
	 */
	private static RelatedIssuesMetricTreemapBuilder computeTreemapNodeForMetric(
			IMetricRetrievalStrategy metricRetrievalStrategy, SetMap<String, MelnevoIssueId> issuesByPath,
			HistoryAccessOption historyAccessOption, TreemapQueryOptions treemapParameters,
			boolean excludeNonReferencedFiles, TreemapSummaryQueryOptions treemapSummaryParameters) {
		// The color metric index reaching this point is never -1, since that value takes the other
		// branch.
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(treemapParameters.includePattern,
				treemapParameters.excludePattern, treemapParameters.colorMetricIndex,
				treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor,
				treemapParameters.specifiedMinValue, treemapParameters.specifiedMaxValue,
				treemapParameters.isColorBlindModeEnabled());

		return new RelatedIssuesMetricTreemapBuilder(metricRetrievalStrategy, historyAccessOption,
				treemapParameters.areaMetricIndex, parameters, issuesByPath, excludeNonReferencedFiles,
				treemapSummaryParameters);
	}

	/**
	 * Only constructs the builder. Unlike the metric variant, it gets no color metric index,
	 * min/max or color-blind mode. It does get the full set of listed paths along with the issue
	 * map.
	 */
	private static IssueTreemapBuilder computeTreemapNodeForRelatedIssues(
			IMetricRetrievalStrategy metricRetrievalStrategy, SetMap<String, MelnevoIssueId> issuesByPath,
			Set<String> uniformPaths, HistoryAccessOption historyAccessOption,
			TreemapQueryOptions treemapParameters, boolean excludeNonReferencedFiles,
			TreemapSummaryQueryOptions treemapSummaryParameters) {
		return new IssueTreemapBuilder(treemapParameters.includePattern, treemapParameters.excludePattern,
				metricRetrievalStrategy, historyAccessOption, treemapParameters.areaMetricIndex,
				treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor,
				issuesByPath, uniformPaths, excludeNonReferencedFiles, treemapSummaryParameters);
	}

	/**
	 * Wrapper used to encapsulate the treemap root node and metric overview when serializing.
	 *
	 * @param rootNode The tree map root node
	 * @param metricOverAll The aggregated metric for all files (including the ones not referenced by any issues, unless explicitly excluded).
	 * @param metricOverIssueReferenced The aggregated metric for all files referenced by an issue.
	 */
	public record RelatedIssuesMetricTreemapWrapper(
			@JsonProperty("rootNode") @Schema(description = "The treemap root node") RelatedIssuesTreeMapNode rootNode,

			@JsonProperty("metricOverAll")
			@Schema(description = "The aggregated metric for all files (including the ones not referenced by any issues, unless explicitly excluded). `null` if the aggregation of the selected metric type is not supported by this service.", implementation = MetricDirectoryEntry.MetricValue.class)
			@Nullable Object metricOverAll,

			@JsonProperty("metricOverIssueReferenced")
			@Schema(description = "The aggregated metric for files referenced by an issue. `null` if the aggregation of the selected metric type is not supported by this service.", implementation = MetricDirectoryEntry.MetricValue.class)
			@Nullable Object metricOverIssueReferenced
	) {
	}
}
