package com.melnevo.service.dashboard.widgets;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.dashboard.widgets.CodeCityNode;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * REST endpoint that renders a code city, a treemap whose boxes also get a height from a third
 * metric.
 */
@Path("api/projects/{project}/code-city")
public class CodeCitiesService extends TreemapServiceBase {

	/**
	 * Creates a tree map using the given parameters at the given commit for the
	 * given path.
	 *
	 * @param uniformPath     the uniform path to the element for which the tree map
	 *                        should be built.
	 * @param treemapParameters    the query options for the treemap.
	 * @throws StorageException         if anything goes wrong while retrieving data
	 *                                  from the store.
	 * @throws TreeMapBuilderException if the parameters could not be matched to
	 *                                  the store.
	 * @param commit       the commit as {@code branch:timestamp} or just
	 *                                  {@code timestamp}.
	 */
	@GET
	@Operation(summary = "Get code city", description = "Builds a code city for the given path.", tags = {
			"Dashboards", "Treemap" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CodeCityNode getCodeCities(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds "
					+ "since 1970) for which the data should be provided. This can optionally be prefixed by the name "
					+ "of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build a code city for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam TreemapQueryOptions treemapParameters,
			@Parameter(description = "The index for the metric used to determine the height of the" +
					" displayed nodes.") @QueryParam("height-metric") int heightMetricIndex)
			throws StorageException, TreeMapBuilderException {
		// Adjusts the query options to the path type before the builder reads them, so the area,
		// color and pattern fields must not be read before this call.
		adjustTreemapQueryOptions(treemapParameters, uniformPath.getType());

		// The commit descriptor is turned into a history access option here; a descriptor of only
		// a timestamp or of "branch:timestamp" are both accepted.
		return computeRootTreemapNode(treemapParameters, heightMetricIndex, uniformPath,
				determineHistoryOption(commit));
	}

	/** Creates a code city for the given uniform path. */
	private CodeCityNode computeRootTreemapNode(TreemapQueryOptions treemapOptions, int heightMetricIndex,
			UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The retrieval strategy depends on the path type, so the same builder can serve different
		// kinds of uniform paths.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(),
				getProjectStorageSystem(),
				getGlobalStorageSystem(),
				getUser()
		);
		// Area, color, patterns and color-blind mode come from the shared treemap options, while
		// only the height metric index comes from the separate query parameter.
		CodeCityBuilder codeCityBuilder = new CodeCityBuilder(treemapOptions.includePattern,
				treemapOptions.excludePattern,
				metricRetrievalStrategy, historyAccessOption, treemapOptions.areaMetricIndex,
				treemapOptions.colorMetricIndex,
				heightMetricIndex, treemapOptions.colorMetricDefaultValue, treemapOptions.baseColor,
				treemapOptions.isColorBlindModeEnabled());
		return codeCityBuilder.buildTreeMap(uniformPath);
	}
}
