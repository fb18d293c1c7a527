package com.melnevo.index.repository;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Persists the status of the last import into the {@link SapConnectionStatusIndex} and into the connector status of
 * the projects using the SAP system.
 */
public class SapConnectionStatusPersister {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String sapConnectionId;
	private final String synchronizerName;

	private final IndexLayer indexLayer;

	/**
	 * NO_OP persister that does not save any state and can be used for testing.
	 */
	@VisibleForTesting
	public static final SapConnectionStatusPersister NO_OP = new SapConnectionStatusPersister(
			"",
			((Supplier<IndexLayer>) () -> {
				LocalMessageBroker broker = new LocalMessageBroker();
				return new IndexLayer(
						new InMemoryStorageSystemProvider(),
						StorageCacheRegistry.createCacheProvider(broker), broker
				);
			}).get(), ""
	) {
		@Override
		public void setStatus(ESapConnectionState status, String message) {
			// Do nothing
		}
	};

	public SapConnectionStatusPersister(String sapConnectionId, IndexLayer indexLayer, String synchronizerName) {
		this.sapConnectionId = sapConnectionId;
		this.synchronizerName = synchronizerName;
		this.indexLayer = indexLayer;
	}

	/** Set the last status. */
	public void setStatus(ESapConnectionState status, String message) {
		// Healthy states keep the plain message; any other state is prefixed with the synchronizer
		// name so project status shows which synchronizer failed.
		String messageWithSynchronizerName = message;
		if (status != ESapConnectionState.HEALTHY) {
			messageWithSynchronizerName = synchronizerName + ": " + message;
		}
		try {
			// The global SAP index receives the message without the synchronizer prefix, while
			// project connector statuses receive the prefixed one.
			indexLayer.openGlobalIndex(SapConnectionStatusIndex.class).setStatus(sapConnectionId, status, message);
			setConnectionStatusInProjects(indexLayer, sapConnectionId, status, messageWithSynchronizerName);
		} catch (StorageException e) {
			// Storage failures are only logged, so a failed status write never interrupts the
			// import that reports it.
			LOGGER.error("Could not save status of connection to SAP system, " + sapConnectionId + ": " + e);
		}
	}

	/**
	 * Updates the status of all Melnevo projects that use the SAP system with the given id. The status is set in the
	 * {@link ProjectConnectorStatusIndex} for each project.
	 *
	 * @param indexLayer
	 *            index layer to get access to the relevant indices and projects
	 * @param sapSystemNameFromAbapTrigger
	 *            the unique name of the SAP system the import job was executed for, as supplied by the ABAP trigger
	 * @param status
	 *            the connection state resulting from the import
	 * @param message
	 *            additional message transferred to the Melnevo server, which possibly describes the problem with
	 *            connecting to the SAP system
	 */
	private static void setConnectionStatusInProjects(
			IndexLayer indexLayer, String sapSystemNameFromAbapTrigger, ESapConnectionState status, String message
	) throws StorageException {
		Multimap<PublicProjectId, String> projectConnectorIds =
				getProjectConnectorsUsingSapSystem(indexLayer, sapSystemNameFromAbapTrigger);
		// Projects are scanned even when no connector matches; the empty result just ends the
		// update early.
		if (projectConnectorIds.isEmpty()) {
			// There are no projects connected to the SAP system
			return;
		}

		for (PublicProjectId publicProjectId : projectConnectorIds.keySet()) {
			ProjectConnectorStatusIndex projectConnectorStatusIndex =
					indexLayer.openProjectIndex(publicProjectId, ProjectConnectorStatusIndex.class, null);
			// Copies the multimap view into a list before looping over it.
			List<String> repositoryConnectorIds = new ArrayList<>(projectConnectorIds.get(publicProjectId));
			for (String repositoryConnectorId : repositoryConnectorIds) {
				ProjectConnectorStatus currentConnectorStatus =
						prepareCurrentConnectorStatus(
								status, message, projectConnectorStatusIndex, repositoryConnectorId
						);
				projectConnectorStatusIndex.setStatus(currentConnectorStatus);
			}
		}
	}

	private static ProjectConnectorStatus prepareCurrentConnectorStatus(
			ESapConnectionState status, String message, ProjectConnectorStatusIndex projectConnectorStatusIndex,
			String repositoryConnectorId
	) throws StorageException {
		// A failing connector with no previous status records 0 as its last success.
		Long lastSuccess = 0L;
		Long lastAttempt = System.currentTimeMillis();
		// A healthy result marks this attempt as the last success; otherwise the previous success
		// time is kept so failures don't erase it.
		if (status == ESapConnectionState.HEALTHY) {
			lastSuccess = lastAttempt;
		} else {
			ProjectConnectorStatus previousConnectorStatus =
					projectConnectorStatusIndex.getStatus(repositoryConnectorId);
			if (previousConnectorStatus != null) {
				lastSuccess = previousConnectorStatus.getLastSuccess();
			}
		}
		return new ProjectConnectorStatus(
				repositoryConnectorId, status.convertToProjectConnectorStatus(), lastSuccess, lastAttempt, message
		);
	}

	/**
	 * Returns a map with project ids and connector identifiers of Git and ABAP Git connectors that use the SAP
	 * system or Git repository controlled by the given name.
	 * <p>
	 * To ensure all relevant SAP connectors are identified, it checks both "SAP connection" and "Path suffix".
	 *
	 * @param indexLayer
	 *            index layer to get access to the relevant index and projects
	 */
	private static Multimap<PublicProjectId, String> getProjectConnectorsUsingSapSystem(
			IndexLayer indexLayer, String sapSystemNameFromAbapTrigger
	) throws StorageException {
		Multimap<PublicProjectId, String> connectorIds = ArrayListMultimap.create();
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		EnumSet<ERepositoryConnector> abapConnectorTypes =
				EnumSet.of(ERepositoryConnector.ABAP_GIT, ERepositoryConnector.GIT);
		for (PublicProjectId publicProjectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			ProjectConfiguration projectConfiguration =
					ProjectConfigurationUtils.getProjectConfiguration(publicProjectId, indexLayer);
			if (projectConfiguration == null) {
				// Skip projects without a configuration
				continue;
			}
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				// True when the type is missing or is neither ABAP_GIT nor GIT, despite the name;
				// such connectors are skipped.
				boolean isAbapConnector = connectorConfiguration.getRepositoryType()
						.filter(abapConnectorTypes::contains)
						.isEmpty();
				if (isAbapConnector) {
					continue;
				}
				// Git connectors are matched by a path suffix of the SAP system name plus "/git",
				// e.g. "SYS" gives "SYS/git".
				String gitConnectorPathSuffix = sapSystemNameFromAbapTrigger + "/git";
				// A connector is kept if either the "SAP connection" option or the "Path suffix"
				// option matches; only when both differ is it skipped.
				if (!sapSystemNameFromAbapTrigger.equals(connectorConfiguration.getOptionValue("SAP connection")) &&
						!gitConnectorPathSuffix.equals(connectorConfiguration.getOptionValue("Path suffix"))) {
					continue;
				}
				connectorIds.put(publicProjectId, connectorConfiguration.getIdentifier());
			}
		}
		return connectorIds;
	}
}
