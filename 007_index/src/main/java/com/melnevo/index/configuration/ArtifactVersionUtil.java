/*
 * Records the current version of each of four internal storage formats in a meta index, each entry
 * keyed by its version enum class.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities related to versions of Melnevo internal storages. */
public class ArtifactVersionUtil {
	/**
	 * Each setValue stores an enum's CURRENT_VERSION under that enum's class. If one write throws
	 * StorageException, the later entries are not written.
	 */
	public static void writeCurrentVersionInfoToMetaIndex(MetaIndex metaIndex) throws StorageException {
		metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		metaIndex.setValue(EAnalysisProfileVersion.CURRENT_VERSION, EAnalysisProfileVersion.class);
		metaIndex.setValue(EProjectConfigurationVersion.CURRENT_VERSION, EProjectConfigurationVersion.class);
		metaIndex.setValue(EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				EMetricThresholdConfigurationVersion.class);
	}

}
