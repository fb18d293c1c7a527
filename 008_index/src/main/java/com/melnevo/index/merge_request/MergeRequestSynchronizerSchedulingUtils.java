/*
 * Schedules merge request synchronizer triggers for a project's voting connectors.
 * scheduleForProject reads the project configuration, loads each connector, keeps only those whose
 * descriptor is a GitRepositoryManagementConnectorDescriptorBase, and passes each one to
 * scheduleForConnector. For its connector, scheduleForConnector resets the stored last merge
 * request poll timestamp and then asks the scheduler to start the synchronizer trigger.
 */
package com.melnevo.index.merge_request;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Provides utility methods to schedule merge request synchronizers. */
public final class MergeRequestSynchronizerSchedulingUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throwing here stops instantiation even through reflection, so the class is used only through
	 * its static methods.
	 */
	private MergeRequestSynchronizerSchedulingUtils() throws UtilsInstantiationNotSupportedException {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns empty optional if {@code connector} is not a branch/merge request voting connector
	 */
	public static Optional<GitRepositoryManagementConnectorDescriptorBase> loadVotingConnectorDescriptor(
			ConnectorConfiguration connector, IndexLayer indexLayer, InternalProjectId internalId
	) throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor;
		try {
			// The loading context takes its credentials from the global external credentials
			// index; storage failures are rethrown as ProjectConfigurationException, so callers
			// handle a single exception type.
			connectorDescriptor = ConnectorUtils.loadConnector(
					connector,
					new ConfigurationInitializationContext(
							indexLayer, (IExternalCredentialsProvider) indexLayer.openGlobalStorageSystem()
							.openGlobalIndex(ExternalCredentialsIndex.class)
					),
					internalId
			);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not load connector.", e);
		}
		// Only git repository management descriptors count as voting connectors; any other
		// connector type maps to an empty Optional.
		if (connectorDescriptor instanceof GitRepositoryManagementConnectorDescriptorBase) {
			return Optional.of((GitRepositoryManagementConnectorDescriptorBase) connectorDescriptor);
		}
		return Optional.empty();
	}

	private static List<GitRepositoryManagementConnectorDescriptorBase> getAllVotingConnectorDescriptors(
			ProjectConfiguration config, IndexLayer indexLayer, InternalProjectId projectId
	) throws ProjectConfigurationException {
		// A ProjectConfigurationException from any one connector aborts the whole list; flatMap
		// over Optional::stream drops non-voting connectors and keeps configuration order.
		return CollectionUtils.mapWithException(
						       config.getConnectors(),
						       connector -> loadVotingConnectorDescriptor(connector, indexLayer, projectId)
				       )
				.stream()
				.flatMap(Optional::stream)
				.toList();
	}

	/** Schedules a merge request synchronizer run for a connector. */
	public static void scheduleForConnector(
			GitRepositoryManagementConnectorDescriptorBase connectorDescriptor, IndexLayer indexLayer,
			InternalProjectId projectId, SchedulingReason schedulingReason
	) throws StorageException {
		// The repository path is the key under which the merge request index stores poll
		// timestamps per repository.
		String repositoryPath =
				connectorDescriptor.getOptionByName("Repository Path").retrieveValueAsString(null);
		MergeRequestIndex mergeRequestIndex =
				indexLayer.openNonHistorizedProjectIndex(MergeRequestIndex.class, projectId);
		// Setting the timestamp to the epoch, rather than leaving it absent, makes the
		// synchronizer's interval check pass on its next run, because epoch plus any realistic
		// interval lies before its start instant. Because the timestamp is still present, that run
		// is not treated as a first run, so it may record webhook health data.
		mergeRequestIndex.setLastMergeRequestPollTimestamp(repositoryPath, Instant.EPOCH);
		// The trigger name combines the connector identifier with the synchronizer class's simple
		// trigger name, so each connector gets its own trigger.
		String triggerName = TriggerBuilder.buildTriggerName(
				connectorDescriptor.getConnectorIdentifier(), TriggerBuilder.getSimpleTriggerName(connectorDescriptor.getPullRequestSynchronizerClass())
		);
		ISchedulerCommunicator.getInstance()
				.scheduleExternallyStartedTrigger(indexLayer, projectId, triggerName);
	}

	/**
	 * Schedules merge request synchronizer runs for all configured connectors in the project.
	 */
	public static void scheduleForProject(
			InternalProjectId projectId, IndexLayer indexLayer, SchedulingReason schedulingReason
	) throws ProjectConfigurationException, StorageException {
		ProjectConfiguration config =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// A missing configuration is reported as an error instead of scheduling nothing.
		if (config == null) {
			throw new ProjectConfigurationException("Project configuration is empty. Could not schedule any merge " +
					"request synchronizers for this project.");
		}
		List<GitRepositoryManagementConnectorDescriptorBase> votingConnectors =
				getAllVotingConnectorDescriptors(config, indexLayer, projectId);

		// A project with no voting connectors returns without touching any index.
		if (votingConnectors.isEmpty()) {
			return;
		}

		for (GitRepositoryManagementConnectorDescriptorBase connectorDescriptor : votingConnectors) {
			// A storage failure for one connector is only logged, so later connectors are still
			// scheduled.
			try {
				scheduleForConnector(connectorDescriptor, indexLayer, projectId, schedulingReason);
			} catch (StorageException e) {
				LOGGER.error("Failed to schedule merge request synchronizer for connector '{}' in project '{}'.",
						connectorDescriptor.getConnectorIdentifier(), projectId);
			}
		}
	}
}
