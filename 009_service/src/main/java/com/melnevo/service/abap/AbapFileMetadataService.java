/*
 * Serves the ABAP-specific metadata that a project's token element metadata index stores for a
 * single file, as of an optional commit. A GET request opens the project index at the history
 * point derived from the "t" parameter, looks up metadata of type AbapFileMetadata for the path,
 * and returns it. The request fails with 404 when there is none.
 */
package com.melnevo.service.abap;

import static com.melnevo.service.Tags.SAP;
import static com.melnevo.service.Tags.SYSTEM;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service to query ABAP-specific file metadata.
 */
@Path("api/projects/{project}/abap-file-meta-data")
public class AbapFileMetadataService extends ApiBase {

	/** Retrieves meta data on the file indicated by the filePath variable. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Retrieves metadata for an ABAP file stored in Melnevo, previously retrieved from some SAP system.", description = "Retrieves metadata for an ABAP file stored in Melnevo, previously retrieved from some SAP System", tags = {
			SAP, SYSTEM }, responses = { @ApiResponse(responseCode = "200", description = "Returns the Metadata for given ABAP file."),
			@ApiResponse(responseCode = "404", description = "The given ABAP file is not found or no SAP system found for the Melnevo project.") })
	@Path("{filePath : .*}")
	public AbapFileMetadata getMetadataForFile(
			@Parameter(description = "Path to the file in Melnevo.") @PathParam("filePath") String filePath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// determineHistoryOption turns the optional branch-and-timestamp descriptor into the point
		// in history at which the index is read. The same file can therefore yield different
		// metadata for different commits.
		TokenElementMetadataIndex tokenElementMetadataIndex = openProjectIndex(TokenElementMetadataIndex.class,
				determineHistoryOption(commit));

		// The path template "{filePath : .*}" matches slashes, so filePath holds the whole nested
		// path after the resource prefix. Only metadata of the AbapFileMetadata type is requested
		// from the index.
		Optional<AbapFileMetadata> result = tokenElementMetadataIndex.getMetadataOfTypeForFile(filePath,
				AbapFileMetadata.class);

		// JAX-RS maps NotFoundException to a 404 response, and the message includes the requested
		// path.
		if (result.isEmpty()) {
			throw new NotFoundException("Metadata for " + filePath + " doesn't exist.");
		}

		return result.get();
	}

}
