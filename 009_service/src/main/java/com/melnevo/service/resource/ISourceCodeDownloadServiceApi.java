package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The resource server service API for source code download (see
 * {@link SourceCodeDownloadService}).
 */
public interface ISourceCodeDownloadServiceApi {

    /**
     * Starts a download of the source code file at the given uniform path.
     */
    @GET
    @Produces({"text/plain", "application/json", "application/octet-stream"})
    @Operation(summary = "Download source code", description = """
            Starts a download of the source code file at the given uniform path.""", responses = {
            @ApiResponse(responseCode = "400", description = "The file cannot be anonymized as it is a binary file."),
            @ApiResponse(responseCode = "404", description = "No file is available at the given uniform path."),
            @ApiResponse(responseCode = "406", description = "The file cannot be provided in the requested media type.") }, tags = "Source Code")
    @PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    Response getCode(@Parameter(description = "The uniform path of the source code file to be downloaded.", required = true) @PathParam("uniformPath") UniformPath uniformPath,
                     @Parameter(description = "The commit for which the source code should be downloaded.") @QueryParam("t") UnresolvedCommitDescriptor commit,
                     @Parameter(description = "Whether to allow missing files by not logging the error. The eclipse plugin does not know whether files are excluded from Melnevo or not, so we disable the logging of these errors in that case." )
                     @QueryParam("expectFileUnknown") boolean expectFileUnknown,
                     @Parameter(description = "The requested representation for the file to be downloaded.") @QueryParam("representation") @DefaultValue("TEXT") SourceCodeDownloadService.ECodeRepresentation representation)
            throws NotFoundException, StorageException;
}
