/*
 * Builds a per-project summary of parse logs for a status view. For each project the caller can
 * see, it opens that project's parse log index and records the project's name, primary public ID
 * and the number of entries in the index as a ParseLogOverviewEntry. If a project's index cannot
 * be read, the error is logged and that project is left out, so the rest of the request still
 * succeeds.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Allows retrieval of overview information about the parse logs of all visible projects. */
@Path("api/system/parse-log/overview")
public class ParseLogOverviewService extends ApiBase {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Access needs the global system-status permission rather than a per-project one, and
	 * visibility then limits the list to the caller's projects.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get parse log overview", description = "Returns overview information about the parse "
			+ "log entries in all visible projects", tags = "Logging")
	public List<ParseLogOverviewEntry> getAllParseLogOverviewEntries()
			throws StorageException {

		List<ParseLogOverviewEntry> overview = new ArrayList<>();
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			try {
				ParseLogIndex parseLogIndex = getIndexLayer().openNonHistorizedProjectIndex(ParseLogIndex.class,
						project);
				overview.add(
						new ParseLogOverviewEntry(project.getName(), project.getPrimaryPublicId(),
								parseLogIndex.getNumberOfEntries()));
			} catch (StorageException e) {
				// The exception is caught inside the loop, so one unreadable index costs only its
				// own row, and the list can hold fewer entries than there are visible projects.
				LOGGER.error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}
		return overview;
	}
}
