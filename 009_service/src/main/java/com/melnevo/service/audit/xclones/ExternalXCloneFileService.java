/*
 * Serves one GET endpoint that reads a file from the server's disk at the path given in the URL,
 * decodes it as UTF-8 and returns it as a formatted token element built with local pre-processing.
 * The language is chosen from the path alone, and no extended resource types are attached. Callers
 * need both the audit-perspective and administrative-services permissions, and any read failure
 * becomes a 404.
 */
package com.melnevo.service.audit.xclones;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

@Path("api/audit/external-x-clones/file")
public class ExternalXCloneFileService extends ApiBase {

	@GET
	@Operation(summary = "Get external file content",
			description = "Retrieves the file content of a file from disk with local pre-processing.", tags = {
			"Audit"}, responses = {
			@ApiResponse(responseCode = "404", description = "The file with the given path could not be found.")})
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("{path}")
	public FormattedTokenElementInfo getExternalFileWithPreprocessing(
			@Parameter(description = "The path to retrieve files for") @PathParam("path") String path) {
		try {
			// The path segment is used as given, so a relative path resolves against the server
			// process's working directory; the whole file is read into memory at once.
			String content = FileSystemUtils.readFileUTF8(new File(path));
			return new FormattedTokenElementInfo(
					TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path), content),
					EnumSet.noneOf(EExtendedResourceType.class));
		} catch (IOException e) {
			// Any IOException, not only a missing file, is reported as 404, with the cause's
			// message appended to the path.
			throw new NotFoundException("File not found: " + path + ": " + e.getMessage(), e);
		}
	}
}
