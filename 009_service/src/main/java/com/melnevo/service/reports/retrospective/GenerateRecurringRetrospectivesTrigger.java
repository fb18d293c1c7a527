/*
 * Runs as a periodic maintenance job that creates the retrospectives that recurring retros have
 * become due for. When a recurring retro names a report template, it also creates a report for
 * each new retro. execute resolves a schedule time and collects, per recurring retro, the due
 * periods and its templates. It then stores the new retros with copied permissions, makes the
 * newest one the recurring retro's active retro, and finally prerenders the slides of every report
 * involved. Storage failures for a single retro or report are logged and skipped instead of
 * aborting the run.
 */
package com.melnevo.service.reports.retrospective;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.quality_report.EQualityArtifactTypes;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.retrospective.RecurringRetrospective;
import com.melnevo.index.quality_report.retrospective.RecurringRetrospectiveIndex;
import com.melnevo.index.quality_report.retrospective.RetroToGenerate;
import com.melnevo.index.quality_report.retrospective.Retrospective;
import com.melnevo.index.quality_report.retrospective.RetrospectiveIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.Nullable;

/**
 * Generates retrospectives for recurring retros that have not yet had retrospectives generated. Additionally,
 * generates reports for the generated retrospectives.
 */
@PeriodicMaintenanceJob(cronExpression = GenerateRecurringRetrospectivesTrigger.SCHEDULE)
public class GenerateRecurringRetrospectivesTrigger extends MaintenanceTriggerBase {

	/**
	 * Five-field cron expression: fires at minute zero of every hour.
	 */
	public static final String SCHEDULE = "0 * * * *";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Everything needed to generate for one recurring retro, gathered before anything is written.
	 * reportTemplate is null when none is configured or the configured one is missing.
	 */
	private record RecurringRetroGenerationData(
			RecurringRetrospective recurringRetro,
			Retrospective retroTemplate,
			@Nullable QualityReport reportTemplate,
			List<RetroToGenerate> retrosToGenerate
	) {
	}

	/**
	 * Ids collected across all recurring retros. reportIds may contain null when a template retro
	 * still has no report.
	 */
	private record RetroGenerationResult(
			Set<String> generatedRetroIds,
			Set<@Nullable String> reportIds
	) {
	}

	@Override
	public void execute() throws Exception {
		// Either the forced parameter from the job descriptor or the current time; it bounds which
		// periods count as due.
		long scheduleTime = resolveScheduleTime();
		LOGGER.debug("Scheduling for timestamp: {}", scheduleTime);

		RecurringRetrospectiveIndex recurringRetrospectiveIndex =
				indexLayer.openGlobalIndex(RecurringRetrospectiveIndex.class);
		Map<String, RecurringRetrospective> recurringRetros =
				recurringRetrospectiveIndex.getAllQualityArtifacts().toMap();
		RetrospectiveIndex retrospectiveIndex = indexLayer.openGlobalIndex(RetrospectiveIndex.class);
		QualityReportsIndex reportsIndex = indexLayer.openGlobalIndex(QualityReportsIndex.class);

		// Reads only, so nothing is stored when no recurring retro is due.
		List<RecurringRetroGenerationData> generationData =
				collectGenerationData(recurringRetros, scheduleTime, retrospectiveIndex, reportsIndex);
		if (generationData.isEmpty()) {
			LOGGER.info("No retros are due to be generated");
			return;
		}

		LOGGER.debug(() -> "Retros will be generated for these recurring retros: " +
				String.join(", ", generationData.stream().map(d -> d.recurringRetro().getMetaInfo().getId()).toList()));

		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);
		// The permission index is opened only after generation is known to be needed, since
		// copying permissions requires it.
		RetroGenerationResult result =
				generateRetros(scheduleTime, recurringRetrospectiveIndex, retrospectiveIndex, reportsIndex,
						permissionIndex, generationData);

		LOGGER.debug(() -> "Generated retros: " + String.join(", ", result.generatedRetroIds()));

		// Prerendering runs last, after all retros and reports of the run are stored.
		prerenderReports(result.reportIds(), reportsIndex, permissionIndex, indexLayer);
	}

	private long resolveScheduleTime() throws JsonSerializationException {
		// A missing parameter or Long.MAX_VALUE both fall back to the current time.
		if (jobDescriptor.getParameter() != null) {
			Long parameter = jobDescriptor.getParameterObject(Long.class);
			if (!parameter.equals(Long.MAX_VALUE)) {
				return parameter;
			}
		}

		return DateTimeUtils.millisNow();
	}

	private static List<RecurringRetroGenerationData> collectGenerationData(
			Map<String, RecurringRetrospective> recurringRetros,
			long scheduleTime,
			RetrospectiveIndex retrospectiveIndex,
			QualityReportsIndex reportsIndex
	) throws StorageException {
		// Loads all retros and reports into maps once, so each recurring retro costs only map
		// lookups.
		Map<String, Retrospective> retros = retrospectiveIndex.getAllQualityArtifacts().toMap();
		Map<String, QualityReport> reports = reportsIndex.getAllQualityReports().toMap();

		List<RecurringRetroGenerationData> result = new ArrayList<>();
		for (RecurringRetrospective recurringRetro : recurringRetros.values()) {
			// Yields the periods whose end lies before scheduleTime, at most ten per recurring
			// retro.
			List<RetroToGenerate> retrosToGenerate =
					RecurringRetrospectiveUtils.collectRetrosToGenerate(recurringRetro.getSchedule(),
							recurringRetro.getMetaInfo().getName(), scheduleTime);
			if (retrosToGenerate.isEmpty()) {
				continue;
			}

			// The active retrospective serves as the template; without it the recurring retro is
			// skipped entirely.
			Retrospective retroTemplate = retros.get(recurringRetro.getActiveRetrospectiveId());
			if (retroTemplate == null) {
				LOGGER.error(
						"Couldn't find matching retrospective for recurring retro {}. Skipping generating retros.",
						recurringRetro.getMetaInfo().getId());
				continue;
			}

			String reportTemplateId = recurringRetro.getReportTemplateId();
			QualityReport reportTemplate = reportTemplateId != null ? reports.get(reportTemplateId) : null;
			// A configured but missing report template only logs; retros are still generated, just
			// without reports, because generateReportForRetro returns early on a null template.
			if (reportTemplateId != null && reportTemplate == null) {
				LOGGER.error("Cannot generate report for recurring retros of #{} {} as corresponding report cannot " +
						"be found.", recurringRetro.getMetaInfo().getId(), recurringRetro.getMetaInfo().getName());
			}
			result.add(new RecurringRetroGenerationData(recurringRetro, retroTemplate, reportTemplate, retrosToGenerate));
		}
		return result;
	}

	/**
	 * Processes recurring retros in list order; the shared generationTime makes creation
	 * timestamps distinct across the whole run.
	 */
	private static RetroGenerationResult generateRetros(
			long scheduleTime,
			RecurringRetrospectiveIndex recurringRetrospectiveIndex,
			RetrospectiveIndex retrospectiveIndex,
			QualityReportsIndex reportsIndex,
			PermissionIndex permissionIndex,
			List<RecurringRetroGenerationData> generationData
	) throws StorageException {
		// The callee increments its own copy of the time, so the advanced value is read back from
		// the last retro's creation timestamp. Example: with scheduleTime 1000, the first
		// recurring retro creates retros at 1001, 1002 and 1003, and the next starts from 1003 and
		// uses 1004 onward.
		long generationTime = scheduleTime;
		Set<String> generatedRetroIds = new HashSet<>();
		Set<@Nullable String> reportIds = new HashSet<>();
		for (RecurringRetroGenerationData data : generationData) {
			Retrospective lastGeneratedRetro = generateRetrosForRecurringRetro(generationTime, data, retrospectiveIndex,
					reportsIndex, permissionIndex, generatedRetroIds, reportIds);
			// Null means no retro was stored, so the time and the active retro stay unchanged.
			if (lastGeneratedRetro == null) {
				continue;
			}

			// update the generation timestamp for the next generation round
			generationTime = lastGeneratedRetro.getMetaInfo().getCreationTimestamp();

			// The active retro is what collectGenerationData uses as template, so later runs
			// continue from the newest generated retro.
			updateActiveRetroForRecurring(data.recurringRetro(), lastGeneratedRetro, recurringRetrospectiveIndex);
		}
		return new RetroGenerationResult(generatedRetroIds, reportIds);
	}

	/**
	 * Generates all new retros for the recurring retro described by the given {@link RecurringRetroGenerationData}.
	 * <p>
	 * Also ensures that the template retrospective has a report, if the recurring retro is supposed to have a report.
	 *
	 * @param generationTime the time at which the retros are being generated. Used as retro creation timestamp.
	 * @return the last newly generated retro
	 */
	private static @Nullable Retrospective generateRetrosForRecurringRetro(
			long generationTime,
			RecurringRetroGenerationData data,
			RetrospectiveIndex retroIndex,
			QualityReportsIndex reportsIndex,
			PermissionIndex permissionIndex,
			Set<String> generatedRetroIds,
			Set<@Nullable String> reportIds
	) {
		RecurringRetrospective recurringRetro = data.recurringRetro();
		Retrospective retroTemplate = data.retroTemplate();
		// ensure the template has a report
		try {
			// If there is no report template, generateReportForRetro does nothing and the id stays
			// null, which prerenderReports skips.
			if (retroTemplate.getReportId() == null) {
				RecurringRetrospectiveUtils.generateReportForRetro(reportsIndex, permissionIndex, data.reportTemplate(),
						recurringRetro, retroTemplate, generationTime, retroIndex);
			}
			// Collected so the template's report is prerendered as well. On a storage failure, no
			// id is added.
			reportIds.add(retroTemplate.getReportId());
		} catch (StorageException ex) {
			LOGGER.error("Failed to generate report for retrospective {}",
					retroTemplate.getMetaInfo().getName(), ex);
		}

		Retrospective lastGeneratedRetro = null;

		// Each due period yields one retro. A failed period is logged and the loop moves on to the
		// rest.
		for (RetroToGenerate retroToGenerate : data.retrosToGenerate()) {
			// ensure each retro has a unique creation timestamp
			generationTime += 1;
			try {
				Retrospective newRetro = createAndPersistNewRetro(retroToGenerate, generationTime, recurringRetro,
						retroTemplate, retroIndex, permissionIndex);

				// Set before the report is generated, so a retro whose report fails still counts
				// as generated and can become the active retro.
				lastGeneratedRetro = newRetro;
				generatedRetroIds.add(newRetro.getMetaInfo().getId());

				RecurringRetrospectiveUtils.generateReportForRetro(reportsIndex, permissionIndex, data.reportTemplate(),
						recurringRetro, newRetro, generationTime, retroIndex);

				// Null when no report template exists; generateReportForRetro sets the id on the
				// retro only when it stores a report.
				reportIds.add(newRetro.getReportId());
			} catch (StorageException ex) {
				LOGGER.error("Failed to generate retrospective {}", retroToGenerate.name(), ex);
			}
		}

		return lastGeneratedRetro;
	}

	/**
	 * Prerenders once per distinct report id. Null ids and reports that can no longer be found are
	 * skipped, and a failure for one report does not stop the others.
	 */
	private static void prerenderReports(
			Set<@Nullable String> reportIds,
			QualityReportsIndex reportsIndex,
			PermissionIndex permissionIndex,
			IndexLayer indexLayer
	) {
		for (String reportId : reportIds) {
			if (reportId == null) {
				continue;
			}

			try {
				QualityReport report = reportsIndex.getById(reportId);
				if (report != null) {
					RecurringRetrospectiveUtils.prerenderReportSlides(report, permissionIndex, indexLayer);
				}
			} catch (StorageException ex) {
				LOGGER.error("Failed to prerender report slides for report {}", reportId, ex);
			}
		}
	}

	/**
	 * Wraps a raw timestamp as a timestamp-type baseline with no further qualifier.
	 */
	private static QualityArtifactProfile.QualityArtifactPointInTime convertToPointInTime(long timestamp) {
		return new QualityArtifactProfile.QualityArtifactPointInTime(
				QualityArtifactProfile.EQualityArtifactBaselineType.TIMESTAMP, timestamp,
				null);
	}

	/**
	 * Builds a retro covering one due period from the template and stores it under a freshly
	 * assigned id. The retro's id is read only after storing, since its meta info is built with a
	 * null id.
	 */
	private static Retrospective createAndPersistNewRetro(
			RetroToGenerate retroToGenerate,
			long generationTime,
			RecurringRetrospective recurringRetro,
			Retrospective retroTemplate,
			RetrospectiveIndex retroIndex,
			PermissionIndex permissionIndex
	) throws StorageException {
		// The creation time is the per-retro incremented generationTime, and the author is the
		// recurring retro's author, not the template's.
		QualityArtifactMetaInfo metaInfo = new QualityArtifactMetaInfo(null,
				retroToGenerate.name(), generationTime, recurringRetro.getMetaInfo().getAuthor(),
				null, EQualityArtifactTypes.RETROSPECTIVE.getReadableName());
		// Threshold profile and default project setting come from the template. Start and end come
		// from the due period.
		QualityArtifactProfile profile =
				new QualityArtifactProfile(retroTemplate.getQualityArtifactProfile().getThresholdProfileName(),
						convertToPointInTime(retroToGenerate.startTime()),
						convertToPointInTime(retroToGenerate.endTime()),
						retroTemplate.getQualityArtifactProfile().getDefaultProjectSetting());
		// Links the new retro back to its recurring retro through the recurring retro's id.
		Retrospective newRetro = new Retrospective(metaInfo, profile,
				retroTemplate.getAdditionalProjects(), null,
				recurringRetro.getMetaInfo().getId());

		retroIndex.storeQualityArtifactWithNewId(newRetro);

		// Add all permissions connected to the existing retro to the new one
		permissionIndex.copyPermissions(EBasicPermissionScope.RETROSPECTIVES, retroTemplate.getMetaInfo().getId(),
				EBasicPermissionScope.RETROSPECTIVES,
				newRetro.getMetaInfo().getId());
		// The returned retro carries its stored id.
		return newRetro;
	}

	/**
	 * Writes the recurring retro back under its own id so the new active retro survives beyond
	 * this run.
	 */
	private static void updateActiveRetroForRecurring(
			RecurringRetrospective recurringRetro,
			Retrospective lastGeneratedRetro,
			RecurringRetrospectiveIndex recurringRetroIndex
	) throws StorageException {
		recurringRetro.setActiveRetrospective(lastGeneratedRetro);
		recurringRetroIndex.setQualityArtifact(recurringRetro.getMetaInfo().getId(), recurringRetro);
	}
}
