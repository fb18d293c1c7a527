/*
 * REST resource under api/retrospectives that lists, reads, creates, updates and deletes quality
 * retrospectives and their per-project notes, building on QualityArtifactServiceBase for storage,
 * permission entries and template copying. Read endpoints wrap each retrospective together with
 * its resolved author and clear a report link whose report is missing from QualityReportsIndex.
 * Updating a retrospective that carries a linked artifact id checks EDIT on that report and
 * renames it through QualityReportsService, obtained from the injected ResourceContext, before
 * storing the retrospective. The public methods without HTTP annotations expose the base
 * operations to other Java code.
 */
package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.quality_report.QualityArtifactParameters;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.quality_report.retrospective.RetrospectiveIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Handles creation, updates and viewing of quality retrospectives. */
@Path("api/retrospectives")
public class RetrospectiveService extends QualityArtifactServiceBase<Retrospective> {

	/**
	 * Injected by JAX-RS and used in updateRetrospective to obtain a QualityReportsService
	 * resource instance for the linked report.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns all retrospectives of a given project id, filtered by the visible groups of the user. */
	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return retrospectives visible to the current user.")
	@Operation(summary = "Get quality retrospectives", description = "Returns all retrospectives stored for the given project.", tags = {
			"Reporting" })
	public List<UserResolvedRetrospective> getRetrospectivesForProject(
			@Parameter(description = "The project id") @QueryParam("project-id") PublicProjectId projectId)
			throws StorageException {
		// Visibility filtering runs first over every retrospective in the index, and the project
		// filter is applied afterwards, so the result is the intersection of both.
		List<Retrospective> visibleRetrospectives = PermissionFilterUtils.getVisibleRetrospectives(getPermissions(),
				openQualityArtifactIndex());
		// The alias lookup and the reports index are created once per request and shared by all
		// mapped retrospectives instead of being opened per element.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		QualityReportsIndex qualityReportsIndex = openGlobalIndex(QualityReportsIndex.class);

		// Filtering and mapping happen in one pass; a StorageException thrown by the mapping
		// lambda propagates out of this method.
		return CollectionUtils.filterAndMapWithException(visibleRetrospectives,
				retrospective -> shouldIncludeRetrospective(projectId, retrospective),
				retrospective -> wrapInUserResolvedRetrospective(
						retrospective, userAliasLookup, qualityReportsIndex));
	}

	/**
	 * A null project id, meaning the query parameter was omitted, keeps every visible
	 * retrospective; otherwise, for example, referenced projects {A, B} are kept for id B and
	 * dropped for id C.
	 */
	private static boolean shouldIncludeRetrospective(PublicProjectId projectId, Retrospective retrospective) {
		Set<PublicProjectId> referencedProjects = new HashSet<>(retrospective.getReferencedProjects());
		return (projectId == null) || referencedProjects.contains(projectId);
	}

	/** Returns the retrospective with the given id, if existing. */
	@GET
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RETROSPECTIVES, permissions = EBasicPermission.VIEW, entityPathParameter = "id")
	@Operation(summary = "Get retrospective", description = "Returns the retrospective.", tags = { "Reporting" })
	public UserResolvedRetrospective getRetrospective(
			@Parameter(description = "The retrospective id") @PathParam("id") String retrospectiveId)
			throws StorageException {
		// The VIEW permission is enforced by the annotation before this runs, and
		// getElementWithExistsCheck turns an unknown id into a 404.
		QualityReportsIndex qualityReportsIndex = openGlobalIndex(QualityReportsIndex.class);

		return wrapInUserResolvedRetrospective(
				getElementWithExistsCheck(retrospectiveId),
				UserAliasLookup.createInstance(getGlobalStorageSystem()), qualityReportsIndex);
	}

	/** Returns the note in the retrospective with the given id and project id, if existing. */
	@GET
	@Path("{id}/notes/{projectId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RETROSPECTIVES, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Get retrospective notes", description = "Returns the retrospective notes for the given project.")
	public String getRetrospectiveNote(
			@Parameter(description = "The ID of the retrospective to get notes for.") @PathParam("id") String retrospectiveId,
			@PathParam("projectId") PublicProjectId projectId) throws StorageException {
		Retrospective retrospective = getElementWithExistsCheck(retrospectiveId);
		// A project without a note yields an empty string rather than null.
		return retrospective.getNotes().getOrDefault(projectId, "");
	}

	/** Creates a new retrospective.
	 *
	 * @param retroParameters
	 *            The parameters used to create the retrospective.
	 * @param templateRetrospectiveId
	 *            if specified, the retrospective with this id is copied into a new one. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_RETROSPECTIVES)
	@Operation(summary = "Create quality retrospective", description = "Creates a new quality retrospective either from scratch or by copying an existing retrospective.", tags = {
			"Reporting" })
	public String createRetrospective(
			@RequestBody(required = true) QualityArtifactParameters retroParameters,
			@Parameter(description = "The id of the retrospective to be copied/overwritten") @QueryParam("from-template") String templateRetrospectiveId)
			throws StorageException {
		Retrospective retrospective;
		// Copying from a template additionally requires EDIT on the template itself, on top of the
		// global create permission.
		if (templateRetrospectiveId != null) {
			getPermissions().checkBasicPermission(getPermissionScope(), templateRetrospectiveId, EBasicPermission.EDIT);
			retrospective = this.copyQualityArtifact(templateRetrospectiveId, retroParameters);
		} else {
			// Without a template, the id is null because a new id is assigned on storing; the
			// creation time is now, the current user is the author, and the notes map starts
			// empty.
			retrospective = retroParameters.createRetrospective(null, DateTimeUtils.millisNow(), getUser().getUsername(),
					new HashMap<>());
		}
		this.createElementAndPermissions(retrospective);

		// The id is read only after createElementAndPermissions, which is where the new id is
		// assigned.
		return retrospective.getMetaInfo().getId();
	}

	/** Updates an existing retrospective.
	 *
	 * @param retrospectiveId
	 *            The retrospective to update.
	 * @param retroParameters
	 *            The updated retrospective parameters. */
	@PUT
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RETROSPECTIVES, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Update retrospective", description = "Updates an existing retrospective.")
	public void updateRetrospective(
			@Parameter(description = "The id of the retrospective that gets an update.") @PathParam("id") String retrospectiveId,
			@RequestBody(required = true) QualityArtifactParameters retroParameters) throws StorageException {
		Retrospective oldRetrospective = getElementWithExistsCheck(retrospectiveId);
		// Id, creation timestamp, author and notes are carried over from the stored version, so a
		// PUT body cannot change them or wipe the notes; notes change only through the notes
		// endpoint.
		Retrospective newRetrospective = retroParameters
				.createRetrospective(oldRetrospective.getMetaInfo().getId(),
						oldRetrospective.getMetaInfo().getCreationTimestamp(),
						oldRetrospective.getMetaInfo().getAuthor(), oldRetrospective.getNotes());
		// Validation runs before the linked report is touched, so an invalid update leaves the
		// report unchanged.
		QualityRetrospectiveValidator.getValidator(newRetrospective, serviceInfo).validateOrThrow();

		QualityReportsIndex qualityReportsIndex = openGlobalIndex(QualityReportsIndex.class);

		// The report is updated only when the body names a linked artifact; an id whose report no
		// longer exists is skipped, and the retrospective is still saved.
		if (retroParameters.linkedArtifactId() != null) {
			QualityReport associatedReport = qualityReportsIndex.getById(retroParameters.linkedArtifactId());
			if (associatedReport != null) {
				// The annotation covers only the retrospective, so EDIT on the report is checked
				// separately before it is renamed.
				getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, associatedReport.getMetaInfo().getId(),
						EBasicPermission.EDIT);

				// the linked report follows the name of this retrospective
				QualityArtifactParameters newReportParameters = retroParameters
						.withNameAndLink("Report for " + retroParameters.name(), retrospectiveId);
				// Example: a retrospective named "Q3 Review" renames its report to "Report for Q3
				// Review", linked back to this retrospective id; the service comes from
				// ResourceContext so that its injected fields are populated.
				QualityReportsService reportService = resourceContext.getResource(QualityReportsService.class);
				reportService.updateQualityReport(
						associatedReport.getMetaInfo().getId(), newReportParameters);
			}
		}

		// The retrospective is stored last, so a failing report permission check or report update
		// aborts before the retrospective changes.
		updateElement(oldRetrospective, newRetrospective);
	}

	/** Updates an existing note in a retrospective.
	 *
	 * @param retrospectiveId
	 *            The retrospective to update.
	 * @param projectId
	 *            The id of the project whose note to update.
	 * @param notes
	 *            The updated note. */
	@PUT
	@Path("{id}/notes/{projectId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RETROSPECTIVES, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Update retrospective notes", description = "Updates an existing note for a project in a retrospective.")
	public void updateRetrospectiveNote(
			@Parameter(description = "The ID of the retrospective that gets an update.") @PathParam("id") String retrospectiveId,
			@PathParam("projectId") PublicProjectId projectId,
			@RequestBody(required = true) String notes) throws StorageException {
		// setNote changes the loaded object, which is then passed as both the old and the new
		// version to updateElement.
		Retrospective retrospective = getElementWithExistsCheck(retrospectiveId);
		retrospective.setNote(projectId, notes);
		this.updateElement(retrospective, retrospective);
	}

	private static @NonNull UserResolvedRetrospective wrapInUserResolvedRetrospective(Retrospective retrospective,
			UserAliasLookup userAliasLookup, QualityReportsIndex qualityReportsIndex) throws StorageException {

		// The stale link is cleared only on the object being returned; nothing is written back to
		// storage here.
		if (retrospective.getReportId() != null && qualityReportsIndex.getById(retrospective.getReportId()) == null) {
			// if quality report does not exist, remove link
			retrospective.setReportId(null);
		}
		// An author that cannot be resolved yields a null user, which the record allows.
		return new UserResolvedRetrospective(retrospective,
				userAliasLookup.resolveUser(retrospective.getMetaInfo().getAuthor()).orElse(null));
	}

	@DELETE
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RETROSPECTIVES, permissions = EBasicPermission.DELETE, entityPathParameter = "id")
	@Operation(summary = "Delete quality retrospective", description = "Deletes an existing quality retrospective.", tags = {
			"Reporting" })
	public void deleteRetrospective(
			@Parameter(description = "The ID of the retrospective that should be deleted.") @PathParam("id") String retrospectiveId)
			throws StorageException {
		// An unknown id fails with 404 before anything is deleted.
		this.deleteElementAndPermissions(getElementWithExistsCheck(retrospectiveId));
	}

	/** Stores the given retrospective under a new id and makes the current user its owner. */
	public void createRetrospective(Retrospective retrospective) throws StorageException {
		// This method has no HTTP annotation, so it is not an endpoint and performs no permission
		// check of its own.
		createElementAndPermissions(retrospective);
	}

	/** Stores the given, already existing retrospective under its id, with a new update timestamp. */
	public void updateRetrospective(Retrospective retrospective) throws StorageException {
		// Passing the same object as old and new version means the caller's already modified
		// instance replaces the stored one.
		updateElement(retrospective, retrospective);
	}

	/** Returns the retrospective with the given id; answers 404 if there is none. */
	public Retrospective loadRetrospectiveWithExistsCheck(String retrospectiveId) throws StorageException {
		return getElementWithExistsCheck(retrospectiveId);
	}

	/** Deletes the given retrospective and its role assignments. */
	public void deleteRetrospective(Retrospective retrospective) throws StorageException {
		deleteElementAndPermissions(retrospective);
	}

	@Override
	protected RetrospectiveIndex openQualityArtifactIndex() throws StorageException {
		// All retrospectives live in one global RetrospectiveIndex, which the list endpoint also
		// reads.
		return openGlobalIndex(RetrospectiveIndex.class);
	}

	/**
	 * The POST endpoint already requires the global CREATE_RETROSPECTIVES permission.
	 */
	@Override
	protected void checkMayCreateQualityArtifact(QualityArtifactParameters tempQualityArtifact) {
		// no additional permission checks for retrospectives
	}

	@Override
	protected Retrospective createQualityArtifactCopy(QualityArtifactParameters artifactParameters,
			Retrospective existingRetrospective) {
		// A copy gets no id, the current time and the copying user as author, but keeps the
		// template's per-project notes.
		return artifactParameters
				.createRetrospective(null, DateTimeUtils.millisNow(), getUser().getUsername(),
						existingRetrospective.getNotes());
	}

	@Override
	protected EBasicPermissionScope getPermissionScope() {
		// Also used for the EDIT check on the template in createRetrospective.
		return EBasicPermissionScope.RETROSPECTIVES;
	}

	/**
	 * Wrapper around the raw {@link Retrospective} data exchanged with the server.
	 *
	 * @param retrospective
	 *            The raw retrospective data.
	 * @param user
	 *            The user who created the retrospective.
	 */
	public record UserResolvedRetrospective(@JsonUnwrapped Retrospective retrospective,
											@JsonProperty("user") @Nullable User user) {
	}
}
