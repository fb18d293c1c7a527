/*
 * Exposes a POST endpoint that turns form-posted architecture data into an XML file download. The
 * data is deserialized into an ArchitectureDefinition before the response is built. It is then
 * serialized again to XML inside a StreamingOutput that writes UTF-8 to the response body. The
 * architecture's name gives the attachment file name, with an ".architecture" suffix.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Downloads Architecture XML.
 */
@Path("api/projects/{project}/architectures/download")
public class ArchitectureEditorDownloadService extends ApiBase {

	/** The value for the format query parameter for downloading architectures. */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	/**
	 * Downloads an architecture definition as XML.
	 */
	@POST
	@Operation(summary = "Download architecture", description = "Download the architecture definition as XML.", tags = {
			"Architecture" }, responses = {
					@ApiResponse(responseCode = "200", description = "The architecture in XML format", content = {
							@Content(mediaType = "application/xml", schema = @Schema(type = "string")) }) })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Consumes("application/x-www-form-urlencoded")
	@Produces("application/xml")
	public Response downloadArchitectureAsXml(
			@Parameter(description = "The architecture data.") @FormParam("architectureData") String architectureData)
			throws SolmeRioException {
		// Deserialization happens before the response is built, so malformed data fails the
		// request with a SolmeRioException instead of producing a broken download.
		ArchitectureDefinition architecture = ArchitectureEditorUtils
				.deserializeArchitectureDefinition(architectureData);

		// Runs when the response body is written, after this method has returned, and uses the
		// already deserialized architecture.
		StreamingOutput streamingOutput = output -> {
			PrintWriter writer = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)));
			// serialize
			writer.print(ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					serviceInfo.getPrimaryPublicId()));
			// Without this flush the text could stay in the BufferedWriter, and the download would
			// be empty or cut off.
			writer.flush();
		};

		// An architecture named "core" is offered as the file "core.architecture".
		return Response.ok(streamingOutput, "application/xml")
				.header("Content-Disposition", "attachment; filename = " + architecture.getName() + ".architecture")
				.build();
	}

}
