/*
 * REST endpoints that report the latest repository log entry, either the last change that touches
 * a given element or the last commit of a given type, both at a resolved commit. The lookups are
 * done by RepositoryLastChangeUtils against the project storage system. This class only resolves
 * the commit descriptor and adapts the result. When nothing is found the endpoints return null,
 * which the annotations document as a 204 response.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for data of the repository history for specific elements.
 */
@Path("api/projects/{project}/repository")
public class RepositoryLastChangeService extends ApiBase {

	/**
	 * Passed into the last-change lookup, so messages from that helper are logged under this
	 * class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The element is given as a uniform path in the URL. The exclude-non-code-commits flag is
	 * passed on as excludeExternalUploads.
	 */
	@GET
	@Operation(summary = "Return last change log entry", description = "Returns the log entry for the last change containing the given file.", tags = {"Project"},
			responses = @ApiResponse(responseCode = "204", description = "No change was found for the given uniform path."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-change/{uniformPath}")
	public RepositoryLogEntry getLastChangeLogEntry(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("exclude-non-code-commits") @Parameter(description = "Whether non-code commits such as external uploads and code reviews should be ignored for the last change date.") boolean excludeExternalUploads,
			@PathParam("uniformPath") UniformPath uniformPath) throws StorageException {
		// The uniform path is turned into its string form for the helper, and the t parameter is
		// resolved to a concrete commit before the search.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeUtils
				.findLastChangeForElement(uniformPath.toString(), resolve(commit), excludeExternalUploads,
						getProjectStorageSystem(), LOGGER);
		// A found aggregate is reduced to a single log entry for its primary repository. An empty
		// Optional becomes null, giving the documented 204.
		return logEntry.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null);
	}

	/**
	 * Unlike getLastChangeLogEntry, this returns the whole aggregate rather than a
	 * single-repository entry.
	 */
	@GET
	@Operation(summary = "Return last change log entry with the given commit type", description = "Returns the log entry for the last change with "
			+ "the given commit type", tags = {"Project"}, responses = @ApiResponse(responseCode = "204",
			description = "No change with the given commit type"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("last-commit")
	public RepositoryLogEntryAggregate getLastCommitOfType(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam("commit-type") ECommitType commitType) throws StorageException {
		// The commit type from the query string is passed through as is, and the search also runs
		// at the resolved commit.
		Optional<RepositoryLogEntryAggregate> logEntry = RepositoryLastChangeUtils
				.findLastRepositoryEntryOfType(resolve(commit), commitType, getProjectStorageSystem());
		// No matching commit gives null, and that is the documented 204 case.
		return logEntry.orElse(null);
	}
}
