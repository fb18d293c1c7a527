package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration for where data is stored externally. Subclasses define how the external storage is used.
 */
@IndexValueClass(containedInBackup = true)
public sealed interface IExternalStorageConfiguration extends Serializable permits S3ExternalStorageConfiguration, FileSystemExternalStorageConfiguration {

	/**
	 * Unique key of the configuration in the external storage backend index.
	 */
	String id();

	/**
	 * Checks the configuration's own fields and throws if any are invalid.
	 */
	void validate(IExternalCredentialsProvider externalAccountProvider) throws ConnectorValidationException;

	/**
	 * Test the connection, using the provided client factory.
	 */
	void testConnection(IClientProvider clientProvider) throws ConnectorValidationException;

	/**
	 * The trigger name is derived from the change retriever class, so changing that class also
	 * changes the trigger name.
	 */
	default String getChangeRetrieverTriggerName() {
		return ExternalStorageConstants.getChangeRetrieverTriggerName(getChangeRetrieverClass());
	}

	Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverClass();

	/**
	 * Returns the repository or bucket name, depending on the type of the external storage configuration.
	 */
	String repositoryOrBucketName();

	/** Returns the path prefix where uploaded files are stored. */
	String uploadPathPrefix();

	/**
	 * Handles a potentially changed path that should be scanned for input data in the external storage.
	 *
	 * @return {@code true} if scanning can continue with the new path, {@code false} if the persisted state must be
	 * reset and the whole external storage must be rescanned.
	 */
	boolean handleChangedPath(SupplierWithException<S3ArchiveIndex, StorageException> archiveIndexSupplier,
							  String newPathToScan) throws StorageException;
}
