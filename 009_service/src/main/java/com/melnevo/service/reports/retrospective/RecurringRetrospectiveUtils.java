package com.melnevo.service.reports.retrospective;

import com.melnevo.core.index.ISlideRenderInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.index.quality_report.EQualityArtifactTypes;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportParameters;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataIndex;
import com.melnevo.index.quality_report.retrospective.RecurringRetrospective;
import com.melnevo.index.quality_report.retrospective.RetroToGenerate;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.quality_report.retrospective.RetrospectiveIndex;
import com.melnevo.index.quality_report.retrospective.RetrospectiveSchedule;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.reports.slides.ReportUtils;
import com.melnevo.service.reports.slides.TriggerSlideRenderInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class RecurringRetrospectiveUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Upper bound on retros created for one recurring retro in a single run. This keeps a long
	 * backlog from producing an unbounded number of retros.
	 */
	private static final int MAX_RETROS_TO_GENERATE = 10;

	private RecurringRetrospectiveUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Collects all new retros that have to be generated from the given {@link RetrospectiveSchedule}
	 *
	 * @param scheduleTime the time at which the retros are being generated. Retros will only be generated up to this
	 *                     point in time.
	 */
	public static List<RetroToGenerate> collectRetrosToGenerate(RetrospectiveSchedule schedule,
			String titleTemplate, long scheduleTime) {
		// Works on a copy, so advancing the rolling schedule leaves the recurring retro's own
		// schedule unchanged.
		RetrospectiveSchedule rollingSchedule = new RetrospectiveSchedule(schedule);
		// limit the number of retros to generate
		rollingSchedule.limitRetrosToGenerate(scheduleTime, MAX_RETROS_TO_GENERATE);

		List<RetroToGenerate> retrosToGenerate = new ArrayList<>();

		// Each step moves the schedule forward by one period. The old end time becomes the new
		// start, and the end timestamp then reads the new end.
		long nextStartTime = rollingSchedule.adjustToNextRetrospectiveEndTime();
		long nextEndTime = rollingSchedule.getEndTimestamp();
		// Only periods that ended strictly before scheduleTime are generated. A period ending
		// exactly at scheduleTime waits for a later run.
		while (scheduleTime > nextEndTime && retrosToGenerate.size() < MAX_RETROS_TO_GENERATE) {
			RetroToGenerate retroToGenerate =
					RetroToGenerate.applyTitleTemplate(nextStartTime, nextEndTime, titleTemplate);
			retrosToGenerate.add(retroToGenerate);
			nextStartTime = rollingSchedule.adjustToNextRetrospectiveEndTime();
			nextEndTime = rollingSchedule.getEndTimestamp();
		}
		return retrosToGenerate;
	}

	/**
	 * Updates the report connected to the given ({@code existingRetro}) for a recurring retro to match the state of
	 * {@code updatedRetro}.
	 *
	 * @param reportsIndex to access and modify the report
	 */
	public static void updateReportForTemplateRetro(Retrospective existingRetro, Retrospective updatedRetro,
			QualityReportsIndex reportsIndex) throws StorageException {
		// If the retro has no report, or its report is gone, there is nothing to update.
		if (existingRetro.getReportId() == null) {
			return;
		}

		QualityReport existingReport = reportsIndex.getById(existingRetro.getReportId());
		if (existingReport == null) {
			return;
		}

		String expectedName = updatedRetro.getMetaInfo().getName();
		QualityArtifactProfile updatedProfile = updatedRetro.getQualityArtifactProfile();

		boolean nameChanged = !existingReport.getMetaInfo().getName().equals(expectedName);
		boolean profileChanged = !existingReport.getQualityArtifactProfile().equals(updatedProfile);
		// Skips the write when neither the name nor the profile differs.
		if (!nameChanged && !profileChanged) {
			return;
		}

		// Keeps the report's id, creation time, author, comment, slides and other fields, and
		// replaces only the name and the profile.
		QualityArtifactMetaInfo updatedMeta = new QualityArtifactMetaInfo(existingReport.getMetaInfo().getId(),
				expectedName,
				existingReport.getMetaInfo().getCreationTimestamp(),
				existingReport.getMetaInfo().getAuthor(),
				existingReport.getMetaInfo().getComment(),
				EQualityArtifactTypes.REPORT.getReadableName());

		QualityReport updatedReport = new QualityReport(updatedMeta,
				updatedProfile,
				existingReport.getRetrospectiveId(),
				existingReport.getSlides(),
				existingReport.getShowSlideNumbers(),
				existingReport.getGeneratedBy());

		reportsIndex.setQualityArtifact(existingReport.getMetaInfo().getId(), updatedReport);
	}

	/**
	 * Generates a report for the given {@code newRetro} by copying the given
	 * {@code reportTemplate} and mutating it to fit the retro, if a {@code reportTemplate} is given.
	 * <p>
	 * Does not prerender the slides of the generated report.
	 *
	 * @param reportsIndex          to store the newly generated report.
	 * @param generationTime        the timestamp of when the retro/report is being generated. Used to set the creation
	 *                              timestamp for the report.
	 * @param retroIndex            to store the {@code newRetro} with the reportId set.
	 * @param reportTemplate        the report that is used as template from which the report for the new retro is
	 *                              generated.
	 * @param recurringRetro        the recurring retro the newly generated report is connected to.
	 * @param newRetro              the newly generated retro the report is connected to.
	 */
	public static void generateReportForRetro(QualityReportsIndex reportsIndex, PermissionIndex permissionIndex,
			@Nullable QualityReport reportTemplate, RecurringRetrospective recurringRetro,
			Retrospective newRetro, long generationTime, RetrospectiveIndex retroIndex)
			throws StorageException {
		// A recurring retro without a report template produces retros without reports, and
		// newRetro is left unchanged.
		if (reportTemplate == null) {
			return;
		}

		QualityArtifactMetaInfo metaInfo = new QualityArtifactMetaInfo(null,
				newRetro.getMetaInfo().getName(), generationTime,
				recurringRetro.getMetaInfo().getAuthor(), null,
				EQualityArtifactTypes.REPORT.getReadableName());
		// the report takes over the profile of the retro
		QualityArtifactProfile newRetroProfile = newRetro.getQualityArtifactProfile();
		// Time range and threshold profile come from the retro. The default project setting comes
		// from the retro only when new report paths are reset to default, and otherwise from the
		// report template.
		QualityArtifactProfile newReportProfile = new QualityArtifactProfile(
				newRetroProfile.getThresholdProfileName(),
				newRetroProfile.getBaselineWithType(),
				newRetroProfile.getEndWithType(),
				recurringRetro.getNewReportPathsToDefault() ?
						newRetroProfile.getDefaultProjectSetting() :
						reportTemplate.getQualityArtifactProfile().getDefaultProjectSetting()
		);
		QualityReportParameters qualityReportParameters
				= new QualityReportParameters(newRetro.getMetaInfo().getName(), null, newReportProfile);

		QualityReport newReport = new QualityReport(metaInfo, newReportProfile, newRetro.getMetaInfo().getId(),
				reportTemplate.getSlides(), reportTemplate.getShowSlideNumbers(),
				recurringRetro.getMetaInfo().getId());

		// The slides are changed on the new report's list before it is stored.
		mutateSlides(newReport.getSlides(), recurringRetro, newRetro, qualityReportParameters);

		reportsIndex.storeQualityArtifactWithNewId(newReport);
		// Add all permissions connected to the existing report to the new one
		permissionIndex.copyPermissions(EBasicPermissionScope.REPORTS, reportTemplate.getMetaInfo().getId(),
				EBasicPermissionScope.REPORTS, newReport.getMetaInfo().getId());

		// The retro is written back with its report id set, so callers can read getReportId after
		// this returns.
		newRetro.setReportId(newReport.getMetaInfo().getId());
		retroIndex.setQualityArtifact(newRetro.getMetaInfo().getId(), newRetro);
	}

	/**
	 * Prerenders all slides of the given {@code report}, based on the new report slideIds being
	 * explicitly given.
	 */
	public static void prerenderReportSlides(QualityReport report,
			PermissionIndex permissionIndex, IndexLayer indexLayer)
			throws StorageException {
		// Slides are rendered as the report's author. If that author no longer resolves, rendering
		// is skipped with an error instead of throwing.
		UserAliasLookup aliasLookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		User author = aliasLookup.resolveUser(report.getMetaInfo().getAuthor()).orElse(null);
		if (author == null) {
			LOGGER.error("Creator of report " + report.getMetaInfo().getId() +
					" cannot be found. Skipping prerendering of slides.");
			return;
		}
		// explicitly pass the ids of all slides of the report
		List<String> slideIds = report.getSlides().stream().map(ReportSlideBase::getId).toList();
		ISlideRenderInfo renderInfo = new TriggerSlideRenderInfo(indexLayer, permissionIndex, author);
		SlideRenderDataIndex slideRenderDataIndex = indexLayer.openGlobalIndex(SlideRenderDataIndex.class);
		ReportUtils.prerenderSlides(report,
				slideIds,
				null, renderInfo,
				slideRenderDataIndex);
	}

	@SuppressWarnings({ "DataFlowIssue", "unchecked", "rawtypes" }) //necessary for generic calls for slides
	private static void mutateSlides(List<ReportSlideBase> slides, RecurringRetrospective recurringRetro,
			Retrospective newRetro, QualityReportParameters params) {
		for (ReportSlideBase slide : slides) {
			// Draft reset and path reset are applied independently, in this order. The path reset
			// runs after the reset and so is not undone by it.
			if (recurringRetro.getNewReportSlidesAsDraft()) {
				slide.reset(params, true);
			}

			if (recurringRetro.getNewReportPathsToDefault()) {
				slide.setProjectBranchPath(newRetro.getQualityArtifactProfile().getDefaultProjectSetting());
			}
		}
	}
}
