/*
 * Stores, lists, updates, deletes, imports and exports dashboard templates over REST, keeping them
 * in the global DashboardTemplateIndex and recording ownership in the permission system. Create
 * and update first rewrite the template JSON so that project ids, project names in widget titles
 * and paths become placeholders, which ties the template to no real project. That rewrite
 * serializes the descriptor to text, edits it with regular expressions in a fixed order, and
 * parses it back. Lookups for get, update and delete go through getDashboardTemplate, which raises
 * 404 for unknown ids.
 */
package com.melnevo.service.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.util.ResponseUtils;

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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Service for {@link DashboardTemplateDescriptor}s.
 *
 */
@Path("api" + "/dashboard-templates")
public class DashboardTemplateService extends ApiBase {

	/**
	 * Name of the multipart form field that import reads uploaded template files from; the OpenAPI
	 * parameter declaration uses it too.
	 */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboard-template";

	/** The extension used when exporting dashboard templates. */
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/**
	 * Matches a JSON "project" entry with optional whitespace around the colon. Group 1 runs from
	 * the key to the opening quote, group 2 is the value up to the next quote (lazy), and group 3
	 * is the closing quote, so "$1...$3" rewrites only the value: "project" : "p1" becomes
	 * "project" : "<PROJECT>".
	 */
	private static final String JSON_PROJECT_PATTERN = "(\"project\"\\s*:\\s*\")(.*?)(\")";
	/**
	 * Uses the same three-group layout for "path" values, which insertProjectPlaceholders turns
	 * into <PATH>.
	 */
	private static final String JSON_PATH_PATTERN = "(\"path\"\\s*:\\s*\")(.*?)(\")";
	/**
	 * Unlike the two patterns above, this one allows whitespace only after the colon, and the key
	 * must be exactly "Title".
	 */
	private static final Pattern JSON_TITLE_PATTERN = Pattern.compile("(\"Title\":\\s*\")(.*?)(\")");

	/** Retrieves the dashboard template identified by the given id */
	@GET
	@Path("{templateId}")
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(summary = "Get dashboard template", description = "Retrieves the dashboard template identified by the given ID.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given ID could not be found.") })
	public UserResolvedDashboardTemplateDescriptor getDashboardTemplateDescriptor(
			@Parameter(description = "ID of the template to retrieve") @PathParam("templateId") UUID templateId)
			throws StorageException {
		// A missing id gives 404 from getDashboardTemplate; the result also carries the user and
		// permission resolution.
		return getDashboardTemplate(templateId);
	}

	/**
	 * Lists every stored template, resolving each one with a single shared alias lookup, the
	 * permission index and the caller's permissions.
	 */
	@GET
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(summary = "Get all dashboard templates", description = "Retrieves all the dashboard templates available in the system.", tags = "Dashboards")
	public List<UserResolvedDashboardTemplateDescriptor> getAllDashboardTemplates() throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		return UserResolvedDashboardTemplateDescriptor.resolveUsers(dashboardTemplateIndex.getAllDashboardTemplates(),
				UserAliasLookup.createInstance(getGlobalStorageSystem()), openGlobalIndex(PermissionIndex.class),
				getPermissions());
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_DASHBOARD_TEMPLATES)
	@Operation(summary = "Create dashboard template", description = "Creates a new dashboard template", tags = "Dashboards")
	public UUID createDashboardTemplate(
			@RequestBody(required = true) DashboardTemplateDescriptor newTemplate) throws StorageException {
		// Ids are assigned by the server, so a client-supplied id is rejected with 400 instead of
		// overwriting an existing template.
		if (newTemplate.getId() != null) {
			throw new BadRequestException(
					"The dashboard template already has an ID." + " To update the existing dashboard use the PUT method.");
		}
		newTemplate.generateId();
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Project and path values become placeholders before storing, so the template is not bound
		// to the projects of the dashboard it came from.
		newTemplate.setDescriptor(insertProjectPlaceholders(projectIndex, newTemplate.getDescriptor()));
		dashboardTemplateIndex.storeDashboardTemplate(newTemplate);
		// Ownership is granted after storing, using the id generated above, so the creator passes
		// the EDIT check that PUT and DELETE require.
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.DASHBOARD_TEMPLATES, newTemplate.getId().toString());
		return newTemplate.getId();
	}

	@PUT
	@Path("{templateId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARD_TEMPLATES, entityPathParameter = "templateId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Update dashboard template", description = "Updates the given dashboard template", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given ID could not be found.") })
	public void updateDashboardTemplate(
			@Parameter(description = "ID of the template to update") @PathParam("templateId") UUID templateId,
			@RequestBody(required = true) DashboardTemplateDescriptor newValue) throws StorageException {
		// Loads the stored version only to confirm that it exists (404 otherwise) and to compare
		// ids in updateElement.
		DashboardTemplateDescriptor oldTemplate = getDashboardTemplate(templateId);
		updateElement(oldTemplate, newValue);
	}

	@DELETE
	@Path("{templateId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.DASHBOARD_TEMPLATES, entityPathParameter = "templateId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Delete dashboard template", description = "Deletes the dashboard template identified by the given ID.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "Template with given ID could not be found.") })
	public void deleteDashboardTemplate(
			@Parameter(description = "ID of the template to delete") @PathParam("templateId") UUID templateId)
			throws StorageException {
		/*
		 * Retrieve the descriptor before deleting so we can error if it does not exist.
		 */
		try {
			// A missing template raises NotFoundException here, which propagates as 404 and skips
			// both removal calls. If the lookup raises an AssertionError instead, the removal
			// still runs and the method returns.
			getDashboardTemplate(templateId);
		} catch (AssertionError e) {
			removeDashboardTemplate(templateId);
			return;
		}
		removeDashboardTemplate(templateId);
	}

	@POST
	@Path("import")
	@RequiresGlobalPermission(EGlobalPermission.CREATE_DASHBOARD_TEMPLATES)
	@Operation(summary = "Create a dashboard template", description = "Performs an import of a dashboard template. Adds the uploaded descriptor to the list of templates. The descriptor must be packaged within an JSON Melnevo Version Container.", parameters = @Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard template description", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))), tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No descriptor data given.") })
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	public List<UUID> importDashboardTemplate(
			@Parameter(required = true) @ArraySchema(schema = @Schema(type = "string", format = "binary")) @FormDataParam(PARAM_DASHBOARD_DESCRIPTOR) List<String> dashboardDescriptors)
			throws StorageException, MigrationException {
		// One index instance is opened and shared by all uploaded files in the loop.
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);

		List<UUID> importedFiles = new ArrayList<>();

		for (String content : dashboardDescriptors) {
			// Unlike create and update, this path stores the descriptor as parsed, without
			// inserting project placeholders. Each file gets its own owner assignment, the ids
			// come back in upload order, and an empty upload yields an empty list.
			UUID templateId = saveDashboardTemplate(content, dashboardTemplateIndex, /* always generate new IDs */ true);
			getPermissions().createPermissionModifier()
					.makeCurrentUserOwner(EBasicPermissionScope.DASHBOARD_TEMPLATES, templateId.toString());
			importedFiles.add(templateId);
		}
		return importedFiles;
	}

	/**
	 * Static, so it can be called without a request. With generateNewId=false, the id already in
	 * the JSON decides which stored template is written.
	 */
	public static UUID saveDashboardTemplate(String templateJSON, DashboardTemplateIndex dashboardTemplateIndex,
			boolean generateNewId) throws StorageException, MigrationException {
		// Unwraps the version container and expects a DashboardTemplateDescriptor at the current
		// descriptor version; container problems surface as MigrationException.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromJson(templateJSON,
				DashboardTemplateDescriptor.class, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				"dashboard descriptor");
		CCSMAssert.isNotNull(templateDescriptor);

		if (generateNewId) {
			templateDescriptor.generateId();
		}
		dashboardTemplateIndex.storeDashboardTemplate(templateDescriptor);

		return templateDescriptor.getId();
	}

	@GET
	@Path("{templateId}/export")
	@RequiresNoPermission
	@Operation(summary = "Get a dashboard template", description = "Performs an export of a dashboard template. Returns the template as a .tstemplate file.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "404", description = "No dashboard template with given ID not found."),
			@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard template within Melnevo Version Container.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MelnevoVersionContainer.class))) })
	public Response exportDashboardTemplate(
			@Parameter(description = "ID of the dashboard template") @PathParam("templateId") UUID templateId)
			throws NotFoundException, StorageException {

		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);

		DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getDashboardTemplate(templateId);
		if (descriptor == null) {
			throw new NotFoundException("Dashboard template with ID " + templateId + " does not exist!");
		}

		// The id is cleared before serializing, so the downloaded file carries no id; importing
		// such a file always generates a new one.
		descriptor.setId(null);
		// The download name is the template name plus the extension, so the name "Quality" gives
		// "Quality.tstemplate".
		return ResponseUtils.toFileDownload(descriptor, EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				descriptor.name + DashboardTemplateService.FILE_EXTENSION_TEMPLATE);
	}

	/** Performs all checks required for simple updating a descriptor. */
	protected void updateElement(DashboardTemplateDescriptor oldElement, DashboardTemplateDescriptor newElement)
			throws StorageException {
		// Objects.equals treats two null ids as equal. A body without an id, sent against a stored
		// template that has one, is rejected with 400, so clients must send the id back.
		if (!Objects.equals(oldElement.getId(), newElement.getId())) {
			throw new BadRequestException("The ID must not be changed for a dashboard template.");
		}
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		// Applies the same placeholder rewriting as create, so an edited descriptor is stored in
		// the same form as a new one.
		newElement.setDescriptor(insertProjectPlaceholders(projectIndex, newElement.getDescriptor()));
		dashboardTemplateIndex.storeDashboardTemplate(newElement);
	}

	/** Performs all steps required for simple creation of a dashboard template. */
	protected void createElement(DashboardTemplateDescriptor newElement) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		newElement.setDescriptor(insertProjectPlaceholders(projectIndex, newElement.getDescriptor()));
		dashboardTemplateIndex.storeDashboardTemplate(newElement);
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.DASHBOARD_TEMPLATES, newElement.getId().toString());
	}

	/**
	 * Remove the dashboard template from the index
	 */
	private void removeDashboardTemplate(UUID dashboardTemplateId) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		// The index entry is removed first, then the role assignments for the same id.
		dashboardTemplateIndex.removeDashboardTemplate(dashboardTemplateId);
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.DASHBOARD_TEMPLATES, dashboardTemplateId.toString());
	}

	/**
	 * Searches the given {@link JsonNode} for entries matching with
	 * {@value #JSON_PROJECT_PATTERN}. Replaces these with <PROJECT> to be resolved on template resolving.
	 * Paths matching {@value #JSON_PATH_PATTERN} are replaced with <PATH>.
	 * <p>
	 * <b>Only call this on a fresh dashboard descriptor!</b>
	 *
	 * @return a new JsonNode with the project names replaced with placeholders
	 */
	/* package */ static JsonNode insertProjectPlaceholders(ProjectIndex projectIndex,
			JsonNode originalDashboardDescription) throws StorageException {
		// Title placeholders are inserted first because that step collects project ids from the
		// "project" values, which the next line overwrites with <PROJECT>.
		String newDashboardDescription = insertProjectNameAndIdPlaceholdersInWidgetTitles(projectIndex,
				JsonUtils.serializeToJSON(originalDashboardDescription));
		newDashboardDescription = newDashboardDescription.replaceAll(JSON_PROJECT_PATTERN, "$1<PROJECT>$3");
		try {
			// Path values are rewritten in the string whose projects were already replaced, and
			// the text is then parsed into a new JsonNode.
			return JsonUtils
					.deserializeFromJson(newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1<PATH>$3"));
		} catch (JsonSerializationException e) {
			// The replacements only touch text between quotes, so a parse failure is reported as
			// an assertion failure rather than a checked error.
			CCSMAssert.fail("Template replacements should preserve validity of JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Takes a JSON String, and replaces content with <PROJECT> and <PROJECT_NAME> placeholders.
     * <p>
     * The <PROJECT> placeholder is used to substitute project IDs on template resolution to reflect the user
     * selection on the template resolve page.
     * <p>
     * The project name is used to create a descriptive title for the dashboard that is resolved from the template.
     * The structures <PROJECT> and <PROJECT_NAME> are necessary in case a widget has source from multiple projects.
     * <p>
	 * If no project can be found in the widget configuration, no titles are changed.
	 */
	private static String insertProjectNameAndIdPlaceholdersInWidgetTitles(ProjectIndex projectIndex, String description)
			throws StorageException {
		// Both matchers below read this builder directly, so replacements made during iteration
		// are visible to later finds.
		StringBuilder descriptionBuilder = new StringBuilder(description);

		Matcher projectParameterMatcher = Pattern.compile(JSON_PROJECT_PATTERN).matcher(descriptionBuilder);
		Set<PublicProjectId> projectIds = new HashSet<>();
		// Collects the distinct project ids from every "project" value anywhere in the document;
		// the set keeps an id from being processed twice per title. If none are found, the title
		// loop changes nothing.
		while (projectParameterMatcher.find()) {
			PublicProjectId projectId = new PublicProjectId(projectParameterMatcher.group(2));
			projectIds.add(projectId);
		}

		Matcher titleMatcher = JSON_TITLE_PATTERN.matcher(descriptionBuilder);
		// Every collected project id is tried against each title in turn. For example, with
		// "project":"p1" somewhere in the document and a title "Tests p1", the title becomes
		// "Tests <PROJECT>".
		while (titleMatcher.find()) {
			for (PublicProjectId projectId : projectIds) {
				performPlaceholderReplacementInTitleForProject(projectIndex, descriptionBuilder, titleMatcher,
						projectId);
			}
		}
		return descriptionBuilder.toString();
	}

	/**
	 * Does the placeholder replacement in the title of widgets for a single project.
	 *
	 * @param descriptionBuilder The JSON String. Modifications will be made in place.
	 * @param titleMatcher       A regex matcher that is already at the match in the description for the widget title.
	 * @param projectId          The project ID to be resolved.
	 */
	private static void performPlaceholderReplacementInTitleForProject(ProjectIndex projectIndex,
			StringBuilder descriptionBuilder, Matcher titleMatcher, PublicProjectId projectId)
			throws StorageException {

		// The id text is replaced first, then the project's name if the index knows the project;
		// an unresolved id leaves name text untouched.
		performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectId.toString(),
				"<PROJECT>");

		// Because this returns an Optional, unknown ids are skipped instead of failing the save.
		Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
		if (projectInfo.isPresent()) {
			String projectName = projectInfo.get().getName();
			performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectName,
					"<PROJECT_NAME>");
		}
	}

	/**
	 * Substitutes a String in a Matcher and writes the result in the {@param descriptionBuilder}.
	 * <p>
	 * Only affects the active match, and only replaces occurrences of the {@param replacer} in the active match.
	 */
	private static void performPlaceholderReplacementOnCurrentMatch(Matcher matcher, StringBuilder descriptionBuilder,
			String replacer, String replacement) {
		// Rebuilds the whole matched text (key and value) with every literal occurrence of
		// replacer swapped out, then overwrites the match span in the builder. Pattern.quote stops
		// characters in ids or names from acting as regex syntax.
		descriptionBuilder.replace(matcher.start(), matcher.end(),
				matcher.group().replaceAll(Pattern.quote(replacer), replacement));
	}

	/**
	 * Retrieves the dashboard template with the given id
	 */
	private UserResolvedDashboardTemplateDescriptor getDashboardTemplate(UUID dashboardTemplateId)
			throws StorageException {
		// Shared by get, update and delete, and throws NotFoundException (404) when the index has
		// no entry.
		DashboardTemplateIndex dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class);
		DashboardTemplateDescriptor template = dashboardTemplateIndex.getDashboardTemplate(dashboardTemplateId);
		if (template == null) {
			throw new NotFoundException("Dashboard template with ID " + dashboardTemplateId + " doesn't exist.");
		}
		// Wraps the raw descriptor with a user alias lookup, the permission index and the caller's
		// permissions; callers that need only the descriptor use it as a
		// DashboardTemplateDescriptor.
		return new UserResolvedDashboardTemplateDescriptor(template,
				UserAliasLookup.createInstance(getGlobalStorageSystem()), openGlobalIndex(PermissionIndex.class),
				getPermissions());
	}
}
