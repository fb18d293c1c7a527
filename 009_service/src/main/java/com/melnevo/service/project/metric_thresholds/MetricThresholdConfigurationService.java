/*
 * Serves the REST resource api/metric-threshold-configurations, which lists, reads, creates,
 * updates and deletes metric threshold configurations held in the global
 * MetricThresholdConfigurationIndex. Built-in default configurations are treated apart: their
 * names cannot be created or deleted, they need no view permission, and they are loaded from a
 * project's storage, so a project ID is required. Stored configurations go through view or edit
 * permission checks. Every write passes through validateElement, which turns configuration errors
 * into HTTP 400. Update and delete first scan the "Badges for Metrics" option of every project's
 * connectors through checkMetricUsage and refuse the change if a badge would be affected. The
 * class plugs into ElementListServiceBase by overriding its element and permission hooks.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service is used to manage the metric threshold configurations.
 */
@Path("api/metric-threshold-configurations")
public class MetricThresholdConfigurationService
		extends ElementListServiceBase<MetricThresholdConfiguration> {
	/**
	 * Returns all available metric threshold configurations in the system.
	 */
	@GET
	@Operation(
			summary = "Get all metric threshold configurations",
			description = "Retrieves all available metric threshold configurations in the system.",
			tags = {
					"Metrics"
			})
	@RequiresNoPermission(
			description = "No permissions needed, as the service will only return metric threshold configurations " +
					"visible to the current user.")
	public List<MetricThresholdConfiguration> getAllMetricThresholdConfigurations() throws StorageException {
		// Visibility filtering is left to PermissionFilterUtils, which gets the current user's
		// permissions and the global index, so the result holds only configurations this user may
		// see.
		return PermissionFilterUtils
				.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex());
	}

	/**
	 * Returns all names of the available metric threshold configurations in the system.
	 */
	@GET
	@Operation(
			summary = "Get all metric threshold configuration names",
			description = "Retrieves the names of all available metric threshold configurations in the system.",
			tags = {
					"Metrics"
			})
	@Path("names")
	@RequiresNoPermission(
			description = "No permissions needed, as the service will only return the names of metric " +
					"threshold configurations visible to the current user.")
	public Set<String> getAllMetricThresholdConfigurationNames(
			@Parameter(description = "Parameter whether to include default configurations.")
			@QueryParam("include-default-configurations") boolean includeDefaultConfigurations
	) throws StorageException {
		// Without the flag, only the names of visible stored configurations are returned, so
		// built-in defaults are left out.
		if (!includeDefaultConfigurations) {
			return new HashSet<>(listElementNames());
		}

		// A set is used so a stored name that equals a default name appears only once. Because it
		// is a HashSet, the order of the names is not defined.
		Set<String> thresholdConfigurationNames = new HashSet<>();
		thresholdConfigurationNames
				.addAll(MetricThresholdConfigurationDefaults.DEFAULT_THRESHOLD_CONFIGURATION_NAMES);
		thresholdConfigurationNames.addAll(listElementNames());

		return thresholdConfigurationNames;
	}

	/**
	 * Returns all metrics of the available metric threshold configurations, identified by their names, in the system.
	 */
	@GET
	@Operation(
			summary = "Get all metrics for metric threshold configuration names",
			description = "Retrieves a list, the entries being the metric threshold configuration names and lists " +
					"of the metrics included in the profile with that name.",
			tags = {
					"Metrics"
			})
	@Path("metrics")
	@RequiresNoPermission(
			description = "No permissions needed, as the service will only return the metrics and their profiles " +
					"visible to the current user.")
	public List<MetricsForThresholdProfile> getAllMetricsForThresholdProfiles(
			@Parameter(description = "Project for which to return the metrics for threshold profiles.")
			@QueryParam("project") PublicProjectId projectId
	) throws StorageException {
		// NOTE: We currently make the assumption that the permission to see a threshold configuration also includes
		//       the permissions to view the threshold's metrics

		Set<String> thresholdConfigurationNames = this.getAllMetricThresholdConfigurationNames(true);
		// Holds one entry for each name gathered above, including every built-in default name.
		ArrayList<MetricsForThresholdProfile> thresholdConfigurationMetrics = new ArrayList<>();
		for (String thresholdConfigurationName : thresholdConfigurationNames) {
			// The project storage system is opened again for each configuration name, even though
			// projectId does not change inside the loop.
			CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
			// Should we load it with its base configuration, or just use the single profile?
			MetricThresholdConfiguration thresholdConfiguration =
					MetricTableServiceUtils
							.loadThresholdConfiguration(thresholdConfigurationName,
									IStorageInfo.create(getIndexLayer().resolveProject(projectId), projectStorageSystem,
											getGlobalStorageSystem()),
									new MetricSchemaRetrieverFactory(projectStorageSystem));
			// Only the groups defined directly in this configuration are read, not groups
			// inherited from a base. Names are added in group order and then threshold order, and
			// duplicates are kept.
			ArrayList<String> metricNames = new ArrayList<>();
			for (MetricThresholdGroup metricThresholdGroup : thresholdConfiguration
					.getMetricThresholdGroupsOfThisConfiguration()) {
				for (MetricThreshold threshold : metricThresholdGroup.getMetricThresholdList()) {
					metricNames.add(threshold.getMetricName());
				}
			}
			thresholdConfigurationMetrics
					.add(new MetricsForThresholdProfile(thresholdConfigurationName, metricNames));
		}

		return thresholdConfigurationMetrics;
	}

	/** Returns the metric threshold configuration identified by the given name */
	@GET
	@Path("{metricThresholdConfigurationName}")
	@RequiresNoPermission(
			description = "Built-in metric threshold configurations require no access permissions. For the rest, " +
					"view permission for the respective configuration is required."
	)
	@Operation(
			summary = "Get metric threshold configuration",
			description = "Retrieves the metric threshold configuration identified by given name.",
			tags = {
					"Metrics"
			},
			responses = {
					@ApiResponse(
							responseCode = "404",
							description = "Metric threshold configuration with given name does not exist."
					), @ApiResponse(
					responseCode = "400",
					description = "Project name parameter must be specified to load a built-in configuration."
			), @ApiResponse(
					responseCode = "400",
					description = "Metric threshold base configuration specified but not loaded."
			), @ApiResponse(
					responseCode = "400",
					description = "Loop detected in metric threshold configuration."
			)
			})
	public MetricThresholdConfiguration getMetricThresholdConfiguration(
			@Parameter(description = "Project name to load built-in configurations for")
			@QueryParam("project-name") PublicProjectId projectId,

			@Parameter(description = "Parameter indicating if configuration should be loaded together with default" +
					" configurations.")
			@QueryParam("load-with-base-configurations") boolean fullyLoadConfiguration,

			@PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName
	) throws StorageException, MetricThresholdConfigurationException {
		// The permission check happens inside this load. Built-in configurations skip it, and all
		// others need VIEW permission.
		MetricThresholdConfiguration metricThresholdConfiguration =
				loadThresholdConfigurationWithPermissionCheck(projectId, metricThresholdConfigurationName,
						fullyLoadConfiguration);

		// With the flag set, the caller gets a configuration evaluated from its chain of base
		// configurations rather than the raw stored object.
		if (fullyLoadConfiguration) {
			return metricThresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
		}

		return metricThresholdConfiguration;
	}

	/**
	 * Built-in names are loaded from project storage without a permission check. Other names are
	 * first loaded from the global index, which throws NotFoundException if they are missing, and
	 * the VIEW check runs after that. As a result, an unknown name yields 404 before any
	 * permission decision is made.
	 */
	private MetricThresholdConfiguration loadThresholdConfigurationWithPermissionCheck(PublicProjectId projectId,
																					   String metricThresholdConfigurationName,
																					   boolean fullyLoadConfiguration) throws StorageException {

		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			return loadBuiltInThresholdConfiguration(metricThresholdConfigurationName, projectId,
					fullyLoadConfiguration);
		} else {
			MetricThresholdConfiguration metricThresholdConfiguration =
					this.getConfigurationWithBase(metricThresholdConfigurationName, fullyLoadConfiguration);
			getPermissions().checkBasicPermission(
					EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
					metricThresholdConfiguration.getName(),
					EBasicPermission.VIEW
			);
			return metricThresholdConfiguration;
		}
	}

	/** Returns the names of deriving metric threshold configurations. */
	@GET
	@Path("{metricThresholdConfigurationName}/deriving-configuration-names")
	@RequiresNoPermission(
			description = "Built-in metric threshold configurations require no access permissions. For the rest, " +
					"view permission for the respective configuration is required."
	)
	@Operation(
			summary = "Get names of deriving metric threshold configurations",
			description = "Retrieves names of deriving metric threshold configurations.",
			tags = {
					"Metrics"
			}
					  )
	public List<String> getDerivingMetricThresholdConfigurationNames(
			@PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName
	) throws StorageException {

		// For stored configurations, the VIEW check uses the raw path name and runs before any
		// lookup.
		if (!MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			getPermissions().checkBasicPermission(
					EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
					metricThresholdConfigurationName,
					EBasicPermission.VIEW
			);
		}

		List<String> derivingConfigurations = new ArrayList<>();
		// Every stored configuration is scanned. Only direct children whose base configuration
		// name exactly equals the path name are collected, so a configuration that derives from it
		// through an intermediate base is not listed.
		for (Pair<String, MetricThresholdConfiguration> entry : getIndex()
				.getAllThresholdConfigurations()) {
			MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();
			if (thresholdConfiguration.hasBaseConfiguration()
					&& metricThresholdConfigurationName
					.equals(thresholdConfiguration.getBaseConfigurationName())) {
				derivingConfigurations.add(thresholdConfiguration.getName());
			}
		}
		return derivingConfigurations;
	}

	/** Deletes a metric threshold configuration. */
	@DELETE
	@RequiresBasicPermission(
			scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
			permissions = EBasicPermission.DELETE,
			entityPathParameter = "metricThresholdConfigurationName"
	)
	@Operation(
			summary = "Delete metric threshold configuration",
			description = "Deletes the metric threshold configuration identified by the given name from the system",
			tags = {
					"Metrics"
			}, responses = {
			@ApiResponse(
					responseCode = "404",
					description = "Metric threshold configuration identified by the given name does not exist."
			), @ApiResponse(
			responseCode = "400",
			description = "Default metric threshold configuration cannot be removed."
	)
	})
	@Path("{metricThresholdConfigurationName}")
	public void deleteMetricThresholdConfiguration(
			@Parameter(description = "Name of the metric threshold configuration to delete")
			@PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName
	) throws StorageException, JsonSerializationException, MetricThresholdConfigurationException {
		// The built-in check runs before the existence check, so deleting a default gives 400
		// rather than 404.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
			throw new BadRequestException(
					"Cannot remove default metric threshold configuration!");
		}
		MetricThresholdConfiguration metricThresholdConfiguration =
				this.getElementWithExistsCheck(metricThresholdConfigurationName);
		// Passing false reports badge entries whose group and metric still resolve to a threshold
		// in this configuration. Any such badge therefore blocks the deletion.
		final var usedMetrics = checkMetricUsage(metricThresholdConfiguration, false);
		// A project ID and a metric name are always added together, so checking projectIds alone
		// is enough.
		if (!usedMetrics.projectIds().isEmpty()) {
			throw new BadRequestException(usedMetrics.print());
		}
		this.deleteElementAndPermissions(metricThresholdConfiguration);
	}

	/** Creates a new metric threshold configuration. */
	@POST
	@RequiresGlobalPermission(
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS
	)
	@Operation(
			summary = "Create metric threshold configuration",
			description = "Creates a new metric threshold configuration.",
			tags = {
					"Metrics"
			},
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Provided metric threshold configuration not consistent."
					), @ApiResponse(
					responseCode = "400",
					description = "Metric threshold base configuration specified but not loaded."
			), @ApiResponse(
					responseCode = "400",
					description = "Loop detected in metric threshold configuration."
			), @ApiResponse(
					responseCode = "400",
					description = "Assessment specification is not set."
			), @ApiResponse(
					responseCode = "400",
					description = "Invalid sub path for threshold with metric from source schema."
			), @ApiResponse(
					responseCode = "400",
					description = "One of the groups contains a threshold with a non-unique display name."
			)
					 })
	public void createMetricThresholdConfiguration(
			@RequestBody(required = true)
			MetricThresholdConfiguration newValue

	) throws StorageException {
		// Reserved built-in names are rejected before validation. This keeps a stored
		// configuration from shadowing a default with the same name.
		if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(newValue.getName())) {
			throw new BadRequestException(
					("Cannot create a metric threshold configuration with the name of the " +
							"default threshold configuration '%s'. Please choose a different name " +
							"for the threshold configuration.").formatted(newValue.getName()));
		}
		// Validation happens inside the overridden createElementAndPermissions.
		createElementAndPermissions(newValue);
	}

	/** Updates an existing metric threshold configuration. */
	@PUT
	@RequiresNoPermission(
			description = "Requires the edit permission for the respective metric threshold configuration."
	)
	@Operation(
			summary = "Update metric threshold configuration",
			description = "Updates the metric threshold configuration identified by the given name with the value in " +
					"the request body.",
			tags = {
					"Metrics"
			},
			responses = @ApiResponse(
					responseCode = "404",
					description = "Metric threshold configuration with given name does not exist."
			)
					  )
	public void updateMetricThresholdConfiguration(
			@RequestBody(required = true) MetricThresholdConfiguration newValue
	)
			throws StorageException, JsonSerializationException, MetricThresholdConfigurationException {
		// The EDIT check is done here because the annotation declares no permission. The target is
		// identified only by the name inside the request body.
		getPermissions().checkBasicPermission(
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				newValue.getName(),
				EBasicPermission.EDIT
		);
		// Passing true reports badge entries whose group and metric no longer resolve in the new
		// value. For example, if a badge points at group "G" and metric "m" and the update removes
		// "m", findThreshold is empty, which equals true, so the project is reported and the
		// update fails with 400.
		final var usedMetrics = checkMetricUsage(newValue, true);
		if (!usedMetrics.projectIds().isEmpty()) {
			throw new BadRequestException(
					usedMetrics.print()
					  );
		}
		String metricThresholdConfigurationName = newValue.getName();

		// The stored element is loaded only so a missing name yields 404. Because the usage scan
		// above runs first, an unknown name is still checked against all projects before failing.
		MetricThresholdConfiguration metricThresholdConfiguration =
				this.getElementWithExistsCheck(metricThresholdConfigurationName);
		this.updateElement(metricThresholdConfiguration, newValue);
	}

	private MetricUsages checkMetricUsage(
			MetricThresholdConfiguration configuration, boolean reportUsedMetrics
										 ) throws StorageException, JsonSerializationException,
			MetricThresholdConfigurationException {
		// All primary project IDs come from the global project index, and their configurations are
		// resolved through the index layer.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<PublicProjectId> allProjectInfos = projectIndex.getAllPrimaryPublicProjectIds();
		List<ProjectConfiguration> projectConfigurations =
				ProjectConfigurationUtils.getProjectConfigurations(allProjectInfos, getIndexLayer());
		MetricUsages usedMetrics = new MetricUsages();
		for (ProjectConfiguration projectConfiguration : projectConfigurations) {
			// A project can have several connectors, and each non-null "Badges for Metrics" value
			// is checked separately. Connectors without the option are skipped.
			final var optionValues = projectConfiguration.getConnectors().stream()
					.map(c -> c.getOptionValue("Badges for Metrics"))
					.filter(Objects::nonNull)
					.toList();
			for (String optionValue : optionValues) {
				usedMetrics.merge(
						checkMetricUsageForProject(projectConfiguration.getPrimaryPublicId(), configuration,
								reportUsedMetrics, optionValue)
								 );
			}
		}
		return usedMetrics;
	}

	private static MetricUsages checkMetricUsageForProject(
			PublicProjectId projectId, MetricThresholdConfiguration configuration, boolean reportUsedMetrics,
			String optionValue
														  )
			throws JsonSerializationException,
			MetricThresholdConfigurationException {
		MetricUsages usedMetrics = new MetricUsages();
		// The option value is JSON for a MetricBadgesConfiguration. A malformed value throws
		// JsonSerializationException, which aborts the whole update or delete, not just this
		// project.
		MetricBadgesConfiguration metricBadgesConfiguration =
				JsonUtils.deserializeFromJson(optionValue, MetricBadgesConfiguration.class);
		List<MetricBadgesConfigurationEntry> usedMetricEntries = metricBadgesConfiguration
				.getMetricBadges().stream()
				.filter(e -> e.thresholdConfigurationName().equals(configuration.getName())).toList();
		for (MetricBadgesConfigurationEntry entry : usedMetricEntries) {
			Optional<MetricThreshold> threshold =
					configuration.findThreshold(entry.metricThresholdGroupName(), entry.metricName());
			// Comparing emptiness with the flag picks the mode. With false (delete), entries whose
			// threshold exists are recorded. With true (update), entries whose threshold is
			// missing are recorded.
			if (threshold.isEmpty() == reportUsedMetrics) {
				usedMetrics.addProjectId(projectId);
				usedMetrics.addMetricName(entry.metricName());
			}
		}
		return usedMetrics;
	}

	/**
	 * The fully loaded path goes through getElement, which also resolves the base configuration.
	 * The other path reads only the configuration itself. A null result from either path becomes
	 * 404.
	 */
	private MetricThresholdConfiguration getConfigurationWithBase(String thresholdConfigurationName,
																  boolean fullyLoadConfiguration)
			throws StorageException {
		MetricThresholdConfiguration thresholdConfiguration;
		if (fullyLoadConfiguration) {
			thresholdConfiguration = this.getElement(thresholdConfigurationName);
		} else {
			thresholdConfiguration =
					getIndex().getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
		}
		if (thresholdConfiguration == null) {
			throw new NotFoundException(
					"Threshold configuration with name " + thresholdConfigurationName + " could not be found.");
		}
		return thresholdConfiguration;
	}

	private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
																		   PublicProjectId projectId,
																		   boolean fullyLoadConfiguration)
			throws StorageException {
		// Built-in configurations live in project storage, so without a project ID there is
		// nowhere to load them from, and the request fails with 400.
		if (projectId == null) {
			throw new BadRequestException(
					"Project ID must be specified to load a built-in configuration");
		}

		// The storage info combines the resolved project, its storage system and the global
		// storage system. The fullyLoadConfiguration flag is passed on unchanged.
		ProjectStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);
		return ProjectThresholdConfigurationUtils
				.getThresholdConfiguration(thresholdConfigurationName,
						IStorageInfo.create(getIndexLayer().resolveProject(projectId), projectStorageSystem,
								getGlobalStorageSystem()),
						new MetricSchemaRetrieverFactory(projectStorageSystem), fullyLoadConfiguration);
	}

	@Override
	protected MetricThresholdConfiguration getElement(String metricThresholdConfigurationName)
			throws StorageException {
		// This override loads the base configuration along with the named one. It serves
		// getConfigurationWithBase and, through the base class, getElementWithExistsCheck.
		return getIndex()
				.getConfigurationAndLoadBaseConfiguration(metricThresholdConfigurationName);
	}

	@Override
	protected void updateElement(MetricThresholdConfiguration oldElement, MetricThresholdConfiguration newElement)
			throws StorageException {
		// oldElement is not used. The validated new value is written with
		// setThresholdConfiguration, replacing whatever is stored under its name.
		this.validateElement(newElement);
		getIndex().setThresholdConfiguration(newElement);
	}

	@Override
	protected void createElementAndPermissions(MetricThresholdConfiguration newElement) throws StorageException {
		// Validating before calling super means invalid input raises 400 before the base class can
		// store anything or create permissions.
		this.validateElement(newElement);
		super.createElementAndPermissions(newElement);
	}

	@Override
	protected void createElement(MetricThresholdConfiguration newElement) throws StorageException {
		// Validation is repeated here, so the check also applies when createElement is reached by
		// another route.
		this.validateElement(newElement);
		getIndex().setThresholdConfiguration(newElement);
	}

	@Override
	protected void deleteElement(MetricThresholdConfiguration elementToDelete) throws StorageException {
		// Only the name is needed to remove the configuration from the index. Permissions are
		// removed separately in deletePermissions.
		getIndex().removeThresholdConfiguration(elementToDelete.getName());
	}

	/**
	 * The index is opened again on every call, and no instance of it is cached in this service.
	 */
	protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
		return openGlobalIndex(MetricThresholdConfigurationIndex.class);
	}

	/**
	 * The MetricThresholdConfigurationException is rethrown as BadRequestException with the same
	 * message and cause, so validation problems reach the client as HTTP 400.
	 */
	private void validateElement(MetricThresholdConfiguration metricThresholdConfiguration)
			throws StorageException, InternalServerErrorException {
		try {
			MetricThresholdConfigurationUtils
					.validateMetricThresholdConfiguration(metricThresholdConfiguration, getIndex(),
							getGlobalStorageSystem());
		} catch (MetricThresholdConfigurationException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Only the names of visible stored configurations are returned. Built-in defaults are not
	 * added here.
	 */
	private List<String> listElementNames() throws StorageException {
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex()),
				MetricThresholdConfiguration::getName);
	}

	@Override
	protected void createPermissions(MetricThresholdConfiguration newElement) throws StorageException {
		// The user who creates a configuration becomes its owner in the threshold configuration
		// permission scope.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, newElement.getName());
	}

	@Override
	protected void deletePermissions(MetricThresholdConfiguration deletedElement) throws StorageException {
		// All basic role assignments for this configuration name are removed, so a later
		// configuration created with the same name starts with no inherited roles.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, deletedElement.getName());
	}

	/**
	 * Collects the projects and metric names that block a change. The record's sets are mutable
	 * HashSets, and the add methods and merge change them in place.
	 */
	record MetricUsages(Set<PublicProjectId> projectIds, Set<String> metricNames) {
		MetricUsages() {
			this(new HashSet<>(), new HashSet<>());
		}

		public void addProjectId(PublicProjectId projectId) {
			projectIds.add(projectId);
		}

		public void addMetricName(String metricName) {
			metricNames.add(metricName);
		}

		public void merge(MetricUsages newMetricUsages) {
			projectIds.addAll(newMetricUsages.projectIds);
			metricNames.addAll(newMetricUsages.metricNames);
		}

		/**
		 * Both lists are sorted before joining so the error message does not depend on HashSet
		 * order. Projects are shown by the projectId field of each PublicProjectId.
		 */
		public String print() {
			final var sortedIds = projectIds.stream()
					.map(i -> i.projectId)
					.sorted()
					.toList();
			final var formattedIds = StringUtils.joinDifferentLastDelimiter(sortedIds, ",", "and");
			final var sortedMetricNames = metricNames.stream()
					.sorted()
					.toList();
			final var formattedNames = StringUtils.joinDifferentLastDelimiter(sortedMetricNames, ",", "and");
			return String.format(
					"These metrics are still being used: %s. Update the project configuration of these projects and " +
							"remove the metric usage: %s", formattedNames, formattedIds);
		}
	}
}
