package com.melnevo.index.fileloaders;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Interface for loading specific file types into the index as configuration
 * data.
 */
public interface IFileLoader {

	/**
	 * Loads the given file into the index.
	 */
	String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException;
}
