/*
 * REST resource under api/reports/{reportId}/images that stores uploaded slide images in the
 * global ImageSlideIndex, keyed by their MD5 digest, and serves them back by that key. Reading
 * requires VIEW and uploading requires EDIT permission on the report. getFullUrlForImageKey builds
 * the relative URL of the GET endpoint.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.quality_report.ImageSlideIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("api/reports/{reportId}/images")
public class ReportImageService extends ApiBase {

	/**
	 * @param imageKey provided image key
	 * @return the URL under which the image can be fetched via {@link #getSlideImage}, or an empty string if no
	 * image key is given
	 */
	public static @NonNull String getFullUrlForImageKey(String reportId, String imageKey) {
		if (StringUtils.isEmpty(imageKey)) {
			return "";
		}
		// Mirrors the class path plus the GET sub-path, e.g. report r1 and key abc give
		// "api/reports/r1/images/abc".
		return "api/reports/" + reportId + "/images/" + imageKey;
	}

	@Operation(summary = "Returns an image that has been stored previously using this service", tags = {
			"Reporting" })
	@GET
	@Produces("image/*")
	@Path("/{id}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.VIEW)
	public Response getSlideImage(
			@Parameter(description = "The unique image id that was returned by the POST call to this service.")
			@PathParam("id") String imageId) throws StorageException {
		// Only imageId selects the image; reportId is used solely by the permission check.
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class);

		byte[] image = imageSlideIndex.getSlideImage(imageId);
		// A missing or empty image answers 400, not 404.
		if (image == null || image.length == 0) {
			throw new BadRequestException("Requested image not found on server");
		}

		// The bytes are written only when the response is streamed, after this method has
		// returned.
		return Response.ok().entity((StreamingOutput) output -> {
			output.write(image);
			output.flush();
		}).build();
	}

	@POST
	@Operation(summary = "Stores the passed image and returns a unique key to reference it in future scenarios", tags = {
			"Reporting" })
	@Consumes("multipart/form-data")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	public synchronized String uploadSlideImage(
			@FormDataParam("slide-image") InputStream uploadedImageInputStream) throws StorageException {
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class);
		try {
			byte[] imageData = FileSystemUtils.readStreamBinary(uploadedImageInputStream);
			// Rejects an empty body and a body of exactly four bytes spelling "null" in any case,
			// such as "NULL".
			if (imageData.length == 0 || imageData.length == 4 && StringUtils.bytesToString(imageData).equalsIgnoreCase("null")) {
				throw new BadRequestException("No valid imageData file upload given");
			}

			// Keying by content digest means identical uploads get the same id, and storing again
			// writes the same data under it.
			String imageId = Digester.createMD5Digest(imageData);
			imageSlideIndex.storeSlideImage(imageId, imageData);

			return imageId;
		} catch (IOException ex) {
			// A failed stream read becomes a 500 response.
			throw new InternalServerErrorException("Could not read uploaded image file", ex);
		}
	}
}
