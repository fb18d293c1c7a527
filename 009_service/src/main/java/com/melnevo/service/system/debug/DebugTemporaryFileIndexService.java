/*
 * Exposes the global TemporaryFileIndex over REST for administrators, who can list its stored
 * files, download one by name and delete one by name. The download and delete handlers open the
 * index for each request and call checkFileExists first. An unknown name therefore yields a 404
 * before any reading or deleting happens.
 */
package com.melnevo.service.system.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

@Path("api/system/debug/temporary-files")
public class DebugTemporaryFileIndexService extends ApiBase {

	@GET
	@Operation(summary = "Lists all stored temporary files", tags = {
			"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<TemporaryFileIndex.TemporaryFileDescriptor> listTemporaryFiles() throws StorageException {
		return openGlobalIndex(TemporaryFileIndex.class).listFiles();
	}

	@GET
	@Path("{fileName}")
	@Operation(summary = "Downloads the provided temporary file", tags = {
			"Debugging"})
	@ApiResponse(responseCode = "404", description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadTemporaryFile(@PathParam("fileName") String fileName) throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		// The check runs here rather than inside the stream because once the body has started
		// writing, the status can no longer change to 404.
		checkFileExists(fileName, fileIndex);
		// The file is opened only when the container writes the response body.
		// StreamingOutput.write may only throw IOException, so a StorageException is wrapped in
		// one.
		StreamingOutput streamingOutput = (output) -> {
			try (InputStream in = fileIndex.readFile(fileName)) {
				FileSystemUtils.copy(in, output);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		};

		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE,
				fileName);
	}

	@DELETE
	@Path("{fileName}")
	@Operation(summary = "Deletes the provided temporary file", tags = {
			"Debugging"})
	@ApiResponse(responseCode = "404", description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteTemporaryFile(@PathParam("fileName") String fileName) throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		checkFileExists(fileName, fileIndex);

		fileIndex.deleteFile(fileName);
	}

	/** Checks that the given file exists in the index. */
	private static void checkFileExists(String fileName, TemporaryFileIndex fileIndex) throws StorageException {
		// NotFoundException is a JAX-RS WebApplicationException, so the container answers with
		// HTTP 404 and the file name in the message.
		if (!fileIndex.fileExists(fileName)) {
			throw new NotFoundException("Unknown file: " + fileName);
		}
	}
}
