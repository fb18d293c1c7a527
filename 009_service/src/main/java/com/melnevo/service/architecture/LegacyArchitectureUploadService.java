/*
 * Keeps the old p/{project}/architecture-upload routes working by forwarding each request to
 * ArchitectureUploadService through the injected resource context. Each handler passes its
 * arguments through unchanged. Where the target method takes the save-to-all-important-branches
 * flag, the handler fixes it to false. Every call goes through LegacyApiUtils.apiCallWithSuccess
 * with wrapNotFoundInBadRequest. The class is hidden from the generated API docs and holds no
 * state besides the injected context.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.LegacyApiUtils;
import com.melnevo.service.framework.versioning.LegacyApi;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Legacy API endpoints to upload and delete architectures, delegating to
 * {@link ArchitectureUploadService}.
 */
@Hidden
@LegacyApi
@Path("p/{project}/architecture-upload")
public class LegacyArchitectureUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS and handed, together with the ArchitectureUploadService class, to every
	 * apiCallWithSuccess call in this class.
	 */
	@Context
	private ResourceContext resourceContext;


	/**
	 * Current architecture upload format
	 *
	 * @param parameters        Upload parameters
	 * @param commitMessage     Custom commit message
	 * @param uploadedContents  uploaded contents as architecture
	 * @see ArchitectureUploadService.ArchitectureInfoWithUniformPath
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Uploads architecture in JSON format.", tags = {
			"Architecture"}, responses = {
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	public Response uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage,
			@io.swagger.v3.oas.annotations.parameters.RequestBody(required = true) ArchitectureUploadService.ArchitectureInfoWithUniformPath uploadedContents
	) throws SolmeRioException {
		// The legacy JSON route has no way to request saving to all important branches, so false
		// is passed. Its documented responses list a missing revision as 400, where the current
		// API documents 404. This matches the wrapNotFoundInBadRequest argument.
		return LegacyApiUtils
				.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
						(resource) -> resource.uploadArchitectureAsJson(parameters, commitMessage, uploadedContents, false),
						LegacyApiUtils.wrapNotFoundInBadRequest());
	}


	/**
	 * Upload architecture as multipart data.
	 *
	 * @param parameters           Upload parameters
	 * @param commitMessage        Custom commit message
	 * @param format               Format of the uploaded architecture
	 * @param templatePath         Template architecture path
	 * @param multiPart            request body
	 */
	@POST
	@Operation(summary = "Upload architecture", description = "Uploads (an) architecture(s) as multipart data.", tags = {
			"Architecture"}, responses = {
			@ApiResponse(responseCode = "400", description = "No path for architecture given."),
			@ApiResponse(responseCode = "400", description = "Architecture path must have extension .architecture."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found.")
	})
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage,
			@Parameter(description = "The parameter that determines the upload format.") @QueryParam("format")
			ArchitectureConverter.EArchitectureFormat format,
			@Parameter(description = "The parameter used for passing in a template architecture.") @QueryParam("template") String templatePath,
			FormDataMultiPart multiPart
	) throws StorageException {


		// This overload is chosen over the JSON one only for multipart/form-data requests, because
		// of its @Consumes. Unlike the current API, format has no default value here, so a request
		// without the format parameter passes null to the delegate. A missing template parameter
		// is also passed as null, and the all-important-branches flag is again false.
		return LegacyApiUtils
				.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
						(resource) -> resource.uploadArchitecture(parameters, commitMessage, format, templatePath, multiPart, false),
						LegacyApiUtils
								.wrapNotFoundInBadRequest());
	}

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
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "400", description = "Can't perform architecture delete for project with no architecture commit.")
	})
	public Response deleteArchitecture(
			@BeanParam ExternalUploadServiceQueryOptions parameters,
			@Parameter(description = "The uniform path of the deleted architecture") @PathParam(value = "uniformPath")
			UniformPath uniformPath,
			@Parameter(description = "The commit message describing the changes made by the upload.") @QueryParam(value = "message")
			@DefaultValue(value = "Imported new architecture") String commitMessage
	) throws StorageException {
		// Delete takes no branch-spreading flag, so all three arguments go through unchanged. The
		// no-architecture-commit failure is documented as 400 like the others, where the current
		// API lists a missing revision as 404.
		return LegacyApiUtils.apiCallWithSuccess(ArchitectureUploadService.class, resourceContext,
				(resource) -> resource.deleteArchitecture(parameters, uniformPath, commitMessage),
						LegacyApiUtils.wrapNotFoundInBadRequest());
	}


}
