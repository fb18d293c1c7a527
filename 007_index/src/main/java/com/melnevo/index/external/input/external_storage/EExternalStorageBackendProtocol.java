package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeRetriever;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Storage backend protocols supported by Melnevo.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EExternalStorageBackendProtocol {
	/**
	 * Each constant names the repository connector that talks to that protocol, so a new protocol
	 * needs a matching connector entry before it can be added here.
	 */
	S3(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND, S3ChangeRetriever.class);

	/** Identifier of the connector under which the external storage of a project is read. */
	private static final String EXTERNAL_STORAGE_CONNECTOR_IDENTIFIER = "external-analysis-data";

	private final ERepositoryConnector connectorType;

	/** The change retriever that reads the external storage. */
	private final Class<?> changeRetrieverClass;

	EExternalStorageBackendProtocol(ERepositoryConnector connectorType, Class<?> changeRetrieverClass) {
		this.connectorType = connectorType;
		this.changeRetrieverClass = changeRetrieverClass;
	}

	/** Returns the name of the trigger of the change retriever that reads the external storage of a project. */
	public String getChangeRetrieverTriggerName() {
		return TriggerBuilder.buildTriggerName(EXTERNAL_STORAGE_CONNECTOR_IDENTIFIER,
				TriggerBuilder.getSimpleTriggerName(changeRetrieverClass));
	}

	public ERepositoryConnector getConnectorType() {
		return connectorType;
	}
}
