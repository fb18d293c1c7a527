package com.melnevo.service.project;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.IFilesRetriever;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all services that support view(s) requests of entities in a repository.
 * <p>
 * It resolves e.g. credentials which might have to be used in order to connect to this repository and checks permissions.
 */
public abstract class RepositoryPreviewServiceBase extends ApiBase {

	/**
	 * Returns a collection of preview values for the given repository connector before anything is stored in the database.
	 *
	 * @param connectorConfiguration used to identify the repository for this preview and also contains admin-provided values
	 */
	protected Collection<String> previewValues(
			ConnectorConfiguration connectorConfiguration, PublicProjectId id)
			throws StorageException, RepositoryException, ServiceCallException {
		// Opened even when no account is named, because the lookup below may need it.
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);

		// The "Account" option is optional. When it is absent, externalCredentials stays null and
		// the preview connects without stored credentials.
		String accountName = connectorConfiguration.getOptionValue("Account");
		ExternalCredentials externalCredentials = null;
		if (accountName != null) {
			externalCredentials = externalCredentialsIndex.getExternalCredentials(accountName);
		}

		// A null id means a project that is still being created. It is treated the same as an id
		// that no longer resolves, so both take the create-project permission path.
		boolean projectExists = id != null && getIndex().tryResolveProject(id).isPresent();
		// Permissions are checked before any repository access, so a caller without rights never
		// reaches the remote system with stored credentials.
		checkPreviewPermissions(projectExists, id, externalCredentials);

		try {
			return retrieveValuesFromRepository(projectExists, id, externalCredentials, connectorConfiguration);
		} catch (ProjectConfigurationException e) {
			// Configuration errors come from admin-provided connector values, so they are reported
			// to the client as a bad request rather than a server error.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Check preview permissions
	 *
	 * <p>When the project doesn't exist:
	 * <ul>
	 *     <li> the CREATE_PROJECTS permission is needed </li>
	 *     <li> an external credentials is allowed... </li>
	 *     <li> ... but only with VIEW permission </li>
	 * </ul>
	 *
	 * <p>When the project exists, the EDIT permission on the requested project is needed.</p>
	 */
	private void checkPreviewPermissions(boolean projectExists,
										 PublicProjectId id, @Nullable ExternalCredentials externalCredentials)
			throws StorageException {
		if (projectExists) {
			// An existing project needs EDIT, because the preview may use that project's stored
			// configuration.
			getPermissions().checkProjectPermission(id, EProjectPermission.EDIT);
		} else {
			// For a new project there is no project permission to check, so the global
			// CREATE_PROJECTS permission is required instead.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
			if (externalCredentials != null) {
				// Only checked when named credentials are used. VIEW on that account is enough to
				// preview with it.
				getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						externalCredentials.credentialsName, EBasicPermission.VIEW);
			}
		}
	}

	private ProjectIndex getIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/**
	 * Get repository values.
	 *
	 * @param projectExists         whether project already exists in Melnevo
	 * @param projectId             {@link PublicProjectId} can be null for creation
	 * @param credentials           credentials for accessing the repository
	 * @param connectorConfiguration contains configuration values provided by the admin
	 * @return a Collection of strings representing the repository values
	 */
	protected abstract Collection<String> retrieveValuesFromRepository(
			boolean projectExists, PublicProjectId projectId,
			@Nullable ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException, ServiceCallException;

	/**
	 * Returns a newly allocated {@link IFilesRetriever.ProjectMetaInfo} instance based on the specified parameters.
	 * Or an empty instance, if the project does not exist.
	 */
	protected IFilesRetriever.ProjectMetaInfo getProjectMetaInfo(boolean projectExists,
																 IProjectId projectId) throws StorageException {
		// Existing projects get their internal id and stored ProjectConfiguration from the
		// MetaIndex. New projects get an instance with a null id.
		if (projectExists) {
			InternalProjectId internalProjectId = openGlobalIndex(ProjectIndex.class).resolveToInternalId(projectId);
			MetaIndex metaIndex =
					(MetaIndex) getProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
			return new IFilesRetriever.ProjectMetaInfo(internalProjectId,
					metaIndex.getValue(ProjectConfiguration.class));
		}

		return new IFilesRetriever.ProjectMetaInfo(null);
	}

}
