/*
 * Serves a GET endpoint that returns a filtered treemap for a uniform path, colored either by
 * top-level components or by languages. The public method gets a metric directory schema from a
 * retrieval strategy chosen by the path's type. It post-processes the query options against that
 * schema and turns the commit into a history access option. A private helper then builds a
 * CodeComponentsTreeMapBuilder and attaches the builder's legend color mapping to the wrapper it
 * returns.
 */
package com.melnevo.service.audit;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Answers REST calls related to treemaps in the audit perspective */
@Path("api/projects/{project}/audit/code-components-treemap/")
public class CodeComponentsTreeMapService extends ApiBase {

	private static final String PARAM_NAME_HIGHLIGHT_COLOR = "highlight-color";
	private static final String PARAM_NAME_HIGHLIGHT_TERM = "highlight-term";

	/**
	 * Description texts appear only in the generated OpenAPI documentation and do not affect
	 * request handling.
	 */
	private static final String PARAM_DESCRIPTION_HIGHLIGHT_COLOR = "Color (as 6-digit hex value without preceding #) for highlighted components.";

	private static final String PARAM_DESCRIPTION_HIGHLIGHT_TERM = "Pattern to color only matching components.";
	/**
	 * Name of the boolean switch that selects between coloring components and coloring languages.
	 */
	private static final String PARAM_NAME_IS_SHOW_COMPONENTS = "is-show-components";
	private static final String PARAM_DESCRIPTION_IS_SHOW_COMPONENTS = "Specifies whether top-level components should be colored or whether languages should be colored";

	/** Returns a filtered treemap, colored by top-level components or languages, as a wrapper */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a treemap that colors components or languages", description = "Either top-level components or the used languages can be colored.", tags = "Audit")
	public FilteredTreeMapWrapper getCodeComponentsTreemapWrapper(
			@Parameter(required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@QueryParam(PARAM_NAME_HIGHLIGHT_COLOR) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_COLOR) String highlightColor,
			@QueryParam(PARAM_NAME_HIGHLIGHT_TERM) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_TERM) Pattern highlightPattern,
			@QueryParam(PARAM_NAME_IS_SHOW_COMPONENTS) @Parameter(description = PARAM_DESCRIPTION_IS_SHOW_COMPONENTS) boolean isShowComponents)
			throws StorageException, TreeMapBuilderException {

		// The strategy is picked by the path's type and bound to project storage, global storage
		// and the current user; only its schema is used here.
		MetricDirectorySchema directorySchema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser())
				.getMetricDirectorySchema();

		// The options are post-processed against the schema before any builder sees them, so the
		// builder receives already-adjusted options.
		treemapRequestOptions.postProcess(directorySchema, false);

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// A JAX-RS primitive boolean query parameter that is absent binds to false, so a request
		// without is-show-components gets LANGUAGES, not this default.
		EVisualizationContent visualizationContent = EVisualizationContent.TOP_LEVEL_COMPONENTS;
		if (!isShowComponents) {
			visualizationContent = EVisualizationContent.LANGUAGES;
		}

		return createAndRunTreeMapBuilder(uniformPath, historyAccessOption, treemapRequestOptions, highlightColor,
				highlightPattern, visualizationContent);
	}

	/**
	 * Builds the treemap through a fresh builder and copies the builder's legend colors onto the
	 * resulting wrapper.
	 */
	private FilteredTreeMapWrapper createAndRunTreeMapBuilder(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, TreemapQueryOptions treemapRequestOptions, String highlightColor,
			Pattern highlightPattern, EVisualizationContent visualizationContent)
			throws StorageException, TreeMapBuilderException {

		// A second strategy is fetched with the same arguments as in the public method, this time
		// for the builder to read metrics from.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		CodeComponentsTreeMapBuilder treeMapBuilder = new CodeComponentsTreeMapBuilder(metricRetrievalStrategy,
				historyAccessOption, uniformPath, treemapRequestOptions, highlightColor, highlightPattern,
				visualizationContent);
		FilteredTreeMapWrapper result = treeMapBuilder.getWrapper(uniformPath);
		// The legend colors come from the builder rather than from the wrapper, so they must be
		// copied over explicitly before returning.
		result.setColorHashByLegendText(treeMapBuilder.getColorHashByLegendText());
		return result;
	}

	/**
	 * Chooses what the treemap colors: the top-level components or the languages.
	 */
	public enum EVisualizationContent {

		TOP_LEVEL_COMPONENTS, LANGUAGES;

	}
}
