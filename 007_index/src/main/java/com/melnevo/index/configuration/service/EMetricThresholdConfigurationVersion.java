package com.melnevo.index.configuration.service;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MigrationException;

/**
 * Versions of the {@link MetricThresholdConfiguration} serialization format.
 */
public enum EMetricThresholdConfigurationVersion implements IJsonFileVersion<MetricThresholdConfiguration> {

	/**
	 * The last constant is the current version; new versions must be appended at the end.
	 */
	THRESHOLD_CONFIGURATION_VERSION_8;

	/** The current version for the serialized {@link MetricThresholdConfiguration}. */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	@Override
	public String migrate(String json) throws MigrationException {
		// Only the current version exists, so there is nothing to migrate from.
		throw new UnsupportedOperationException();
	}
}
