/*
 * Accepts a JavaScript error report over POST without any permission check and stores it in one of
 * two error logs. The handler takes the time once and tries to resolve the optional project
 * through the global project index. It then builds a short log entry and a detailed entry that
 * shares its identifier and carries a single logging event. When the project resolves, both
 * entries go to that project's error log index; otherwise both go to the global error log index.
 */
package com.melnevo.service.help;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.js.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.js.GlobalJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ProjectJavaScriptErrorLogIndex;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.logging.ServiceLoggingUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Optional;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

@Path("api/logs/javascript-errors/report")
public class JavaScriptErrorReportService extends ApiBase {

	/** Logs the given JavaScript error to the JavaScript error log. */
	@POST
	@RequiresNoPermission
	@Operation(summary = "Report JavaScript error", description = "Writes the given JavaScript error that occurred in the Web UI into the Melnevo's JavaScript error log.", tags = {
			"Logging" })
	public void reportJavascriptError(@RequestBody JavaScriptError error) throws StorageException {
		// This one timestamp feeds both the entry identifier and the logging event, so the short
		// and detailed entries report the same moment.
		long timestamp = DateTimeUtils.millisNow();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		Optional<ProjectInfo> projectInfo;
		// The project is optional; without a resolvable project the error is logged globally.
		if (error.getProject() == null) {
			projectInfo = Optional.empty();
		} else {
			// An empty result here is treated like a missing project and sends the error to the
			// global log instead of failing the request.
			projectInfo = projectIndex.tryResolveProject(error.getProject());
		}
		// The internal project id passed here is null whenever no project resolved; the user name
		// comes from the helper below.
		ShortJavaScriptErrorLog shortLog = new ShortJavaScriptErrorLog(LogEntryIdentifier.freshWithTimestamp(timestamp),
				projectInfo.map(ProjectInfo::getInternalId).orElse(null), error.getErrorMessage(), error.getUrl(),
				getLoggedUserName(), error.getUserAgent());
		// The detailed entry reuses the short entry's id, which links the two records; its set
		// holds exactly one event, built from the error message at the fixed JavaScript log level.
		DetailedJavaScriptErrorLog detailedLog = new DetailedJavaScriptErrorLog(shortLog.getId(), CollectionUtils
				.asHashSet(new LoggingEventTransport(error.getErrorMessage(), GlobalJavaScriptErrorLogIndex.JS_LOG_LEVEL,
						timestamp)));

		// The same presence check that chose the project id above picks the target index, so a
		// project-bound entry never lands in the global log.
		if (projectInfo.isPresent()) {
			logToProject(shortLog, detailedLog, projectInfo.get().getInternalId());
		} else {
			logGlobal(shortLog, detailedLog);
		}
	}

	private void logGlobal(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		GlobalJavaScriptErrorLogIndex globalIndex = openGlobalIndex(GlobalJavaScriptErrorLogIndex.class);
		globalIndex.insertLog(shortLog, detailedLog);
	}

	private void logToProject(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog,
			InternalProjectId projectId) throws StorageException {
		// A new short entry is built from the existing one plus the project id before insertion
		// into the project-specific index.
		shortLog = new ShortJavaScriptErrorLog(shortLog, projectId);
		ProjectStorageSystem schema = getProjectStorageSystem(projectId);
		ProjectJavaScriptErrorLogIndex logIndex = schema.openProjectIndex(ProjectJavaScriptErrorLogIndex.class, null);
		logIndex.insertLog(shortLog, detailedLog);
	}

	private String getLoggedUserName() throws StorageException {
		// The service setting for including users in service logs, the current user's name and the
		// meta index are handed to the helper that decides which name is stored.
		return ServiceLoggingUtils.determineLoggedUserName(serviceInfo.isServiceLogIncludeUsers(),
				getUser().getUsername(), openGlobalIndex(MetaIndex.class));
	}
}
