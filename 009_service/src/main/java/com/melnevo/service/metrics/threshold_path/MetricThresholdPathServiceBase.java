/*
 * Holds the one computation shared by both threshold-path endpoints. Each endpoint resolves a
 * threshold identifier in its own way and then calls computeThresholdPath, which builds the
 * evaluated path from the configuration name and the identifier's group and display name.
 */
package com.melnevo.service.metrics.threshold_path;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.metrics.threshold.EvaluatedMetricThresholdPath;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.InternalServerErrorException;

import org.solmerio.engine.persistence.store.StorageException;

/** Common base class for the services to compute the threshold path for metrics. */
public abstract class MetricThresholdPathServiceBase extends ApiBase {

	/** Name of the request parameter used to pass the name of the threshold configuration. */
	public static final String THRESHOLD_CONFIGURATION_NAME_PARAMETER = "configuration";

	protected EvaluatedMetricThresholdPath computeThresholdPath(String thresholdConfigurationName,
																MetricThresholdIdentifier thresholdIdentifier) throws StorageException {
		try {
			MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(
					getProjectStorageSystem());
			// A new schema retriever factory is created on the project storage for each call, so
			// nothing is shared across requests.
			return EvaluatedMetricThresholdPath.create(thresholdConfigurationName, thresholdIdentifier.getGroupName(),
					thresholdIdentifier.getThresholdDisplayName(), serviceInfo, schemaRetrieverFactory);
		} catch (MetricThresholdConfigurationException e) {
			// Configuration errors are rethrown as an HTTP 500 whose message names the
			// configuration and the threshold, keeping the cause attached.
			throw new InternalServerErrorException("Threshold path computation failed for configuration "
					+ thresholdConfigurationName + " with threshold " + thresholdIdentifier, e);
		}
	}
}
