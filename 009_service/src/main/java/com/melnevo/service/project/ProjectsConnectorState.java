package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Data structure for serializing list of connector states per project. */
public class ProjectsConnectorState {

	/** Name to use in API schema. */
	private static final String CONNECTOR_STATUSES_PROPERTY = "connectorStatuses";

	/** Connector status per project. */
	@JsonProperty(CONNECTOR_STATUSES_PROPERTY)
	private final Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses;

	/**
	 * Jackson builds instances from the "connectorStatuses" property.
	 */
	@JsonCreator
	public ProjectsConnectorState(
			@JsonProperty(CONNECTOR_STATUSES_PROPERTY)
			Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses) {
		// The stored map is wrapped read-only, so later serialization cannot change it.
		this.connectorStatuses = CollectionUtils.asUnmodifiable(connectorStatuses);
	}

}
