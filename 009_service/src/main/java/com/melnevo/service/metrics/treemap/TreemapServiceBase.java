package com.melnevo.service.metrics.treemap;

import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for treemap services that prepares the treemap query options.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
public abstract class TreemapServiceBase extends ApiBase {

	/**
	 * Adjusts the given {@link TreemapQueryOptions} by comparing the contained
	 * metric indexes against all available metric indexes.
	 *
	 * @see TreemapQueryOptions#postProcess(com.melnevo.core.metrics.schema.MetricDirectorySchema,
	 * boolean)
	 * @see #isColorMetricRequired()
	 */
	protected void adjustTreemapQueryOptions(TreemapQueryOptions treemapParameters, UniformPath.EType pathType)
			throws StorageException {
		// The schema comes from the strategy for the path's type, so the metric indexes are
		// checked against the schema that the treemap is later built from.
		treemapParameters.adjustTreemapRequestOptions(
				MetricRetrievalStrategyFactory.getStrategy(pathType, getProjectStorageSystem(),
								getGlobalStorageSystem(), getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()))
						.getMetricDirectorySchema(), isColorMetricRequired());
	}

	/**
	 * Can be overwritten by subclasses if they need to enforce that the
	 * colorMetricIndex is set. Default is <code>false</code>.
	 */
	protected boolean isColorMetricRequired() {
		// Subclasses return true to make postProcess reject requests that lack a color metric.
		return false;
	}

}
