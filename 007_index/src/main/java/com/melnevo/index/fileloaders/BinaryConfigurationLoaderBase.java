package com.melnevo.index.fileloaders;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Abstract base class for file loaders that read binary configurations of a
 * specific type to the index.
 */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		try {
			// The whole file is read into memory before it is parsed.
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(indexLayer, fileContent);
		} catch (StorageException | MigrationException e) {
			// Storage and migration failures are wrapped into the IOException allowed by
			// IFileLoader; the message has no space after the colon.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}
		return "Successfully loaded: " + file;
	}

	/**
	 * Method to create the configuration with the loaded content in the index.
	 * This method is responsible to preprocess the given content in order to
	 * create an instance of the wanted configuration.
	 *
	 * @param indexLayer
	 *            The index layer to be used for storing the configuration in
	 *            the index.
	 * @param fileContent
	 *            The files content binary encoded.
	 * @throws StorageException
	 *             if the configuration could not be inserted to the index.
	 *             Reason can be given via standard Java {@link Exception} logic
	 *             (use {@link Exception#getCause()},
	 *             {@link Exception#getMessage()} or exception types inside
	 *             {@link StorageException}).
	 * @throws MigrationException
	 *             if an error occurs during the preprocessing of the
	 *             configuration.
	 */
	protected abstract void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException;

}
