/*
 * Serves the configured pre-commit limits to any caller without a permission check. It reads the
 * same server option the limits checker enforces and converts the file size to bytes the same way.
 * The reported numbers therefore match what uploads are measured against.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

@Path("api/pre-commit/server-limits")
public class PreCommitServerLimitService extends ApiBase {

	/**
	 * Endpoint to inform users of a Melnevo instance about the configured limits for pre-commit.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get pre-commit server limits", description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).", tags = "Pre-Commit")
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {

		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption(
				"precommit.limit.options", PreCommitLimitsOption.class, serverOptionIndex);
		// fileSize is returned as a byte count rather than the configured string. timeLimit is
		// passed through as the number of seconds the checker compares with.
		return new PreCommitServerLimits(limits.fileCount, FileSystemUtils.parseDataSize(limits.fileSize),
				limits.timeLimit);
	}
}
