/*
 * Holds four collaborators a backup job needs: the index layer, lock provider, temporary storage
 * directory and instance configuration. They are set once in the constructor and returned
 * unchanged by the getters.
 */
package com.melnevo.index.backup;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;

import java.io.File;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Base class for the parameters of jobs that create a backup zip file.
 */
public class BackupParametersBase {

	private final IndexLayer indexLayer;
	private final ILockProvider lockProvider;
	private final File tempDataStorageDirectory;
	private final InstanceConfiguration instanceConfiguration;

	/**
	 * The constructor is protected, so instances come only from subclasses or this package, and
	 * the final fields keep each reference fixed after construction.
	 */
	protected BackupParametersBase(IndexLayer indexLayer, ILockProvider lockProvider, File tempDataStorageDirectory,
			InstanceConfiguration instanceConfiguration) {
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.tempDataStorageDirectory = tempDataStorageDirectory;
		this.instanceConfiguration = instanceConfiguration;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	public File getTempDataStorageDirectory() {
		return tempDataStorageDirectory;
	}

	public InstanceConfiguration getInstanceConfiguration() {
		return instanceConfiguration;
	}
}
