/*
 * Lets an administrator fetch SAML identity provider metadata from a URL through the server and
 * returns the body as text for use in SAML configuration. Each call builds its own OkHttpClient,
 * performs a blocking GET and closes the response through try-with-resources. A non-success status
 * is logged with at most 1024 characters of the body and reported to the caller as HTTP 500 with
 * the upstream status message.
 */
package com.melnevo.service.authenticate.saml;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.authenticate.SsoAuthenticationServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility service that fetches IdP metadata. */
@Path("api/auth/saml/idp-metadata")
public class SamlIdentityProviderMetadataService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Returns the SAML metadata from the given URL.", description = "This is meant to simplify SAML configuration in Melnevo.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getSamlIdentityProviderMetadata(@QueryParam("idp-url") String idpUrl) throws IOException {
		// A malformed idp-url makes the builder throw IllegalArgumentException before any request
		// is sent.
		Request request = new Request.Builder().url(idpUrl).build();
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			// The body is read before the status check so that the error log below can include its
			// beginning; a null body fails with NullPointerException.
			String responseBody = Objects.requireNonNull(response.body(), "response body should never be null").string();
			if (!response.isSuccessful()) {
				LOGGER.error("HTTP Error code " + response.code() + " when retrieving metadata from '" + idpUrl
						+ "'. Response starts with:\n" + StringUtils.truncateWithEllipsis(responseBody, 1024));
				throw new InternalServerErrorException(response.message());
			}
			return responseBody;
		}
	}

}
