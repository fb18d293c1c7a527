/*
 * Loads the binary content of a "tsanalysisprofile" file into the global analysis profile index.
 * File reading, the success message and the wrapping of StorageException and MigrationException
 * into IOException all come from BinaryConfigurationLoaderBase; this class only supplies the step
 * that stores the bytes.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Loader for analysis profiles.
 */
@FileLoader(extension = AnalysisProfileLoader.EXTENSION)
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	/** The extension of a analysis profile file. */
	public static final String EXTENSION = "tsanalysisprofile";

	/** {@inheritDoc} */
	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		// The global index and global storage system are opened per call, so the profile lands in
		// instance-wide storage; parsing the bytes is left entirely to AnalysisProfileUtils.
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex,
				indexLayer.openGlobalStorageSystem());
	}
}
