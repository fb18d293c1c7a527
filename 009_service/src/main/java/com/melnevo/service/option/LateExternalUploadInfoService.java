/*
 * Serves a read-only REST endpoint for a project. It tells an external uploader when late uploads
 * are next processed, how many days old an upload must be to count as late, and the largest upload
 * age that is accepted. The three values are looked up independently, the first two from server
 * options and the last from project options. The timestamp and the maximum age come back as null
 * when their options are unset, so the JSON response can carry nulls.
 */
package com.melnevo.service.option;

import com.melnevo.core.cron.CronExpression;
import com.melnevo.core.cron.InvalidCronPatternException;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.service.external.input.RejectOldUploadsOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.jgit.util.StringUtils;

@Path("api/projects/{project}/late-external-upload")
public class LateExternalUploadInfoService extends OptionServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get the late external upload information", description = "Retrieves the timestamp of the next "
			+ "late processing of external uploads, the age threshold for external uploads being considered late"
			+ " and the maximum upload age for external uploads.", tags = "Administration")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public LateExternalUploadProcessingInfo getLateExternalUploadProcessingInfo() throws Exception {
		Long nextLateProcessingTimestamp = getNextLateProcessingTimestamp();
		Integer lateProcessingAgeThreshold = getLateProcessingAgeThreshold();
		Integer maxUploadAge = getMaxUploadAge();
		return new LateExternalUploadProcessingInfo(nextLateProcessingTimestamp, lateProcessingAgeThreshold,
				maxUploadAge);
	}

	/**
	 * Returns the epoch milliseconds of the next run of the configured cron schedule. It returns
	 * null for an empty schedule, for a pattern that fails to parse, or for one that has no next
	 * run. The last two cases are logged as warnings rather than failing the request.
	 */
	private Long getNextLateProcessingTimestamp() throws Exception {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		if (StringUtils.isEmptyOrNull(uploadSchedule)) {
			return null;
		}
		try {
			Optional<ZonedDateTime> nextExecution = CronExpression.parse(uploadSchedule).nextExecution();
			if (nextExecution.isEmpty()) {
				LOGGER.warn("Could not map cron expression to next execution timestamp: '{}'.", uploadSchedule);
				return null;
			}
			// Converting through Instant drops the zone, so the result is plain epoch milliseconds
			// whatever zone the cron evaluation used.
			return nextExecution.get().toInstant().toEpochMilli();
		} catch (InvalidCronPatternException e) {
			LOGGER.warn("Could not parse cron expression '{}'", uploadSchedule, e);
			return null;
		}
	}

	private Integer getLateProcessingAgeThreshold() throws Exception {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Passed through unchanged, so whatever getAgeThreshold returns, null included, goes into
		// the response.
		return LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
	}

	/**
	 * Reads the upload.max-age project option as a string of days. An empty or null string yields
	 * null, and a non-numeric string makes Integer.valueOf throw NumberFormatException out of the
	 * request.
	 */
	private Integer getMaxUploadAge() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		RejectOldUploadsOption rejectOldUploadsOption = (RejectOldUploadsOption) ProjectOptionRegistry.getInstance()
				.getOption("<p>", "upload.max-age", null, RejectOldUploadsOption.class,
						projectOptionIndex);
		String maxUploadDays = rejectOldUploadsOption.maxUploadDays;
		if (StringUtils.isEmptyOrNull(maxUploadDays)) {
			return null;
		}
		return Integer.valueOf(maxUploadDays);
	}
}
