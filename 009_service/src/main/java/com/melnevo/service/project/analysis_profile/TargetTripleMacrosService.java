/*
 * Serves a GET endpoint at api/target-triple/macros that returns the predefined compiler macros
 * for a target triple as plain text. A missing or empty triple gets a 400 response with a
 * plain-text message. Otherwise the triple is trimmed, CompilerDefines looks up and formats its
 * defines, and an optional header is put in front. The header appears only when an analysis
 * profile name is passed, and its wording depends on whether the lookup found any defines.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.CompilerDefines;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

@Path("api/target-triple")
public class TargetTripleMacrosService {


  @GET
  @Path("macros")
  @Operation(summary = "Get predefined macros for target triple", description = "Retrieves the predefined compiler macros for a given target triple string. " +
    "Returns the macros in plain text format, with each macro definition on a separate line.", tags = "Analysis profiles")
  @ApiResponses({
    @ApiResponse(responseCode = "200", description = "Macros retrieved successfully"),
    @ApiResponse(responseCode = "400", description = "Invalid target triple format")
  })
  @RequiresNoPermission(description = "This is available to every authenticated user.")
  public Response getMacrosForTargetTriple(
    @Parameter(description = "Target triple string in canonical form", required = true)
    @QueryParam("target-triple") @Nullable String targetTriple,
    @Parameter(description = "Optional analysis profile name to include in the response header")
    @QueryParam("analysis-profile-name") @Nullable String analysisProfileName
  ) {
    // Return a bad request response if the target triple is not provided
    if (StringUtils.isEmpty(targetTriple)) {
      return Response.status(Response.Status.BAD_REQUEST)
        .entity("Target triple parameter is required and cannot be empty")
        .type(MediaType.TEXT_PLAIN)
        .build();
    }

    // Trim the target triple to remove any leading/trailing whitespace
    String sanitizedTargetTriple = targetTriple.trim();
    // The lookup uses the trimmed value, so a triple sent with surrounding spaces resolves the
    // same as one without them.
    Set<String> defines = CompilerDefines.getDefinesByTargetTripleString(sanitizedTargetTriple);
    // Only the emptiness of the set reaches the header builder, where it chooses between the 'No
    // macros found' and 'Macros included' wording.
    String header = buildResponseHeader(analysisProfileName, sanitizedTargetTriple, defines.isEmpty());
    String macrosText = CompilerDefines.formatDefines(defines);
    // With no profile name the header is empty, so the body is just the formatted macros.
    String responseText = header + macrosText;

    return Response.ok(responseText)
      .type(MediaType.TEXT_PLAIN)
      .build();
  }

  private static String buildResponseHeader(@Nullable String analysisProfileName, String targetTriple, boolean noMacrosFound) {
    if (StringUtils.isEmpty(analysisProfileName)) {
      return "";
    }

    // Both non-empty headers end with two line separators, which leaves a blank line between the
    // header and the macro list.
    if (noMacrosFound) {
      return "No macros found for analysis profile " + analysisProfileName + " and target triple " + targetTriple + StringUtils.LINE_SEPARATOR
        + StringUtils.LINE_SEPARATOR;
    }

    return "Macros included for analysis profile " + analysisProfileName + " and target triple " + targetTriple + StringUtils.LINE_SEPARATOR
      + StringUtils.LINE_SEPARATOR;
  }
}
