/*
 * Builds, for one project, a map from connector identifier to the pair of external link templates
 * stored in the project's MetaIndex. It loads the project configuration and opens the project's
 * storage system and MetaIndex once. It then looks up both templates for every git-based connector
 * except abapGit. A connector whose templates cannot be read is logged and left out, so callers
 * get a possibly partial or empty map instead of an error.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.ProjectUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for determining the {@link ProjectPlatformLinks} of a project. */
public class ProjectPlatformLinkUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Determines the links to external platforms for all connectors in the given project */
	public static @NonNull Map<String, ProjectPlatformLinks> determineProjectPlatformLinksMap(
			PublicProjectId projectId, IndexLayer indexLayer) throws StorageException {

		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, indexLayer);
		// A missing configuration is reported to the client as a JAX-RS BadRequestException, which
		// maps to HTTP 400, before any project storage is opened.
		if (projectConfiguration == null) {
			throw new BadRequestException("Could not find a project for id: " + projectId);
		}

		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Keys are connector identifiers, so a connector that is skipped or fails has no entry at
		// all rather than a null value.
		Map<String, ProjectPlatformLinks> result = new HashMap<>();

		// If two connectors share an identifier, the later connector's links replace the earlier
		// entry in the map.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType());
			if (!ERepositoryConnector.isGitBasedConnector(connectorType)
					|| connectorType == ERepositoryConnector.ABAP_GIT) {
				// Only git-based connectors other than abapGit are considered
				continue;
			}
			// Failures are caught per connector so one broken connector does not stop the rest.
			// The log line itself has no connector name, but the exception message names the
			// connector when its templates were missing.
			try {
				result.put(connector.getIdentifier(),
						getProjectPlatformLinks(connector.getIdentifier(), projectMetaIndex));
			} catch (ProjectConfigurationException | StorageException e) {
				LOGGER.log(Level.ERROR, "Could not read ProjectPlatformLinks from MetaIndex", e);
			}
		}
		return result;
	}

	private static ProjectPlatformLinks getProjectPlatformLinks(String connectorIdentifier,
			MetaIndex projectMetaIndex) throws ProjectConfigurationException, StorageException {
		// Both templates are looked up by the connector identifier, not by its type, so connectors
		// of the same type can have different templates.
		Optional<String> commitLink = projectMetaIndex.getExternalLinkTemplateForCommit(connectorIdentifier);
		Optional<String> commitInMergeRequestLink = projectMetaIndex
				.getExternalLinkTemplateForCommitInMergeRequest(connectorIdentifier);
		// Both templates are required. If either Optional is empty, the exception below is thrown,
		// and the caller catches it and gives the connector no entry.
		if (commitLink.isPresent() && commitInMergeRequestLink.isPresent()) {
			return new ProjectPlatformLinks(commitLink.get(), commitInMergeRequestLink.get());
		}
		throw new ProjectConfigurationException(
				"Could not find external link templates for connector " + connectorIdentifier);
	}

}
