package com.melnevo.service.framework.cache.etag;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.IChangeTrackingIndex;

/**
 * Contributes the last change of the metric threshold configurations, which the assessment of metric values depends
 * on besides the analysis results.
 */
public class MetricAssessmentContributor extends IndexLastChangeContributorBase {

	@Override
	protected IChangeTrackingIndex openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception {
		// The threshold configurations are global, not per project.
		return serviceInfo.getGlobalStorageSystem().openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}
}
