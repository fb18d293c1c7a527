/*
 * Loads a "tsthresholds" file into the global metric threshold configuration index. The base class
 * reads the file bytes and turns storage or migration failures into IOException. This class opens
 * the global index and storage system and hands the bytes to MetricThresholdConfigurationUtils,
 * which parses and stores them.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * File loader to load configured thresholds from file.
 */
@FileLoader(extension = MetricThresholdConfigurationLoader.EXTENSION)
public class MetricThresholdConfigurationLoader extends BinaryConfigurationLoaderBase {

	/** The extension of a metric threshold configuration file. */
	public static final String EXTENSION = "tsthresholds";

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		// The global index is opened per call, not cached, so each load sees the current index
		// layer.
		MetricThresholdConfigurationIndex metricThresholdIndex = indexLayer
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// The bytes, index and storage system go to the utility together with a null and a true
		// argument; all parsing and storing happen there.
		MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(fileContent, metricThresholdIndex, null,
				true, globalStorageSystem);
	}
}
