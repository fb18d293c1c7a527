/*
 * External storage configuration that reads and writes artifacts on a file system path, identified
 * by its name. validate requires a non-empty name and path and then runs the path through
 * FileSystemExternalStorageClient.parsePath. testConnection builds a client through the given
 * IClientProvider and reports its failures as ConnectorValidationException. Bucket name and upload
 * prefix are both empty, and a changed scan path never forces a rescan.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageChangeRetriever;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageClient;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * External storage configuration for using file system for persisting/reading artifacts.
 */
@IndexValueClass(containedInBackup = true)
public record FileSystemExternalStorageConfiguration(String name, String path) implements IExternalStorageConfiguration {
	@Override
	public String id() {
		// The name doubles as the index key in ExternalStorageBackendIndex, so renaming a
		// configuration stores it under a new key.
		return name();
	}

	@Override
	public void validate(IExternalCredentialsProvider externalAccountProvider) throws ConnectorValidationException {
		if (StringUtils.isEmpty(name())) {
			throw new ConnectorValidationException("Name must be non-empty.");
		}

		if (StringUtils.isEmpty(path())) {
			throw new ConnectorValidationException("Path must be non-empty.");
		}

		// Runs after the emptiness checks, so parsePath never sees an empty path.
		FileSystemExternalStorageClient.parsePath(path());
	}

	@Override
	public void testConnection(IClientProvider clientProvider) throws ConnectorValidationException {
		try {
			// Storage, repository and project configuration failures from creating or testing the
			// client all become ConnectorValidationException, keeping the original message and
			// cause.
			clientProvider.createClient(this).testConnection("", "");
		} catch (ProjectConfigurationException | RepositoryException | StorageException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverClass() {
		return FileSystemExternalStorageChangeRetriever.class;
	}

	@Override
	public String repositoryOrBucketName() {
		// There are no subfolders for the case of FileSystemExternalStorage.
		return "";
	}

	@Override
	public String uploadPathPrefix() {
		// There is no prefix needed for the case of FileSystemExternalStorage.
		return "";
	}

	@Override
	public boolean handleChangedPath(SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier,
									 String newPathToScan) {
		// No need to reset processing history
		return true;
	}

}
