/*
 * Supplies the change-tracking index whose last change feeds the cache tag of the threshold-path
 * endpoints that list this contributor. It opens the global metric threshold configuration index.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.cache.etag.IndexLastChangeContributorBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;

/** Contributor that supplies the last change id of the {@link MetricThresholdConfigurationIndex} index. */
public class MetricThresholdConfigurationIndexLastChangeContributor extends IndexLastChangeContributorBase {

	/**
	 * The index comes from the global storage system, so the request context is not consulted and
	 * every project shares the same index.
	 */
	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		return serviceInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

}
