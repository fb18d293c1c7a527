/*
 * Administrator-only endpoints to list, download and delete entries of the global temporary file
 * index. Download and delete first check that the named file exists, so an unknown name ends in a
 * 404 before any work is done. A download streams the file content straight into the response body
 * rather than loading it into memory.
 */
package com.melnevo.service.debug;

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

/**
 * Service for debugging temporary files.
 */
@Path("api/debug/temporary-files")
public class DebugTemporaryFileIndexService extends ApiBase {

	/** Returns a list of all temporary files with metadata. */
	@GET
	@Operation(summary = "Lists all stored temporary files", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<TemporaryFileIndex.TemporaryFileDescriptor> listTemporaryFiles() throws StorageException {
		// The descriptors come straight from the index and are serialized as the response body.
		return openGlobalIndex(TemporaryFileIndex.class).listFiles();
	}

	/** Downloads the contents of the given temporary file. */
	@GET
	@Path("{fileName}")
	@Operation(summary = "Downloads the provided temporary file", tags = "Debugging")
	@ApiResponse(responseCode = "404", description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadTemporaryFile(@PathParam("fileName") String fileName) throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		// The existence check runs before the response is built, so a missing file yields a 404
		// instead of a failure partway through streaming.
		checkFileExists(fileName, fileIndex);

		// This lambda only runs when the container writes the body, after the method has returned.
		// StreamingOutput may throw only IOException, so a StorageException is wrapped in one.
		StreamingOutput streamingOutput = output -> {
			// try-with-resources closes the index stream even when copying fails.
			try (InputStream in = fileIndex.readFile(fileName)) {
				FileSystemUtils.copy(in, output);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		};
		// The file name is reused as the download name, and the content type is always a generic
		// binary stream.
		return ResponseUtils.getFileDownloadResponse(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE,
				fileName);
	}

	/** Deletes the given temporary file. */
	@DELETE
	@Path("{fileName}")
	@Operation(summary = "Deletes the provided temporary file", tags = "Debugging")
	@ApiResponse(responseCode = "404", description = "No temporary file found for the given name")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteTemporaryFile(@PathParam("fileName") String fileName) throws StorageException {
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class);
		// An unknown name is reported as 404 and nothing is deleted.
		checkFileExists(fileName, fileIndex);

		// Returning void makes JAX-RS answer with 204 No Content on success.
		fileIndex.deleteFile(fileName);
	}

	/** Checks if the given temporary file exists and throws a 404 not found response if not. */
	private static void checkFileExists(String fileName, TemporaryFileIndex fileIndex) throws StorageException {
		// NotFoundException is the JAX-RS exception that maps to a 404 response carrying this
		// message.
		if (!fileIndex.fileExists(fileName)) {
			throw new NotFoundException("Unknown file: " + fileName);
		}
	}
}
