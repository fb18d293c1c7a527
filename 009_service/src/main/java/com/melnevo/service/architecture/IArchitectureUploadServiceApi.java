package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * REST API to upload architectures.
 */
public interface IArchitectureUploadServiceApi {

	/**
	 * Current architecture upload format
	 *
	 * @param parameters                Upload parameters
	 * @param commitMessage             Custom commit message
	 * @param uploadedContents          uploaded contents as architecture
	 * @param alsoUploadToMasterAndMergeTarget if this is true, this uploads the architecture to all important branches and the default branch
	 * @see ArchitectureUploadService.ArchitectureInfoWithUniformPath
	 */
	@POST
	@Path(value = "as-json")
	@Operation(summary = "Upload architecture", description = "Saves an architecture definition.", tags = {
			"Architecture"}, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "One of the components contains an invalid regular expression pattern"),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	void uploadArchitectureAsJson(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage,
			@io.swagger.v3.oas.annotations.parameters.RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath uploadedContents,
			@Parameter(description = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch") @QueryParam("save-to-all-important-branches") @DefaultValue("false") boolean alsoUploadToMasterAndMergeTarget
	) throws SolmeRioException;


	/**
	 * Upload architecture as multipart data.
	 *
	 * @param parameters         Upload parameters
	 * @param commitMessage      Custom commit message
	 * @param format             Format of the uploaded architecture
	 * @param templatePath       Path to the architecture template used for the
	 *                           template upload
	 * @param multiPart          request body
	 * @param alsoUploadToMasterAndMergeTarget if this is true, this uploads the architecture to all important branches and the default branch
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload architecture", description = "Imports an architecture file.", tags = {
			"Architecture"}, responses = {
			@ApiResponse(responseCode = "400", description = "No path for architecture given. \t\nArchitecture path must have extension.architecture. \t\nUpload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	void uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage,
			@Parameter(description = "The parameter that determines the upload format.") @QueryParam("format")
			@DefaultValue("MELNEVO_ARCHITECTURE") ArchitectureConverter.EArchitectureFormat format,
			@Parameter(description = "The parameter used for passing in a template architecture.") @QueryParam("template") String templatePath,
			@io.swagger.v3.oas.annotations.parameters.RequestBody(content = @Content(mediaType = MediaType.MULTIPART_FORM_DATA, schema = @Schema(type = "object"), additionalPropertiesSchema = @Schema(type = "string", format = "binary"))) FormDataMultiPart multiPart,
			@Parameter(description = "If true, the architecture will be saved to all important branches and default branch in addition to the current branch") @QueryParam("save-to-all-important-branches") @DefaultValue("false") boolean alsoUploadToMasterAndMergeTarget)
			throws StorageException, BadRequestException;


	/**
	 * Deletes all commits of the architecture with the given uniform path.
	 */
	@DELETE
	@Path(value = "{uniformPath}/all-commits")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete all architecture commits", description = "Deletes all commits of the architecture identified by the provided architecture path.", tags = {
			"Architecture"})
	void deleteAllArchitectureCommits(
			@Parameter(description = "The uniform path of the architecture to be deleted") @PathParam(value = "uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage
	) throws StorageException;

	/**
	 * @param parameters    Upload parameters
	 * @param uniformPath   path of the deleted architecture.
	 * @param commitMessage Custom commit message
	 */
	@DELETE
	@Path(value = "{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete architecture", description = "Deletes the architecture identified by the provided architecture path.", tags = {
			"Architecture"}, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time. \t\nCan't perform architecture delete for project with no architecture commit."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found.")
	})
	void deleteArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The uniform path of the deleted architecture") @PathParam(value = "uniformPath") UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage
	) throws StorageException;
}
