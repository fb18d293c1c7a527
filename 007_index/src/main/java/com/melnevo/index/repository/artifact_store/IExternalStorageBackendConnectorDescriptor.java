/*
 * Declares how external storage backend paths are laid out: the marker directories, regular
 * expressions built from them, parameter names and the connector identifier prefix.
 * Implementations also provide scheduleChangeRetriever.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface declaring common meta data for {@link ExternalStorageBackendConnectorDescriptor}
 */
public interface IExternalStorageBackendConnectorDescriptor {

    String BRANCH_SEPARATOR_DIRECTORY = "__branches__";
    String TIMESTAMP_SEPARATOR_DIRECTORY = "__timestamps__";
    String REPORT_SEPARATOR_DIRECTORY = "__reports__";
    String PARTITION_SEPARATOR_DIRECTORY = "__partitions__";
    String REVISION_SEPARATOR_DIRECTORY = "__revisions__";
    String REPOSITORY_SEPARATOR_DIRECTORY = "__connectors__";

    /**
     * Each pattern captures the text between two markers. In "/__branches__/main/__timestamps__/"
     * the capture is "main". The group is greedy, so if the closing marker appears twice, the
     * capture runs to the last occurrence.
     */
    String BRANCH_EXTRACTION_PATTERN = "/" + BRANCH_SEPARATOR_DIRECTORY + "/(.*)/" + TIMESTAMP_SEPARATOR_DIRECTORY + "/";
    String TIMESTAMP_EXTRACTION_PATTERN =
            "/" + TIMESTAMP_SEPARATOR_DIRECTORY + "/(.*)/" + PARTITION_SEPARATOR_DIRECTORY + "/";
    String REVISION_EXTRACTION_PATTERN = "/" + REVISION_SEPARATOR_DIRECTORY + "/(.*)/" + PARTITION_SEPARATOR_DIRECTORY + "/";
    String REPOSITORY_EXTRACTION_PATTERN =
            "/" + REPOSITORY_SEPARATOR_DIRECTORY + "/(.*)/" + REVISION_SEPARATOR_DIRECTORY + "/";
    String PARTITION_EXTRACTION_PATTERN = "/" + PARTITION_SEPARATOR_DIRECTORY + "/(.*)/" + REPORT_SEPARATOR_DIRECTORY + "/";
    /**
     * Captures the whole input, since it has one group covering any text.
     */
    String PREFIX_EXTRACTION_PATTERN = "(.*)";


    String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";
    String EXTERNAL_STORAGE_BACKEND_PARAMETER_NAME = "External Storage Backend";

    String EXTERNAL_STORAGE_BACKEND_CONNECTOR_IDENTIFIER_PREFIX = "external-storage-backend-";


    void scheduleChangeRetriever(IndexLayer indexLayer) throws StorageException;

    /**
     * With a normalized name "s3", the identifier becomes "external-storage-backend-s3".
     */
    static String createConnectorIdentifier(ExternalStorageBackend externalStorageBackend) {
        return EXTERNAL_STORAGE_BACKEND_CONNECTOR_IDENTIFIER_PREFIX + externalStorageBackend.getNormalizedName();
    }
}
