/*
 * REST resource under api/dashboards that reads, lists, creates, updates, deletes, imports,
 * exports and favorites dashboards. Every write goes through DashboardUtils into two global
 * indexes: DashboardIndex holds the descriptors and ProjectDashboardsMappingIndex links projects
 * to dashboards. Creation then makes the current user owner, and deletion clears that user's
 * favorite and the dashboard's role assignments. Endpoints addressed by dashboardId declare their
 * permission through annotations on that path parameter. Listing filters by VIEW permission
 * itself, and the replacing import checks EDIT itself. Imports first parse and migrate all
 * uploaded containers, then create or update each descriptor.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardDescriptorBase;
import com.melnevo.index.dashboard.DashboardEntryWithPermissions;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.user.UserDashboardFavoritesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Services returning information about available dashboards in Melnevo.
 * 
 */
@Path("api/dashboards")
public class DashboardService extends ApiBase {

	/**
	 * Parameter name for passing the dashboard descriptors to migrate as a form data param.
	 */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboard";

	/** The extension of the dashboard files. */
	public static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";

	/** Returns the dashboard with matching ID, or throws a not-found error if there is none. */
	@GET
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = { EBasicPermission.VIEW })
	@Operation(summary = "Get dashboard", description = "Retrieves the dashboard descriptor identified by given ID.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public DashboardDescriptor getDashboard(
			@Parameter(description = "ID of the dashboard to retrieve.") @PathParam("dashboardId") UUID dashboardId)
			throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		// The index returns null for an unknown ID, which is turned into a 404 here. editDashboard
		// relies on that same 404 by calling this method.
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardId);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		return dashboard;
	}

	/** Returns all dashboard for a given project that are visible to the current user. */
	@GET
	@Operation(summary = "Get all dashboards", description = "Retrieves all the dashboards available in the system", tags = "Dashboards")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the dashboards visible to current user.")
	public List<DashboardEntryWithPermissions> getAllDashboards(
			@Parameter(description = "If the dashboards should be retrieved for specific project only") @QueryParam("project") PublicProjectId project)
			throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// Filtering happens on full descriptors; the permission and favorite annotations are added
		// afterwards.
		List<DashboardDescriptor> dashboards = loadUserFilteredDashboards(project, dashboardIndex,
				projectDashboardMappingIndex);
		// Each visible dashboard is combined with the current user's favorite set and permissions
		// to build the returned entries.
		return DashboardEntryWithPermissions.resolvePermissions(dashboards, getUserDashboardFavorites(),
				getPermissions());
	}

	/** Creates the dashboard. */
	@POST
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards")
	@Operation(summary = "Create dashboard", description = "Creates a new dashboard.", tags = "Dashboards")
	public UUID createDashboard(@RequestBody(required = true) DashboardDescriptor dashboard) throws StorageException {
		// A POST must not carry an ID, so existing dashboards cannot be overwritten through it.
		// Exported files have their ID cleared and therefore pass this check.
		if (dashboard.getId() != null) {
			throw new BadRequestException(
					"The dashboard already has an ID. To update the existing dashboard use the PUT method.");
		}
		// The ID is generated before storing, because both the index write and the owner
		// assignment are keyed by it.
		dashboard.generateId();
		return createOrUpdateDashboard(dashboard);
	}

	/** Creates or overrides the given dashboard. */
	private UUID createOrUpdateDashboard(DashboardDescriptor dashboard) throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// The create path passes null as the previous descriptor, while updateElement passes the
		// stored one.
		DashboardUtils.storeDashboardInIndexes(dashboard, dashboardIndex, projectDashboardMappingIndex, null);
		// Ownership is assigned after storage and is keyed by the ID's string form. This class
		// uses the same form in its own permission checks.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.DASHBOARDS, dashboard.getId().toString());
		return dashboard.getId();
	}

	/**
	 * Replaces the dashboard with the given ID with the given new descriptor.
	 */
	@PUT
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = {
			EBasicPermission.EDIT })
	@Operation(summary = "Update dashboard", description = "Updates an existing dashboard.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "Dashboard ID in path and dashboard object does differ."),
			@ApiResponse(responseCode = "404", description = "No dashboard with given ID found."), })
	public void editDashboard(
			@Parameter(description = "The ID of the dashboard to update.", required = true) @PathParam("dashboardId") UUID dashboardId,
			@RequestBody(required = true) DashboardDescriptor newValue) throws StorageException {
		DashboardDescriptor existingDashboard = getDashboard(dashboardId);
		// updateElement rejects a body whose ID differs from the path ID, including a body with no
		// ID at all.
		updateElement(existingDashboard, newValue);
	}

	/** Performs an import of a dashboard. Adds the given descriptor to the list of dashboards/templates. */
	@POST
	@Path("import")
	@PublicApi(since = EMelnevoVersion.VERSION_8_7_0)
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards")
	@Operation(summary = "Create a dashboard from a dashboard export", description = "Performs an import of a dashboard. "
			+ "Adds the uploaded descriptor to the list of dashboards/templates. "
			+ "The descriptor must be packaged within an JSON Melnevo Version Container.", parameters = @Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))), tags = {
					"Dashboards" }, responses = {
							@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<UUID> importDashboard(
			@Parameter(required = true) @ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> unmigratedDashboardDescriptors)
			throws StorageException, MigrationException {
		List<UUID> importedFiles = new ArrayList<>();
		List<DashboardDescriptor> migratedDashboardDescriptors = migrateDashboardDescriptors(
				unmigratedDashboardDescriptors);
		// Each descriptor goes through createDashboard, so one that carries an ID causes a 400.
		// Dashboards created earlier in the same loop stay stored.
		for (DashboardDescriptor descriptor : migratedDashboardDescriptors) {
			importedFiles.add(createDashboard(descriptor));
		}
		return importedFiles;
	}

	/** Performs an import of a dashboard. Adds the given descriptor to the list of dashboards/templates. */
	@PUT
	@Path("import")
	@PublicApi(since = EMelnevoVersion.VERSION_8_9_8)
	@RequiresNoPermission(description = "Every logged in user is allowed to create dashboards. For dashboards that " +
			"already exist and should therefore be overwritten the user needs to have EDIT permissions on the dashboard.")
	@Operation(summary = "Update a dashboard from a dashboard export", description = "Performs an import of a dashboard. "
			+ "Adds the uploaded descriptor to the list of dashboards/templates. "
			+ "The descriptor must be packaged within an JSON Melnevo Version Container. "
			+ "In case the dashboard with the UUID already exists the existing one will be overridden.", parameters = @Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))), tags = {
					"Dashboards" }, responses = {
					@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<UUID> importAndReplaceDashboards(
			@Parameter(required = true) @ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> dashboardDescriptors)
			throws StorageException, MigrationException {
		List<UUID> importedFiles = new ArrayList<>();
		List<DashboardDescriptor> migratedDashboardDescriptors = migrateDashboardDescriptors(dashboardDescriptors);

		// Only descriptors that carry an ID can overwrite anything, so only those IDs are checked
		// for EDIT. ID-less descriptors are treated as new ones.
		List<String> dashboardUUIDs = migratedDashboardDescriptors.stream().map(DashboardDescriptor::getId).filter(Objects::nonNull).map(UUID::toString).toList();
		// The EDIT check covers the whole batch and runs before any dashboard is written.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.DASHBOARDS, dashboardUUIDs, EBasicPermission.EDIT);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		for (DashboardDescriptor descriptor : migratedDashboardDescriptors) {
			UUID descriptorId = descriptor.getId();
			// Without an ID, the descriptor takes the normal create path and receives a generated
			// ID.
			if (descriptorId == null) {
				importedFiles.add(createDashboard(descriptor));
			}
			else {
				// With an ID, the stored dashboard decides between replacing it and creating a new
				// one under that ID.
				DashboardDescriptor dashboard = dashboardIndex.getDashboard(descriptorId);
				if (dashboard != null) {
					// Replacing keeps the stored owner and ID, and returns the existing ID.
					updateElement(dashboard, descriptor);
					importedFiles.add(dashboard.getId());
				}
				else {
					// An ID that no dashboard has yet is stored as given, and the current user
					// becomes owner. This skips createDashboard's no-ID rule.
					importedFiles.add(createOrUpdateDashboard(descriptor));
				}
			}

		}
		return importedFiles;
	}

	/**
	 * Every uploaded string is parsed and migrated before either import method writes anything. A
	 * MigrationException in any entry therefore stops the import with no dashboard stored.
	 */
	private static @NonNull List<DashboardDescriptor> migrateDashboardDescriptors(
			List<String> unmigratedDashboardDescriptors) throws MigrationException {
		List<DashboardDescriptor> migratedDashboardDescriptors = new ArrayList<>();
		for (String content : unmigratedDashboardDescriptors) {
			// Each string must be a Melnevo version container. Its content is brought up to the
			// current dashboard descriptor version and read as a DashboardDescriptor.
			DashboardDescriptor descriptor = MelnevoVersionContainer.fromJson(content, DashboardDescriptor.class,
					EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
			migratedDashboardDescriptors.add(descriptor);
		}
		return migratedDashboardDescriptors;
	}

	/** Removes the dashboard with matching ID. */
	@DELETE
	@Path("{dashboardId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = {
			EBasicPermission.EDIT })
	@Operation(summary = "Remove dashboard", description = "Removes the dashboard descriptor identified by given ID.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found."), })
	public void deleteDashboard(
			@Parameter(description = "ID of the dashboard to retrieve.") @PathParam("dashboardId") UUID dashboardId)
			throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardId);
		// The annotation guards access, but a missing dashboard is still detected here and
		// reported as a 404.
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		// deleteElement removes the dashboard from both indexes, the current user's favorites and
		// the role assignments.
		deleteElement(dashboard);
	}

	/** Performs an export of a dashboard. Returns the descriptor of the dashboard as a .tsdashboard file. */
	@GET
	@Path("{dashboardId}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARDS, entityPathParameter = "dashboardId", permissions = { EBasicPermission.VIEW })
	@Operation(summary = "Get a dashboard file", description = "Performs an export of a dashboard. "
			+ "Returns the descriptor of the dashboard as a .tsdashboard file. "
			+ "The dashboard must be submitted within an XML Melnevo Version Container.", tags = "Dashboards", responses = {
					@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
					@ApiResponse(responseCode = "400", description = "Dashboard name does not contain a slash (wrong format)."),
					@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard within Melnevo Version Container.", content = {
							@Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class)),
					}) })
	public Response exportDashboard(
			@Parameter(description = "The ID of the dashboard") @PathParam("dashboardId") UUID dashboardId)
			throws SolmeRioException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		DashboardDescriptor descriptor = dashboardIndex.getDashboard(dashboardId);
		if (descriptor == null) {
			// Unknown IDs give a 404 that includes the requested ID.
			throw new NotFoundException("No dashboard with ID " + dashboardId + " found!");
		}
		// The ID is cleared before serialization, so the exported file can be re-imported through
		// the POST import. That import creates a new dashboard instead of failing the ID check.
		descriptor.setId(null);
		// The download name is the dashboard name plus the extension. A dashboard named "Release"
		// is offered as "Release.tsdashboard".
		return ResponseUtils.toFileDownload(descriptor, EDashboardDescriptorVersion.CURRENT_VERSION,
				descriptor.name + FILE_EXTENSION_DASHBOARD);
	}

	/** Performs an operation on the dashboard favorite list of the current user, whether to add/remove a dashboard to/from the list. */
	@POST
	@Path("{dashboardId}/favorite")
	@RequiresNoPermission
	@Operation(summary = "Mark/Unmark a dashboard as user favorite", description = "Performs an operation on the dashboard favorite list of the current user, " +
			"whether to add/remove a dashboard to/from the list.", tags = "Dashboards")
	public void markDashboardAsFavorite(
			@Parameter(description = "Contains the name of the dashboard") @PathParam("dashboardId") UUID dashboardId,
			@Parameter(description = "Whether to mark or unmark a dashboard as favorite", required = true) @QueryParam("setFavorite") boolean setFavorite)
			throws SolmeRioException {

		UserDashboardFavoritesIndex userDashboardFavoritesIndex = openGlobalIndex(UserDashboardFavoritesIndex.class);
		// Favorites are stored per username. A missing setFavorite query parameter binds to false
		// for this primitive boolean and so unmarks the dashboard.
		if (setFavorite) {
			userDashboardFavoritesIndex.setDashboardFavorite(getUser().getUsername(), dashboardId);
		} else {
			userDashboardFavoritesIndex.unsetDashboardFavorite(getUser().getUsername(), dashboardId);
		}
	}

	/**
	 * Updates an existing element in the index. The element to be modified has to be looked up already, so that we
	 * do not need to retrieve it a second time.
	 */
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor newDashboard)
			throws StorageException {
		// Objects.equals treats two null IDs as equal. A stored dashboard with an ID and a body
		// without one still differ, which gives a 400.
		if (!Objects.equals(existingDashboard.getId(), newDashboard.getId())) {
			throw new BadRequestException("The ID must not be changed for a dashboard.");
		}
		// The stored owner is copied onto the replacement, so an update body cannot change who
		// owns the dashboard.
		newDashboard.setOwner(existingDashboard.getOwner());

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// Unlike the create path, the stored descriptor is passed along with its replacement.
		DashboardUtils.storeDashboardInIndexes(newDashboard, dashboardIndex, projectDashboardMappingIndex,
				existingDashboard);
	}

	/** Deletes an element from the index. */
	protected void deleteElement(DashboardDescriptor dashboard) throws StorageException {
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class);
		// The dashboard is removed from the descriptor index and the project mapping first. Its ID
		// is still read afterwards for the cleanup steps.
		DashboardUtils.removeDashboardFromIndexes(dashboard.getId(), dashboardIndex, projectDashboardMappingIndex);
		// Only the current user's favorite entry for this dashboard is removed here.
		openGlobalIndex(UserDashboardFavoritesIndex.class).unsetDashboardFavorite(getUser().getUsername(),
				dashboard.getId());

		// Role assignments for the dashboard are removed last, so the permission entries go after
		// the index entries.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.DASHBOARDS, dashboard.getId().toString());
	}

	/** Loads all dashboards from the index and filters out dashboards that the user is not supposed to see. */
	private List<DashboardDescriptor> loadUserFilteredDashboards(PublicProjectId project, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		// With a project filter, an unresolvable project yields an empty list rather than an
		// error.
		if (project != null) {
			Optional<ProjectInfo> projectInfo = openGlobalIndex(ProjectIndex.class).tryResolveProject(project);
			if (projectInfo.isPresent()) {
				Set<UUID> relevantDashboardIds = new HashSet<>();
				// A project can have several public IDs. Collecting into a set means a dashboard
				// linked under two of them is loaded once.
				for (PublicProjectId id : projectInfo.get().getPublicIds()) {
					relevantDashboardIds.addAll(projectDashboardMappingIndex.getDashboardsForProject(id));
				}
				dashboards.addAll(dashboardIndex.getDashboards(relevantDashboardIds));
			}
		} else {
			// Without a project filter, every dashboard in the index is a candidate.
			dashboards = dashboardIndex.getAllDashboards();
		}
		// Dashboards the current user may not VIEW are dropped before sorting and before the
		// permission annotations are built.
		dashboards.removeIf(dashboard -> !getPermissions().hasBasicPermission(EBasicPermissionScope.DASHBOARDS,
				dashboard.getId().toString(), EBasicPermission.VIEW));
		// Sorting by name and then by ID gives dashboards with equal names a fixed order between
		// calls.
		dashboards.sort(Comparator.comparing((DashboardDescriptor d) -> d.name)
				.thenComparing(DashboardDescriptorBase::getId));
		return dashboards;
	}

	/**
	 * Returns the set of dashboards the current user has marked as favorite
	 */
	private Set<UUID> getUserDashboardFavorites() throws StorageException {
		// The set is keyed by the current user's username, the same key markDashboardAsFavorite
		// writes with.
		return openGlobalIndex(UserDashboardFavoritesIndex.class).getDashboardFavorites(getUser().getUsername());

	}
}
