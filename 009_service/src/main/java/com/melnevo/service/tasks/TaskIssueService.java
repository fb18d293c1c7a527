/*
 * Serves project-scoped endpoints for creating issues in an external tracker from tasks. Both the
 * configuration query and issue creation call findConnectorForIssueCreation, which keeps the
 * project connectors whose issue-creation option parses as true and rejects configurations with
 * more than one. Creation maps the connector's readable type to an EIssueTracker, picks an
 * initializer from a per-instance map, builds a creator and delegates to it. A third endpoint
 * reports, for each finding ID, a task containing that finding which already has an issue tracker
 * ID.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueTrackerIssueCreator;
import com.melnevo.index.issues.radar.RadarIssueCreator;
import com.melnevo.index.issues.radar.cache.RadarEntityNameIdMappingIndex;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Service for calls relating to tasks which require issue tracker issue creation.
 */
@NullMarked
@Path("api/projects/{project}/tasks")
public class TaskIssueService extends ApiBase {


	/**
	 * Used for the duplicate-connector error and also handed to the client built in
	 * initializeRadarIssueCreator.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps a tracker type to a function that builds a creator from the connector configuration.
	 * Map.of gives an immutable map with one entry, so any other type ends in the 500 error in
	 * createIssueTrackerIssue. It is an instance field because the method reference needs this
	 * instance's index layer.
	 */
	private final Map<EIssueTracker, FunctionWithException<ConnectorConfiguration, IIssueTrackerIssueCreator, StorageException>> issueTrackerCreatorInitializers =
			Map.of(EIssueTracker.RADAR, this::initializeRadarIssueCreator);

	/**
	 * Returns a description of the issue creation configuration for this endpoint's project.
	 */
	@GET
	@Path("issue-creation-configuration")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Query the issue creation configuration",
			description = "Returns information about external issue tracker issue creation for this project",
			tags = { "Tasks" })
	public IssueCreationConfiguration getIssueCreationConfiguration() throws StorageException {
		// isEnabled is true exactly when one connector has the option set; the tracker name is the
		// connector's raw type string, or null when none qualifies.
		Optional<ConnectorConfiguration> maybeConfiguration = findConnectorForIssueCreation();
		return new IssueCreationConfiguration(maybeConfiguration.isPresent(),
				maybeConfiguration.map(ConnectorConfiguration::getType).orElse(null));
	}

	/**
	 * Uses the {@link MelnevoIssue} to create an issue in an external issue tracker (currently, only radar is
	 * supported.).
	 * <p>
	 * The returned String should be the reference ID which identifies this issue within the external issue tracker.
	 */
	@POST
	@Path("create-issue")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Create issue in issue tracker", description = "Creates an external issue.", tags = {
			"Tasks" })
	public String createIssueTrackerIssue(@RequestBody MelnevoIssue newIssue) throws StorageException {
		Optional<ConnectorConfiguration> maybeConfiguration = findConnectorForIssueCreation();

		// A missing connector is the caller's error, so it yields 400, not 500.
		if (maybeConfiguration.isEmpty()) {
			throw new BadRequestException("Project does not have issue creation enabled");
		}

		ConnectorConfiguration connectorConfiguration = maybeConfiguration.get();
		// An unreadable type means the stored configuration is inconsistent rather than the
		// request, hence 500.
		EIssueTracker connectorType = EIssueTracker.findByReadableName(connectorConfiguration.getType()).orElseThrow(
				() -> new InternalServerErrorException(
						"Connector type in connector configuration must be a readable issue tracker connector name"));

		// Checked first because Map.get returns null for an absent key, and calling apply on it
		// would throw a NullPointerException.
		if (!issueTrackerCreatorInitializers.containsKey(connectorType)) {
			throw new InternalServerErrorException(
					"No issue creator defined for connector of type: " + connectorType);
		}

		IIssueTrackerIssueCreator issueTrackerIssueCreator;
		try {
			// A new creator, opening its indexes, is built on every request. A BugTrackerException
			// raised in this block becomes a 500 response.
			issueTrackerIssueCreator = issueTrackerCreatorInitializers.get(connectorType).apply(connectorConfiguration);
			return issueTrackerIssueCreator.createIssue(newIssue, connectorConfiguration);
		} catch (BugTrackerException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Returns the task that is already linked to an issue tracker issue and contains this finding. If multiple tasks
	 * linked to an issue tracker ticket contain the finding, one of them is chosen. If none exists, <code>null</code>
	 * is returned
	 */
	@POST
	@Path("task-with-issue-tracker-issue")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Find task with issue tracker issue",
			description = "Returns the ID of a task that contains the finding and is also tracked externally.", tags = {
			"Tasks" })
	public Map<String, @Nullable Integer> findTaskWithIssueTrackerIssue(
			@RequestBody(required = true) List<String> findingIds)
			throws StorageException {
		// The returned map is keyed by finding ID, with a list of tasks containing that finding as
		// each value.
		Map<String, List<Task>> tasksForFindings = TaskUtils.findTasksContainingFindings(findingIds,
				Collections.emptySet(), openProjectIndex(TaskIndex.class, null));

		// For finding F with tasks 4 (no tracker ID) and 7 (tracker ID), F maps to 7. If several
		// tasks have IDs, findAny does not guarantee which one is picked. If none has an ID, the
		// value is null.
		return CollectionUtils.map(tasksForFindings, findingId -> findingId,
				taskList -> taskList.stream().filter(task -> task.getIssueTrackerId() != null).map(Task::getId)
						.findAny().orElse(null));
	}

	private Optional<ConnectorConfiguration> findConnectorForIssueCreation() throws StorageException {
		// A missing project configuration throws a NullPointerException instead of returning an
		// empty result.
		ProjectConfiguration projectConfiguration = Objects.requireNonNull(
				ProjectConfigurationUtils.getProjectConfiguration(getInternalProjectId(), getIndexLayer()));

		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectors().stream()
				.filter(connectorConfiguration -> {
					String issueCreationEnabled = connectorConfiguration.getOptionValue(
							"Allow issue creation for tasks");
					// Boolean.parseBoolean accepts only "true", ignoring case. A null value or any
					// other text, such as "yes", counts as disabled.
					return Boolean.parseBoolean(issueCreationEnabled);
				}).toList();

		// Rejecting duplicates here means findFirst below returns either nothing or the single
		// enabled connector, so the choice never depends on connector order.
		if (connectors.size() > 1) {
			LOGGER.error("More than one connector with issue creation enabled for project: {}",
					serviceInfo.getPrimaryPublicId().projectId);
			throw new InternalServerErrorException(
					"The issue cannot be created due to a project configuration issue. Please contact the project administrator");
		}

		return connectors.stream().findFirst();
	}

	private RadarIssueCreator initializeRadarIssueCreator(ConnectorConfiguration connectorConfiguration)
			throws StorageException {
		// The three indexes are global rather than project-scoped, so they come from the index
		// layer directly.
		IndexLayer indexLayer = getIndexLayer();
		AccessTokenIndex accessTokenIndex = indexLayer.openGlobalIndex(AccessTokenIndex.class);
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		RadarEntityNameIdMappingIndex radarEntityNameIdMappingIndex = indexLayer.openGlobalIndex(RadarEntityNameIdMappingIndex.class);

		// A missing A3 option throws a NullPointerException with a validation message. The
		// surrounding catch only handles BugTrackerException, so this error does not become the
		// wrapped 500.
		String a3OptionIdentifier = Objects.requireNonNull(
				connectorConfiguration.getOptionValue("Apple A3 Option Identifier"),
				"Project has validation errors: A3 Option must be specified");

		return new RadarIssueCreator(RadarClient.create(accessTokenIndex, serverOptionIndex, a3OptionIdentifier, LOGGER),
				radarEntityNameIdMappingIndex);
	}
}
