/*
 * Exposes a GET endpoint, needing no permission, that reports whether a query string compiles as a
 * Java regular expression, using the HTTP status to signal the outcome.
 */
package com.melnevo.service.architecture;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

@Path("api/validate-regex")
public class RegExValidationService {

	@GET
	@RequiresNoPermission
	@Operation(summary = "Validate RegEx", description = "Validates the given regex.", responses = {
			@ApiResponse(responseCode = "200", description = "Returned when the given regex is an invalid RegEx in Java. The response contains the error message."),
			@ApiResponse(responseCode = "204", description = "Returned when the given regex is a valid RegEx in Java.")}, tags = {
			"Architecture"})
	public String validateRegex(
			@Parameter(description = "The regex that should be checked") @QueryParam("regex") String regex) {
		try {
			Pattern.compile(regex);
			// Returning a null entity makes JAX-RS answer 204 No Content, which the API documents
			// as the valid case.
			return null;
		} catch (PatternSyntaxException e) {
			// An invalid pattern is answered with status 200, and the exception message, which
			// holds the description, error index and pattern, is the body.
			return e.getMessage();
		}
	}
}
