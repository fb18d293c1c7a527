/*
 * Serves a treemap for a requested path in which the files named in the query's matchedTypes set
 * are colored in. The query options are first adjusted to the type of the requested path. They are
 * then copied into builder parameters together with a metric retrieval strategy and the history
 * access for the requested commit. MatchedTypesTreeMapBuilder builds the tree from these. Any
 * AssertionError raised on the way is reported as an invalid path choice with status 400.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.metrics.treemap.builder.MatchedTypesTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns a treemap for matched types.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/matchedtypes/treemap")
public class MatchedTypesTreeMapService extends TreemapServiceBase {

	/**
	 * Generates a treemap for the given uniform path in which the matched types are colored in.
	 */
	@GET
	@Operation(summary = "Get treemap for matched types", description = "Builds a treemap for matched types.", tags = "Treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getMatchedTypesTreemap(@Parameter(
			description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for"
					+ " which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
	@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build a treemap for", required = true, allowEmptyValue = true)
			@QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Files that are matched by the component. These files will be colored in.", required = true)
			@QueryParam("matchedTypes") Set<String> matchedTypes,
			@BeanParam TreemapQueryOptions treemapParameters) throws StorageException, TreeMapBuilderException {

		try {
			// Adjustment happens before the options are read in computeTreemapNode, so the builder
			// sees the adjusted values.
			adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());
			return computeTreemapNode(treemapParameters, uniformPath, commit, matchedTypes);
		} catch (AssertionError e) {
			throw new BadRequestException("The chosen path \"" + uniformPath + "\" is an invalid choice!", e);
		}
	}

	/**
	 * Translates the request options into builder inputs and runs the build for one path.
	 */
	private TreeMapNode computeTreemapNode(TreemapQueryOptions treemapParameters,
			UniformPath uniformPath, UnresolvedCommitDescriptor commit, Set<String> matchedTypes)
			throws TreeMapBuilderException, StorageException {
		// The pattern, color metric, default value, base color, value bounds and color-blind flag
		// are copied as they are; the area metric index is not part of this object and goes to the
		// builder directly.
		MetricTreemapBuilderParameters mapBuilderParameters = new MetricTreemapBuilderParameters(
				treemapParameters.includePattern, treemapParameters.excludePattern,
				treemapParameters.colorMetricIndex, treemapParameters.colorMetricDefaultValue,
				treemapParameters.baseColor, treemapParameters.specifiedMinValue, treemapParameters.specifiedMaxValue,
				treemapParameters.isColorBlindModeEnabled());

		// Unlike the findings treemap, the strategy here receives the requested partitions, so
		// only data from those partitions feeds the tree.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), treemapParameters.getPartitions(), getProjectStorageSystem(),
						getGlobalStorageSystem(), getUser());

		// An unset commit is passed through to determineHistoryOption, which decides which state
		// is read.
		MatchedTypesTreeMapBuilder mapBuilder = new MatchedTypesTreeMapBuilder(metricRetrievalStrategy,
				determineHistoryOption(commit), treemapParameters.areaMetricIndex, mapBuilderParameters,
				matchedTypes);

		// The result is the tree for the requested path; the file names in matchedTypes decide
		// which files are colored.
		return mapBuilder.buildTreeMap(uniformPath);
	}
}
