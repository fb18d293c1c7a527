/*
 * Serves a GET endpoint that builds a metric treemap for a uniform path at an optional commit. The
 * framework fills a TreemapQueryOptions bean from the query string. The inherited
 * adjustTreemapQueryOptions then checks and completes it against the metric schema for the path
 * type. computeAndLayoutTreemapNode passes the completed options to a metric retrieval strategy
 * and a MetricTreemapBuilder. The adjust step must come first, because it sets the patterns, color
 * default and base color that the build step reads.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the ability to compute and access treemap data.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/treemap")
public class TreemapService extends TreemapServiceBase {

	/**
	 * Builds a treemap for the given metric. Accesses a project database and
	 * returns a treemap wrapped in a {@link TreeMapNode}.
	 *
	 * @see TreemapQueryOptions
	 */
	@GET
	@Operation(summary = "Get treemap", description = "Builds a treemap for the given metric.", tags = {
			"Treemap" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getMetricTreemap(@Parameter(description = "This parameter can be used to pass a timestamp giving " +
					"the time (in milliseconds since 1970) for which the " +
					"data should be provided." +
					" This can optionally be prefixed by the name of the branch, followed " +
					"by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build a treemap for", required = true, allowEmptyValue = true) @QueryParam(value = "uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions treemapParameters)
			throws StorageException, TreeMapBuilderException {
		try {
			// This fills includePattern, excludePattern, colorMetricDefaultValue and baseColor on
			// the options, which computeTreemapNode reads. It throws BadRequestException for a
			// non-numeric area metric or an unsupported color metric. Because
			// isColorMetricRequired returns true here, it also throws when no color-metric is
			// given.
			adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());
			return computeAndLayoutTreemapNode(treemapParameters, uniformPath, determineHistoryOption(commit), getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		} catch (AssertionError assertionError) {
			// Any AssertionError raised while adjusting or building becomes a 400 response that
			// quotes the requested path, instead of an unhandled error.
			throw new BadRequestException("The chosen path \"" + uniformPath + "\" is an invalid choice.",
					assertionError);
		}
	}

	/**
	 * Computes a treemap for the given metric.
	 *
	 * @param uniformPath       Uniform path to build treemap for
	 * @param treemapParameters Query string parameters.
	 * @return A tree map containing added child nodes.
	 */
	private static TreeMapNode computeTreemapNode(TreemapQueryOptions treemapParameters, UniformPath uniformPath,
												  HistoryAccessOption historyAccessOption, ProjectStorageSystem projectStorageSystem,
												  GlobalStorageSystem globalStorageSystem, User user)
			throws StorageException, TreeMapBuilderException {
		// These are the values set by post-processing. An exclude list that was not given compiles
		// to a null exclude pattern, which is passed on as null. The include list defaults to
		// ".*", so it normally arrives as the pattern "(.*)".
		MetricTreemapBuilderParameters parameters = new MetricTreemapBuilderParameters(treemapParameters.includePattern,
				treemapParameters.excludePattern, treemapParameters.colorMetricIndex,
				treemapParameters.colorMetricDefaultValue, treemapParameters.baseColor,
				treemapParameters.specifiedMinValue, treemapParameters.specifiedMaxValue,
				treemapParameters.isColorBlindModeEnabled());

		// getPartitions returns null while all-partitions is true, which is its default. It
		// returns the requested partition set only when that flag is false.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), treemapParameters.getPartitions(),
				projectStorageSystem, globalStorageSystem, user);

		// The area metric index goes to the builder directly rather than through the parameters
		// object.
		MetricTreemapBuilder metricTreemapBuilder = new MetricTreemapBuilder(metricRetrievalStrategy,
				historyAccessOption, treemapParameters.areaMetricIndex, parameters);
		return metricTreemapBuilder.buildTreeMap(uniformPath);
	}

	/**
	 * Computes a treemap for the given metric.
	 */
	public static TreeMapNode computeAndLayoutTreemapNode(TreemapQueryOptions treemapParameters,
														  UniformPath uniformPath, HistoryAccessOption historyAccessOption,
														  ProjectStorageSystem projectStorageSystem,
														  GlobalStorageSystem globalStorageSystem, User user)
			throws TreeMapBuilderException, StorageException {
		TreeMapNode topLevelRoot = computeTreemapNode(treemapParameters, uniformPath, historyAccessOption, projectStorageSystem,
				globalStorageSystem, user);
		return topLevelRoot;
	}

	/**
	 * Makes the color metric mandatory for this endpoint. A request that omits color-metric keeps
	 * the default index -1 and is rejected during adjustment.
	 */
	@Override
	protected boolean isColorMetricRequired() {
		return true;
	}
}
