package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueTrackerIssueCreator;
import com.melnevo.index.issues.radar.cache.ERadarCachableEntityType;
import com.melnevo.index.issues.radar.cache.RadarEntityNameIdMappingIndex;
import com.melnevo.index.issues.radar.client.ERadarProblemClassification;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.client.RadarProblemStub;
import com.melnevo.wia.MelnevoIssue;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/** Can create work items for Radar problems. */
@NullMarked
public class RadarIssueCreator implements IIssueTrackerIssueCreator {

	private final RadarClient radarClient;
	private final RadarEntityNameIdMappingIndex radarEntityNameIdMappingIndex;

	public RadarIssueCreator(RadarClient radarClient, RadarEntityNameIdMappingIndex radarEntityNameIdMappingIndex) {
		this.radarClient = radarClient;
		this.radarEntityNameIdMappingIndex = radarEntityNameIdMappingIndex;
	}

	@Override
	public String createIssue(MelnevoIssue newIssue, ConnectorConfiguration connectorConfiguration)
			throws BugTrackerException {
		// Both checks throw IllegalArgumentException; parseBoolean treats a missing option or any
		// text other than "true" (in any case) as false, so creation is refused unless the flag is
		// set.
		Preconditions.checkArgument(connectorConfiguration.isIssueTrackerType(EIssueTracker.RADAR));
		Preconditions.checkArgument(Boolean.parseBoolean(connectorConfiguration.getOptionValue(RadarConnectorDescriptor.ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER)));
		// both of those should be enforced due to the bugtracker connector descriptor validation
		Preconditions.checkNotNull(connectorConfiguration.getOptionValue(RadarConnectorDescriptor.CLASSIFICATION_FOR_ISSUE_CREATION));

		long componentId = findComponentIdForCreation(connectorConfiguration);
		String classificationString = connectorConfiguration.getOptionValue(RadarConnectorDescriptor.CLASSIFICATION_FOR_ISSUE_CREATION);
		// The stored classification text is converted through fromApiName; the stub also carries
		// the resolved component ID and the issue's subject and description.
		String newProblemId = radarClient
				.createProblem(new RadarProblemStub(ERadarProblemClassification.fromApiName(classificationString), componentId, newIssue.getSubject(), newIssue.getDescription()))
				.getIdString();

		return "rdar://" + newProblemId;
	}

	/**
	 * A hit in the index skips the Radar call; a miss asks Radar and stores the result under the
	 * component name, so later creations for the same component avoid the call.
	 */
	private long findRadarComponentId(String componentName) throws StorageException, ServiceCallException {
		Optional<Long> idFromIndex = radarEntityNameIdMappingIndex
				.getEntityId(ERadarCachableEntityType.COMPONENT, componentName);
		if (idFromIndex.isPresent()) {
			return idFromIndex.get();
		}

		long componentId = radarClient.findComponentId(componentName);
		radarEntityNameIdMappingIndex.storeId(ERadarCachableEntityType.COMPONENT, componentName, componentId);
		return componentId;
	}

	private long findComponentIdForCreation(ConnectorConfiguration connectorConfiguration)
			throws BugTrackerException {
		// Index and service failures are both wrapped in a BugTrackerException; a null component
		// name instead fails with a NullPointerException, which is not caught here.
		try {
			// has already been validated
			@SuppressWarnings("DataFlowIssue")
			String componentName =
					Objects.requireNonNull(connectorConfiguration.getOptionValue(RadarConnectorDescriptor.COMPONENT_FOR_ISSUE_CREATION),
							"A non-null value for the component must be enforced in the project configuration");
			return findRadarComponentId(componentName);
		} catch (ServiceCallException | StorageException e) {
			throw new BugTrackerException("Could not find the ID for the component to create the issue", e);
		}
	}
}
