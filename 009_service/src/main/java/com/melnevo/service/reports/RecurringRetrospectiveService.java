/*
 * Exposes HTTP endpoints to preview, create, update, delete and name recurring retrospectives,
 * each of which is tied to one active concrete retrospective. Creation stores the concrete
 * retrospective through the RetrospectiveService adapter, then stores the recurring record that
 * points at it, makes the caller its owner and links the retrospective back to it. It may then
 * build a report from a template and queue the generation trigger. Update rewrites both records in
 * the same order. Delete removes the active retrospective, then the recurring record, then its
 * role assignments. Every step reads and writes the global indexes opened through ApiBase.
 */
package com.melnevo.service.reports;

import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.quality_report.EQualityArtifactTypes;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.RecurringRetrospectiveCreationParameters;
import com.melnevo.index.quality_report.retrospective.RecurringRetrospective;
import com.melnevo.index.quality_report.retrospective.RecurringRetrospectiveIndex;
import com.melnevo.index.quality_report.retrospective.RetroToGenerate;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.quality_report.retrospective.RetrospectiveIndex;
import com.melnevo.index.quality_report.retrospective.RetrospectiveSchedule;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.reports.retrospective.GenerateRecurringRetrospectivesTrigger;
import com.melnevo.service.reports.retrospective.RecurringRetrospectiveUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** REST endpoints for recurring retrospectives. */
@Path("api/retrospectives/recurring")
public class RecurringRetrospectiveService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Injected by JAX-RS and used only to look up the RetrospectiveService resource, so concrete
	 * retrospectives are created, updated and deleted through that adapter's methods rather than
	 * by direct index writes.
	 */
	@Context
	private ResourceContext resourceContext; //NOSONAR Only used to access other REST adapters.

	/**
	 * Returns a list of retrospectives that would be generated immediately if using the provided parameter.
	 */
	@GET
	@Path("would-generate")
	@RequiresNoPermission
	@Operation(summary = "Collect retros to generate", description = "Calculates which retrospectives would be generated with the given parameters.", tags = "Reporting")
	public List<RetroToGenerate> getRetrosToGenerate(
			@Parameter(required = true) @BeanParam RetrospectiveSchedule schedule,
			@Parameter(required = true) @QueryParam("title-template") String titleTemplate) {
		// The current time is passed in, so the preview is computed for now and can differ between
		// two calls with the same schedule and template.
		return RecurringRetrospectiveUtils.collectRetrosToGenerate(schedule, titleTemplate, DateTimeUtils.millisNow());
	}

	/** Returns the timestamp of the next execution of the retro generation trigger. */
	@GET
	@Path("next-timestamp")
	@Operation(summary = "Get recurring retrospective scheduling information", description = "Retrieves the timestamp of the next recurring retrospective generation.", tags = "Reporting")
	@RequiresNoPermission
	public Long getGenerateRecurringRetrospectivesTriggerInfo() throws Exception {
		// Read as a five-field cron expression, this fires at minute zero of every hour. A call at
		// 10:17 would yield 11:00 of that day as epoch milliseconds.
		Optional<ZonedDateTime> nextExecution = CronExpression.parse("0 * * * *").nextExecution();
		// With no next execution, the endpoint returns null instead of a timestamp.
		if (nextExecution.isEmpty()) {
			LOGGER.warn("Could not map cron expression to next execution timestamp: '{}'.", nextExecution);
			return null;
		}
		return nextExecution.get().toInstant().toEpochMilli();
	}

	/** Creates a new recurring quality retrospective. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_RETROSPECTIVES)
	@Operation(summary = "Create recurring quality retrospective", description = "Creates a new recurring quality retrospective and triggers the retrospective generating job.", tags = "Reporting")
	public String createRecurringRetrospective(
			@RequestBody(required = true) RecurringRetrospectiveCreationParameters parameters) throws StorageException {
		// The extra checks run only when a report template is chosen, because a report will be
		// built from it. The caller needs view rights on that report and the global right to
		// create quality reports. These checks and the schedule check run before anything is
		// written.
		if (parameters.reportTemplateId() != null) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, parameters.reportTemplateId(),
					EBasicPermission.VIEW);
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS);
		}
		parameters.schedule().assertScheduleIsValid();

		// The profile stores the schedule start as a point-in-time value, while the title below
		// uses the numeric start and end timestamps of the same schedule.
		QualityArtifactProfile profile = new QualityArtifactProfile(parameters.thresholdProfileName(),
				parameters.schedule().calculateStartTimeAsPointInTime(), parameters.endWithType(), parameters
						.defaultProjectSetting());
		long startTime = parameters.schedule().calculateStartTime();
		long endTime = parameters.schedule().getEndTimestamp();
		long creationTime = DateTimeUtils.millisNow();
		// The stored name of the concrete retrospective is the title template filled with this
		// period's start and end, not the raw template.
		String derivedName = RetroToGenerate.applyTitleTemplate(startTime, endTime, parameters.titleTemplate()).name();
		// The id is null here and is set when the retrospective is stored. The code reads it from
		// the same object after createRetrospective. Notes and report id start as null.
		Retrospective retrospective = new Retrospective(new QualityArtifactMetaInfo(null, derivedName, creationTime,
				getUser().getUsername(), null, EQualityArtifactTypes.RETROSPECTIVE.getReadableName()), profile,
				parameters.additionalProjects(), null, null);

		RetrospectiveService retrospectiveService = resourceContext.getResource(RetrospectiveService.class);
		// The concrete retrospective must be stored first, because the recurring record built
		// below takes its id as the active retrospective id.
		retrospectiveService.createRetrospective(retrospective);

		// Unlike the concrete retrospective, the recurring record keeps the unfilled title
		// template as its name, along with the caller's comment.
		QualityArtifactMetaInfo metaInfo = new QualityArtifactMetaInfo(null, parameters.titleTemplate(), creationTime,
				getUser().getUsername(), parameters.comment(),
				EQualityArtifactTypes.RECURRING_RETROSPECTIVE.getReadableName());
		RecurringRetrospective recurringRetro = new RecurringRetrospective(metaInfo, parameters.schedule(),
				parameters.reportTemplateId(), parameters.newReportSlidesAsDraft(),
				parameters.newReportPathsToDefault(), retrospective.getMetaInfo().getId());
		RecurringRetrospectiveIndex recurringRetrospectiveIndex = openGlobalIndex(RecurringRetrospectiveIndex.class);
		// This assigns the recurring record its id, which the ownership grant, the back link and
		// the return value all read afterwards.
		recurringRetrospectiveIndex.storeQualityArtifactWithNewId(recurringRetro);

		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.RECURRING_RETROSPECTIVES,
						recurringRetro.getMetaInfo().getId());

		// The back link can only be set once the recurring record has an id, so the retrospective
		// is written a second time.
		retrospective.setGeneratedBy(recurringRetro.getMetaInfo().getId());
		retrospectiveService.updateRetrospective(retrospective);

		// If report generation for the first retrospective fails, the error is only logged. Both
		// records stay stored and the new id is still returned.
		if (parameters.reportTemplateId() != null) {
			QualityReportsIndex reportsIndex = openGlobalIndex(QualityReportsIndex.class);
			QualityReport reportTemplate = reportsIndex.getById(parameters.reportTemplateId());
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
			try {
				RecurringRetrospectiveUtils.generateReportForRetro(reportsIndex, permissionIndex, reportTemplate,
						recurringRetro, retrospective, creationTime, openGlobalIndex(RetrospectiveIndex.class));
			} catch (StorageException ex) {
				LOGGER.error("Failed to generate report for initial retrospective", ex);
			}
		}

		// This queues the maintenance trigger that generates recurring retrospectives, tagged with
		// a reason. It runs after all writes, so the trigger sees the new record.
		scheduleRetroGenerationJob("Creation of new recurring retrospective");
		return recurringRetro.getMetaInfo().getId();
	}

	/**
	 * Updates the recurring retrospective and the name and profile of its active instance. Does not
	 * retroactively change the parameters of already-created retrospectives.
	 */
	@PUT
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RECURRING_RETROSPECTIVES, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Update recurring retrospective", description = "Updates an existing recurring quality retrospective.", tags = "Reporting")
	public void updateRecurringRetrospective(
			@Parameter(description = "The id of the recurring retrospective to update.") @PathParam("id") String id,
			@RequestBody(required = true) RecurringRetrospectiveCreationParameters parameters) throws StorageException {
		// These are the same template permission and schedule checks as on creation, and they also
		// run before any write.
		if (parameters.reportTemplateId() != null) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.REPORTS, parameters.reportTemplateId(),
					EBasicPermission.VIEW);
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS);
		}
		parameters.schedule().assertScheduleIsValid();

		RecurringRetrospectiveIndex recurringRetrospectiveIndex = openGlobalIndex(RecurringRetrospectiveIndex.class);
		// An unknown id ends in a 404 before anything is changed.
		RecurringRetrospective existingRecurringRetro = recurringRetrospectiveIndex.getById(id);
		if (existingRecurringRetro == null) {
			throw new NotFoundException("Recurring retrospective with id " + id + " not found");
		}

		QualityArtifactMetaInfo existingMeta = existingRecurringRetro.getMetaInfo();
		// The id, creation timestamp and author are kept. Only the name (the title template) and
		// the comment come from the request.
		QualityArtifactMetaInfo updatedMeta = new QualityArtifactMetaInfo(existingMeta.getId(),
				parameters.titleTemplate(), existingMeta.getCreationTimestamp(), existingMeta.getAuthor(),
				parameters.comment(), EQualityArtifactTypes.RECURRING_RETROSPECTIVE.getReadableName());
		// The active retrospective id is carried over, so an update never switches which
		// retrospective is active.
		RecurringRetrospective updatedRecurringRetro = new RecurringRetrospective(updatedMeta, parameters.schedule(),
				parameters.reportTemplateId(), parameters.newReportSlidesAsDraft(),
				parameters.newReportPathsToDefault(), existingRecurringRetro.getActiveRetrospectiveId());
		recurringRetrospectiveIndex.setQualityArtifact(id, updatedRecurringRetro);

		RetrospectiveService retrospectiveService = resourceContext.getResource(RetrospectiveService.class);
		Retrospective existingRetro = retrospectiveService
				.loadRetrospectiveWithExistsCheck(updatedRecurringRetro.getActiveRetrospectiveId());
		long startTime = parameters.schedule().calculateStartTime();
		long endTime = parameters.schedule().getEndTimestamp();
		// The active retrospective is renamed using the new schedule's current start and end.
		String updatedRetroName = RetroToGenerate.applyTitleTemplate(startTime, endTime, parameters.titleTemplate())
				.name();
		QualityArtifactMetaInfo existingRetroMeta = existingRetro.getMetaInfo();
		// The retrospective's own comment is kept. The request's comment was applied only to the
		// recurring record above.
		QualityArtifactMetaInfo updatedRetroMeta = new QualityArtifactMetaInfo(existingRetroMeta.getId(),
				updatedRetroName, existingRetroMeta.getCreationTimestamp(), existingRetroMeta.getAuthor(),
				existingRetroMeta.getComment(), EQualityArtifactTypes.RETROSPECTIVE.getReadableName());
		QualityArtifactProfile updatedProfile = new QualityArtifactProfile(parameters.thresholdProfileName(),
				parameters.schedule().calculateStartTimeAsPointInTime(), parameters.endWithType(), parameters
						.defaultProjectSetting());
		// Notes, report id and the generated-by link are kept from the stored retrospective, while
		// the profile and additional projects are replaced.
		Retrospective updatedRetro = new Retrospective(updatedRetroMeta, updatedProfile,
				parameters.additionalProjects(), existingRetro.getNotes(), existingRetro.getReportId(),
				existingRetro.getGeneratedBy());
		// The rebuilt retrospective is validated before it is written.
		QualityRetrospectiveValidator.getValidator(updatedRetro, serviceInfo).validateOrThrow();
		retrospectiveService.updateRetrospective(updatedRetro);

		QualityReportsIndex reportsIndex = openGlobalIndex(QualityReportsIndex.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		try {
			// There are two cases. If the retrospective has no report and a template is now given,
			// a new report is generated, for example when a template is added to an existing
			// schedule. Otherwise the existing report is updated from the old and new
			// retrospective, and this includes the case where no template id is sent.
			if (existingRetro.getReportId() == null && parameters.reportTemplateId() != null) {
				QualityReport reportTemplate = reportsIndex.getById(parameters.reportTemplateId());
				RecurringRetrospectiveUtils.generateReportForRetro(reportsIndex, permissionIndex, reportTemplate,
						updatedRecurringRetro, updatedRetro, DateTimeUtils.millisNow(),
						openGlobalIndex(RetrospectiveIndex.class));
			} else {
				RecurringRetrospectiveUtils.updateReportForTemplateRetro(existingRetro, updatedRetro, reportsIndex);
			}
		} catch (StorageException ex) {
			LOGGER.error("Failed to generate or update report for retrospective during recurring retro update", ex);
		}
		scheduleRetroGenerationJob("Update of recurring retrospective");
	}

	/** Deletes a recurring quality retrospective and its active retrospective. */
	@DELETE
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RECURRING_RETROSPECTIVES, permissions = EBasicPermission.DELETE, entityPathParameter = "id")
	@Operation(summary = "Delete recurring quality retrospective", description = "Deletes an existing recurring quality retrospective and its current active retrospective instance.", tags = "Reporting")
	public void deleteRecurringRetrospective(
			@Parameter(description = "The ID of the recurring retrospective to delete.") @PathParam("id") String recurringRetrospectiveId)
			throws StorageException {
		RecurringRetrospectiveIndex recurringRetrospectiveIndex = openGlobalIndex(RecurringRetrospectiveIndex.class);
		RecurringRetrospective recurringRetrospective = recurringRetrospectiveIndex.getById(
				recurringRetrospectiveId);
		if (recurringRetrospective == null) {
			throw new NotFoundException("Recurring retrospective with id " + recurringRetrospectiveId + " not found");
		}

		RetrospectiveService retrospectiveService = resourceContext.getResource(RetrospectiveService.class);
		// The active retrospective is loaded with an existence check and deleted first. Then the
		// recurring record is removed, and then the role assignments stored under this id.
		Retrospective activeRetro = retrospectiveService.loadRetrospectiveWithExistsCheck(
				recurringRetrospective.getActiveRetrospectiveId());
		retrospectiveService.deleteRetrospective(activeRetro);

		recurringRetrospectiveIndex.remove(recurringRetrospective);

		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.RECURRING_RETROSPECTIVES,
						recurringRetrospectiveId);
	}

	/** Returns the name of the requested recurring retrospective. */
	@GET
	@Path("{id}/name")
	@RequiresBasicPermission(scope = EBasicPermissionScope.RECURRING_RETROSPECTIVES, permissions = EBasicPermission.VIEW, entityPathParameter = "id")
	@Operation(summary = "Get recurring retrospective name", description = "Returns the name of the recurring retrospective with the given id.", tags = "Reporting")
	public String getRecurringRetrospectiveName(
			@Parameter(description = "The id of the recurring retrospective.") @PathParam("id") String id)
			throws StorageException {
		// An unknown id gives a 404. Otherwise the stored name is returned, which is the title
		// template rather than a filled-in title.
		RecurringRetrospectiveIndex recurringRetrospectiveIndex = openGlobalIndex(RecurringRetrospectiveIndex.class);
		RecurringRetrospective recurringRetrospective = recurringRetrospectiveIndex.getById(id);
		if (recurringRetrospective == null) {
			throw new NotFoundException("Recurring retrospective with id " + id + " not found");
		}
		return recurringRetrospective.getMetaInfo().getName();
	}

	/**
	 * This passes the trigger class, a readable reason and the service's index layer to the
	 * scheduler. It is called last, by create and by update.
	 */
	private void scheduleRetroGenerationJob(String schedulingReason) throws StorageException {
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(GenerateRecurringRetrospectivesTrigger.class,
				schedulingReason, serviceInfo.getIndexLayer());
	}
}
