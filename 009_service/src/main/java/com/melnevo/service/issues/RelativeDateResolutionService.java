/*
 * Exposes one GET endpoint that turns a relative date from the query parameter into an absolute
 * date string through ConnectorUtils.replaceRelativeDate, rejecting input the replacement leaves
 * unchanged.
 */
package com.melnevo.service.issues;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

@Path("api/relative-date-resolution")
public class RelativeDateResolutionService extends ApiBase {
    @GET
    @RequiresNoPermission
    @Operation(summary = "Get Absolute Date", description = "Transforms a relative date string into a fixed date string", tags = "Connectors", responses = {
            @ApiResponse(responseCode = "400", description = "Invalid relative date provided.")
    })
    public String getAbsoluteDate(@QueryParam("relativeDate") String relativeDate) throws IllegalArgumentException {
        String parsedAbsoluteDate = ConnectorUtils.replaceRelativeDate(relativeDate);
        // An unchanged result is taken to mean no relative date was recognized, so such input is
        // rejected instead of being returned as if it were resolved.
        if (parsedAbsoluteDate.equals(relativeDate)) {
            throw new IllegalArgumentException("Provided relative timestamp is invalid.");
        }
        return parsedAbsoluteDate;
    }
}
