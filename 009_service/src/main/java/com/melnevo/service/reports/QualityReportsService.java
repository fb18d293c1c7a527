package com.melnevo.service.reports;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.User;
import com.melnevo.index.quality_report.QualityArtifactParameters;
import com.melnevo.index.quality_report.QualityReportParameters;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;
import com.melnevo.index.quality_report.SlideRenderDataIndex;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.reports.slides.ReportUtils;
import com.melnevo.service.reports.slides.ServiceSlideRenderInfo;
import com.melnevo.service.reports.slides.SlideRendererFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/** Endpoints to list, create, update and delete quality reports and their slides. */
@Path("api/quality-reports")
public class QualityReportsService extends QualityArtifactServiceBase<QualityReport> {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service will only return reports visible to current user.")
	@Operation(summary = "Get quality reports", description = "Returns all stored reports details, without slide contents.", tags = {
			"Reporting" })
	public List<UserResolvedQualityReport> listQualityReports(
			@Parameter(description = "The project id") @QueryParam("projectId") PublicProjectId projectId)
			throws StorageException {
		List<QualityReport> visibleReports = PermissionFilterUtils.getVisibleQualityReports(getPermissions(),
				openQualityArtifactIndex());
		// Without a project id, all reports visible to the user are returned unfiltered.
		if (projectId != null) {
			visibleReports = visibleReports.stream()
					.filter(qualityReport -> shouldReportBeShownForProject(qualityReport, projectId)).toList();
		}

		// Returning early avoids building the user alias lookup when there is nothing to resolve.
		if (visibleReports.isEmpty()) {
			return Collections.emptyList();
		}

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return CollectionUtils.map(visibleReports,
				report -> new UserResolvedQualityReport(report,
						userAliasLookup.resolveUser(report.getMetaInfo().getAuthor()).orElse(null)));
	}

	@GET
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.VIEW, entityPathParameter = "id")
	@Operation(summary = "Get report", description = "Returns the report.", tags = { "Reporting" })
	public QualityReport getReport(
			@Parameter(description = "The report id") @PathParam("id") String reportID) throws StorageException {
		return getElementWithExistsCheck(reportID);
	}

	@DELETE
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.DELETE, entityPathParameter = "id")
	@Operation(summary = "Delete report", description = "Deletes the report with the given id.", tags = { "Reporting" })
	public void deleteQualityReport(
			@Parameter(description = "The report id") @PathParam("id") String reportId) throws StorageException {
		deleteElementAndPermissions(getElementWithExistsCheck(reportId));
		// Render data is keyed by report id and lives in a separate index, so it must be removed
		// explicitly after the report itself is gone.
		openSlideRenderDataIndex().removeRenderDataForAllSlides(reportId);
	}

	/**
	 * Creates a new {@link QualityReport} from given parameters, either from scratch or as a copy of an existing
	 * report template (if "from-template" is provided). The slides of the new report are prerendered.
	 *
	 * @return The id of the new report.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS)
	@Operation(summary = "Create quality report", description = "Creates a new quality report either from scratch or by copying an existing report.", tags = {
			"Reporting" })
	public String createQualityReport(@RequestBody(required = true) QualityArtifactParameters reportParameters,
			@Parameter(description = "The id of the report to be copied") @QueryParam("from-template") String templateReportId)
			throws StorageException {
		QualityReport newReport;
		if (templateReportId != null) {
			// Copying a template additionally requires view permission on that template, on top of
			// the global create permission.
			getPermissions()
					.checkBasicPermission(EBasicPermissionScope.REPORTS, templateReportId, EBasicPermission.VIEW);
			newReport = copyQualityArtifact(templateReportId, reportParameters);
		} else {
			newReport = reportParameters.createQualityReport(null, DateTimeUtils.millisNow(), getUser().getUsername());
		}
		createElementAndPermissions(newReport);

		// All slides of the new report are rendered; no old report is given, so nothing is reused.
		prerenderSlides(newReport, CollectionUtils.map(newReport.getSlides(), ReportSlideBase::getId), null);

		return newReport.getMetaInfo().getId();
	}

	/**
	 * Updates the meta-data of a report, i.e. everything but its slides. The slides are reset according to
	 * {@link ReportSlideBase#reset(QualityReportParameters, boolean)}.
	 */
	@PUT
	@Path("{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Updates quality report", description = "Updates a quality report's metadata such as title and global settings like default project and threshold profile.", tags = {
			"Reporting" })
	public void updateQualityReport(
			@Parameter(description = "The ID of the report that gets an update.") @PathParam("id") String reportId,
			@RequestBody(required = true) QualityArtifactParameters reportParameters) throws StorageException {
		QualityReport oldReport = getElementWithExistsCheck(reportId);

		// A change in the quality artifact profile (for example default project or threshold
		// profile) resets the slides more strongly and prevents reuse of old render data further
		// below.
		boolean baseSettingsChanged = !oldReport.getQualityArtifactProfile().equals(
				reportParameters.qualityArtifactProfile());
		QualityReport newReport = createReportFromTemplate(
				oldReport.getMetaInfo().getId(), oldReport, reportParameters,
				oldReport.getMetaInfo().getCreationTimestamp(), oldReport.getMetaInfo().getAuthor(),
				baseSettingsChanged);

		updateElement(oldReport, newReport);

		// The old report only serves to reuse existing render data, which is not done if the base settings changed.
		if (baseSettingsChanged) {
			// Must happen after updateElement and before prerenderSlides, because prerenderSlides
			// treats a null old report as "nothing to reuse".
			oldReport = null;
		}

		prerenderSlides(newReport, CollectionUtils.map(newReport.getSlides(), ReportSlideBase::getId), oldReport);
	}

	/**
	 * Updates existing report slides in the report with the given id. Only the given slides will be updated and all
	 * other existing slides will be unchanged. If an id of a given slides does not exist in the report, an http 400 is
	 * returned and the slide will not be persisted.
	 */
	@PUT
	@Path("{id}/update-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.EDIT, entityPathParameter = "id")
	@Operation(summary = "Update report slide", description = "Updates an existing slide in a quality report.", tags = {
			"Reporting" })
	public void updateQualityReportSlides(
			@Parameter(description = "The ID of the report that is updated.") @PathParam("id") String reportId,
			@RequestBody(required = true, description = "The slides to update, identified by their slide id.") List<ReportSlideBase> slides)
			throws StorageException, MetricThresholdConfigurationException {
		QualityReport oldReport = getElementWithExistsCheck(reportId);
		QualityReport report = updateSlideForReport(oldReport, slides);

		// Passing null as the old element means no reference to the previous state is handed to
		// updateElement; the clone made in updateSlideForReport keeps oldReport unchanged so its
		// render data can still be looked up.
		updateElement(null, report);

		// Only the slides named in the request are rerendered; render data of all other slides
		// stays as stored.
		prerenderSlides(report, CollectionUtils.map(slides, ReportSlideBase::getId), oldReport);
	}

	/**
	 * Returns a report slide with render data for the given report.
	 */
	@GET
	@Path("{reportId}/slides/{slideId}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.VIEW, entityPathParameter = "reportId")
	@Operation(summary = "Get report slide", description = "Returns the data necessary to render the slide in the frontend.", tags = {
			"Reporting" })
	public ReportSlideWithRenderData getReportSlide(
			@Parameter(description = "The ID of the report.") @PathParam("reportId") String reportId,
			@Parameter(description = "The ID of the slide.") @PathParam("slideId") String slideId)
			throws StorageException, MetricThresholdConfigurationException {
		QualityReport report = getElementWithExistsCheck(reportId);
		ReportSlideBase slide = report.findSlideById(slideId);
		if (slide == null) {
			throw new BadRequestException("Report slide with ID '" + slideId + "' could not be found");
		}
		// Render data may be missing, for example when prerendering failed and stored null, so it
		// is computed lazily here.
		SlideRenderDataBase renderData = getOrComputeRenderData(reportId, slideId, slide, report);
		return new ReportSlideWithRenderData(slide, renderData);
	}

	/** Fetch render data from index or compute and store it if nonexistent. */
	private SlideRenderDataBase getOrComputeRenderData(String reportId, String slideId, ReportSlideBase slide,
			QualityReport report) throws StorageException, MetricThresholdConfigurationException {
		SlideRenderDataBase storedRenderData = openSlideRenderDataIndex().getSlideRenderData(reportId, slideId);
		if (storedRenderData != null) {
			return storedRenderData;
		}

		// Rendering from scratch: no existing slide is passed for reuse.
		SlideRenderDataBase renderData = renderSlide(report, slide, null);
		openSlideRenderDataIndex().setSlideRenderData(reportId, PairList.from(slideId, renderData));
		return renderData;
	}

	/**
	 * Adds the given slides to a report, each at the position given as its map key.
	 */
	@POST
	@Path("{reportId}/add-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.EDIT, entityPathParameter = "reportId")
	@Operation(summary = "Add report slide", description = "Adds slide(s) to an existing quality report.", tags = {
			"Reporting" })
	public void addQualityReportSlides(
			@Parameter(description = "The ID of the report that is added.") @PathParam("reportId") String reportId,
			@RequestBody(required = true, description = "The slides to add") Map<Integer, ReportSlideBase> slidesWithPositions)
			throws StorageException, MetricThresholdConfigurationException {
		QualityReport report = addSlidesForReport(reportId, slidesWithPositions);

		updateElement(null, report);

		// Added slides have no previous render data, so the old report is passed as null.
		prerenderSlides(report, CollectionUtils.map(slidesWithPositions.values(), ReportSlideBase::getId), null);
	}

	/**
	 * Deletes the given slides from an existing report.
	 */
	@POST
	@Path("{reportId}/remove-slides")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, permissions = EBasicPermission.EDIT, entityPathParameter = "reportId")
	@Operation(summary = "Delete report slides", description = "Deletes the given slides from an existing report.", tags = {
			"Reporting" })
	public void removeQualityReportSlides(
			@Parameter(description = "The id of the report that is edited.") @PathParam("reportId") String reportId,
			@RequestBody(required = true, description = "The ids of the slides to delete.") List<String> slideIdsToDelete)
			throws StorageException {
		QualityReport report = getElementWithExistsCheck(reportId);

		// Ids that are not in the report are passed to removeSlide as well; render data for all
		// given ids is removed afterwards.
		slideIdsToDelete.forEach(report::removeSlide);
		updateElement(null, report);

		// Runs after the report is saved, so a failure here leaves the slides removed but their
		// render data still stored.
		openSlideRenderDataIndex().removeSlideRenderData(reportId, slideIdsToDelete);
	}

	/**
	 * Checks whether the given projectId matches the default project of the given quality report or if the given
	 * projectId is referenced by at least one slide of the report.
	 */
	private boolean shouldReportBeShownForProject(QualityReport qualityReport, PublicProjectId projectId) {
		// Assumes every report profile has a default project setting with a non-null project id.
		if (qualityReport.getQualityArtifactProfile().getDefaultProjectSetting().getProjectId().equals(projectId)) {
			return true;
		}
		for (ReportSlideBase slide : qualityReport.getSlides()) {
			if (slide.getSlideParameters().getReferencedProjects().contains(projectId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces slides in a copy of the given report, using the slide ids of the given slides to identify the slides to
	 * replace. Throws a {@link BadRequestException} if a slide with a given id cannot be found in the report.
	 */
	private @NonNull QualityReport updateSlideForReport(QualityReport oldReport, List<ReportSlideBase> slides) {
		// Works on a serialized deep copy so that oldReport still holds the previous slides, which
		// prerenderSlides needs to reuse render data.
		QualityReport report = SerializationUtils.cloneBySerialization(oldReport);
		for (ReportSlideBase slideData : slides) {
			int slideIndex = report.getSlideIndex(slideData.getId());
			if (slideIndex == -1) {
				throw new BadRequestException("Report slide with ID '" + slideData.getId() + "' could not be found");
			}

			// Every given slide is checked before being set, so an unknown id aborts with 400
			// before anything is persisted, even if earlier slides in the list were valid.
			report.setReportSlide(slideData.getId(), slideData);
		}
		return report;
	}

	/**
	 * Inserts the given slides into the report at the given index of the slide.
	 */
	private @NonNull QualityReport addSlidesForReport(String reportId,
			Map<Integer, ReportSlideBase> slidesWithPositions) throws StorageException {
		QualityReport report = getElementWithExistsCheck(reportId);
		for (Map.Entry<Integer, ReportSlideBase> slideAndIndex : slidesWithPositions.entrySet()) {
			// Slides are inserted in the map's iteration order; since each insertion shifts later
			// slides, the final positions depend on that order when several keys are given.
			report.insertSlide(slideAndIndex.getKey(), slideAndIndex.getValue());
		}
		return report;
	}

	/**
	 * Prerenders the specified slides for the given report and saves them in the {@link SlideRenderDataIndex}.
	 *
	 * @param newReport         The (possibly) new report.
	 * @param updatedSlideIds   The ids of the updated slides.
	 * @param existingOldReport The old report, whose render data may be reused. Null if the report was newly created
	 *                          or its base settings changed.
	 */
	private void prerenderSlides(QualityReport newReport, List<String> updatedSlideIds,
			@Nullable QualityReport existingOldReport) throws StorageException {
		ReportUtils.prerenderSlides(newReport, updatedSlideIds, existingOldReport,
				new ServiceSlideRenderInfo(serviceInfo), openSlideRenderDataIndex());
	}

	/**
	 * Renders a slide with a slide renderer, which is created by the {@link SlideRendererFactory}.
	 */
	private SlideRenderDataBase renderSlide(QualityReport report, ReportSlideBase slide,
			@Nullable ReportSlideWithRenderData existingSlide) throws StorageException,
			MetricThresholdConfigurationException {
		return ReportUtils.renderSlide(report, slide, existingSlide, new ServiceSlideRenderInfo(serviceInfo));
	}

	@Override
	protected QualityReportsIndex openQualityArtifactIndex() throws StorageException {
		return openGlobalIndex(QualityReportsIndex.class);
	}

	private SlideRenderDataIndex openSlideRenderDataIndex() throws StorageException {
		return openGlobalIndex(SlideRenderDataIndex.class);
	}

	@Override
	protected void checkMayCreateQualityArtifact(QualityArtifactParameters tempQualityArtifact) throws
			StorageException {
		PublicProjectId defaultProjectIdOfNewReport = tempQualityArtifact.qualityArtifactProfile()
				.getDefaultProjectSetting().getProjectId();
		// A report may only be created with a default project the user is allowed to view.
		if (!getPermissions().userHasProjectPermission(defaultProjectIdOfNewReport, EProjectPermission.VIEW)) {
			throw new ForbiddenException("User may not view default project of new report: "
					+ defaultProjectIdOfNewReport);
		}
	}

	@Override
	protected EBasicPermissionScope getPermissionScope() {
		return EBasicPermissionScope.REPORTS;
	}

	@Override
	protected QualityReport createQualityArtifactCopy(QualityArtifactParameters artifactParameters,
			QualityReport existingReport) {
		// A copy always gets a fresh id, timestamp and the current user as author, and is treated
		// as having changed base settings so slides are fully reset.
		return createReportFromTemplate(null, existingReport, artifactParameters, DateTimeUtils.millisNow(),
				getUser().getUsername(), true);
	}

	/**
	 * Creates a new report from the given parameters and adds the slides of the template to it, after resetting them
	 * and updating their default project branch path.
	 */
	private QualityReport createReportFromTemplate(@Nullable String id, QualityReport templateReport,
			QualityArtifactParameters artifactParameters, long creationTimestamp, String author,
			boolean baseSettingsChanged) {
		ProjectBranchPath oldProjectBranchPath = templateReport.getQualityArtifactProfile()
				.getDefaultProjectSetting();
		ProjectBranchPath newProjectBranchPath = artifactParameters.qualityArtifactProfile().getDefaultProjectSetting();

		QualityReport newReport = artifactParameters.createQualityReport(id, creationTimestamp, author);
		// The template's slide objects themselves are reset and moved into the new report, not
		// copies of them.
		templateReport.getSlides().forEach(slide -> {
			slide.reset(new QualityReportParameters(artifactParameters.name(), artifactParameters.comment(),
					artifactParameters.qualityArtifactProfile()), baseSettingsChanged);
			// Slides that referenced the template's default project branch are redirected to the
			// new default.
			slide.updateDefaultProjectBranchPath(oldProjectBranchPath, newProjectBranchPath);
			newReport.addSlide(slide);
		});

		return newReport;
	}

	/**
	 * Helper class to include additional {@link QualityReport} metadata fields in report listings.
	 */
	private static class UserResolvedQualityReport {

		/** The fields of the report are serialized as part of this object. */
		@JsonUnwrapped
		private final QualityReport report;

		@JsonProperty("user")
		private final @Nullable User user;

		@JsonProperty("slideCount")
		private final int slideCount;

		@JsonProperty("draftSlideCount")
		private final int draftSlideCount;

		private UserResolvedQualityReport(QualityReport report, @Nullable User user) {
			this.report = report;
			this.user = user;
			this.slideCount = report.getSlides().size();
			// toIntExact throws ArithmeticException rather than wrapping if the count exceeds the
			// int range.
			this.draftSlideCount = Math.toIntExact(
					report.getSlides().stream().filter(slide -> slide.getSlideParameters().slideIsDraft()).count());
			// Clears the slide list of the report itself, so listings carry no slide contents.
			// Both counts must therefore be taken before this line, or they would always be zero.
			report.getSlides().clear();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			// Also compares via the superclass, which here is Object, so two distinct instances
			// are never equal.
			if (!super.equals(o)) {
				return false;
			}
			UserResolvedQualityReport that = (UserResolvedQualityReport) o;
			return slideCount == that.slideCount && draftSlideCount == that.draftSlideCount && Objects.equals(user,
					that.user);
		}

		@Override
		public int hashCode() {
			return Objects.hash(super.hashCode(), user, slideCount, draftSlideCount);
		}
	}
}
