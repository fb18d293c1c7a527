package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Tries to set the health status on each project that uses the git connector of the given sap connection.
 */
public class AbapConnectorHealthStatusPersister {

	/**
	 * Try to determine and set the new connector status for the given {@link AbapRepositoryConnector} in all projects
	 * that use it.
	 */
	public static void setConnectionStatus(IndexLayer indexLayer, String sapSystemNameFromAbapTrigger,
			ProjectConnectorStatus.EConnectorStatus eStatus, String message) throws StorageException {
		Multimap<PublicProjectId, String> projectConnectorIds = getProjectConnectorsUsingSapSystem(indexLayer,
				sapSystemNameFromAbapTrigger);
		if (projectConnectorIds.isEmpty()) {
			return;
		}
		// One status index is opened per project, and that project's matching connectors are
		// updated together.
		for (PublicProjectId publicProjectId : projectConnectorIds.keySet()) {
			ProjectConnectorStatusIndex projectConnectorStatusIndex = indexLayer.openProjectIndex(publicProjectId,
					ProjectConnectorStatusIndex.class, null);
			List<String> repositoryConnectorIds = new ArrayList<>(projectConnectorIds.get(publicProjectId));
			for (String repositoryConnectorId : repositoryConnectorIds) {
				ProjectConnectorStatus currentConnectorStatus = prepareCurrentConnectorStatus(eStatus, message,
						projectConnectorStatusIndex, repositoryConnectorId);
				projectConnectorStatusIndex.setStatus(currentConnectorStatus);
			}
		}
	}

	private static ProjectConnectorStatus prepareCurrentConnectorStatus(ProjectConnectorStatus.EConnectorStatus eStatus,
			String message, ProjectConnectorStatusIndex projectConnectorStatusIndex, String repositoryConnectorId)
			throws StorageException {
		// Zero means no success is known, for example a first failure with no earlier status
		// stored.
		Long lastSuccess = 0L;
		Long lastAttempt = System.currentTimeMillis();
		// A healthy status records the attempt as the last success. Any other status keeps the
		// previous success time so that history is not lost.
		if (eStatus == ProjectConnectorStatus.EConnectorStatus.HEALTHY) {
			lastSuccess = lastAttempt;
		} else {
			// try to preserve the last successful fetch time
			ProjectConnectorStatus previousConnectorStatus = projectConnectorStatusIndex.getStatus(
					repositoryConnectorId);
			if (previousConnectorStatus != null) {
				lastSuccess = previousConnectorStatus.getLastSuccess();
			}
		}
		return new ProjectConnectorStatus(repositoryConnectorId, eStatus, lastSuccess, lastAttempt, message);
	}

	/**
	 * Search all {@link ProjectConfiguration}s for ABAP git or git {@link ConnectorConfiguration}s that use the given
	 * SAP system. Return the identifier of each project and the identifier of the corresponding
	 * {@link ConnectorConfiguration} that found a match.
	 */
	private static Multimap<PublicProjectId, String> getProjectConnectorsUsingSapSystem(IndexLayer indexLayer,
			String sapSystemNameFromAbapTrigger)
			throws StorageException {
		Multimap<PublicProjectId, String> connectorIds = ArrayListMultimap.create();
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);

		// Both ABAP git and plain git connectors are checked, because a plain git connector can
		// point at the SAP system's git directory.
		Set<String> abapConnectorTypes = CollectionUtils.asHashSet(ERepositoryConnector.ABAP_GIT.getReadableName(),
				ERepositoryConnector.GIT.getReadableName());
		for (PublicProjectId publicProjectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
					publicProjectId, indexLayer);
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				if (!abapConnectorTypes.contains(connectorConfiguration.getType())) {
					continue;
				}

				// A connector matches if it uses the SAP connection directly or if its path suffix points to the git
				// directory of the SAP system.
				String gitConnectorPathSuffix = sapSystemNameFromAbapTrigger + "/git";
				if (!sapSystemNameFromAbapTrigger.equals(
						connectorConfiguration.getOptionValue("SAP connection")) &&
						!gitConnectorPathSuffix.equals(
								connectorConfiguration.getOptionValue("Path suffix"))) {
					continue;
				}
				connectorIds.put(publicProjectId, connectorConfiguration.getIdentifier());
			}
		}
		return connectorIds;
	}
}
