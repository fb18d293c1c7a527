/*
 * Serves a POST endpoint that lists files for a connector configuration sent in the request body,
 * optionally tied to a project id. The request goes through the inherited previewValues, and this
 * class overrides retrieveValuesFromRepository to do the repository-specific work. The connector
 * type string selects a repository connector and a files retriever, and an unknown type in either
 * step becomes a 400 response. An optional "Timestamp Interpretation" option can point at another
 * connector, whose commit tree index is opened and passed on. The fetch itself runs under a lock
 * keyed by the project id.
 */
package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.index.repository.FilesRetrieverFactory;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/files-retriever")
public class FilesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Option values carrying this prefix name another connector. For example "connector:main"
	 * resolves to the identifier "main".
	 */
	private static final String TIMESTAMP_INTERPRETATION_CONNECTOR_PREFIX = "connector:";

	/**
	 * Handed to the retriever factory so that retrievers log under this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@POST
	@Operation(summary = "Retrieves files from VCSs", description = "Returns list of all files for a given VCS connector existing on the default branch at HEAD", responses = {
		@ApiResponse(responseCode = "400", description = "Indicates problems with user input or project configuration.")
	})
	@RequiresNoPermission
	public Collection<String> previewRepositoryFiles(
		@RequestBody ConnectorConfiguration connectorConfiguration,
		@Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") PublicProjectId projectId) throws StorageException, RepositoryException, ServiceCallException {
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(boolean projectExists, PublicProjectId projectId,
															  @Nullable ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws StorageException, RepositoryException, ProjectConfigurationException, ServiceCallException {
		String connectorType = connectorConfiguration.getType();
		// The type is matched against readable connector names, and a null result means no such
		// connector exists.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}
		// The factory may return null for a known connector that has no file retriever, which is
		// reported separately as an unsupported VCS.
		IFilesRetriever filesRetriever =
			FilesRetrieverFactory.getFilesRetriever(repositoryConnector, getGlobalStorageSystem(), LOGGER);
		if (filesRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}
		// The name of the calling user is passed to fetchFiles along with the credentials that
		// were supplied.
		String username = serviceInfo.getUser().getUsername();
		CommitTreeIndex foreignCommitTreeIndex = null;
		// Stays null unless the option is present and contains the prefix, in which case the other
		// connector's commit tree index is opened from the project's storage.
		String timestampInterpretationOption = connectorConfiguration.getOptionValue("Timestamp Interpretation");
		if (timestampInterpretationOption != null
			&& timestampInterpretationOption.contains(TIMESTAMP_INTERPRETATION_CONNECTOR_PREFIX)) {
			String foreignConnectorIdentifier = timestampInterpretationOption.substring(TIMESTAMP_INTERPRETATION_CONNECTOR_PREFIX.length());
			foreignCommitTreeIndex =
				getProjectStorageSystem(projectId).openProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(foreignConnectorIdentifier), null);
		}
		// Locking on the project id
		Lock repositoryLock = serviceInfo.getLockProvider().obtainLock(Optional.ofNullable(projectId).map(ProjectIdBase::toString).orElse(""));
		// The lock is taken before try, so unlock in finally runs only after a successful lock and
		// still releases it when fetchFiles throws. A null project id maps to the key "", so all
		// such calls share one lock.
		repositoryLock.lock();
		try {
			return filesRetriever.fetchFiles(getProjectMetaInfo(projectExists, projectId), username, credentials, connectorConfiguration, foreignCommitTreeIndex);
		} finally {
			repositoryLock.unlock();
		}
	}

}
