package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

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
	S3(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND);

	private final ERepositoryConnector connectorType;

	EExternalStorageBackendProtocol(ERepositoryConnector connectorType) {
		this.connectorType = connectorType;
	}

	public ERepositoryConnector getConnectorType() {
		return connectorType;
	}
}
