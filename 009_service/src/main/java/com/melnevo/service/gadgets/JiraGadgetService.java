/*
 * Serves two unauthenticated GET resources for a Jira dashboard gadget, both loaded from resources
 * next to this class on every request. The XML descriptor is read as text, every BASE_URL
 * placeholder is filled with the request's base URI, and the result is returned as bytes. The PNG
 * thumbnail is returned unchanged.
 */
package com.melnevo.service.gadgets;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service providing the dashboard gadget for Jira dashboards.
 */
@Path("api/gadgets/jira")
public class JiraGadgetService extends ApiBase {

	/**
	 * Returns the XML descriptor of the Jira dashboard gadget, with the request's base URL filled in.
	 */
	@GET
	@Path("dashboard.xml")
	@RequiresNoLogin
	@Operation(summary = "Get the dashboard gadget", description = "Returns the XML descriptor for the dashboard gadget.", tags = "Dashboards", responses = {
			@ApiResponse(responseCode = "400", description = "Must configure base URL before calling this service.")
	})
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Produces({ "application/xml", "text/xml" })
	public byte[] getDashboardGadget() throws StorageException {
		String contents = Resource.of(JiraGadgetService.class, "jira-dashboard-gadget.xml").getContent();
		// The base URI comes from the current request, so the descriptor points at whatever host
		// and path the client used to reach the service.
		String baseUrl = serviceInfo.getRequestBaseUri().toString();
		// The trailing slash is stripped before substitution, so a base URI ending in '/app/' is
		// inserted as '/app'. replaceAll reads BASE_URL as a regular expression, which matches
		// only that literal text, and replaces every occurrence.
		contents = contents.replaceAll("BASE_URL", StringUtils.stripSuffix(baseUrl, "/"));
		return StringUtils.stringToBytes(contents);
	}

	/**
	 * Returns the thumbnail of the Jira dashboard gadget.
	 */
	@GET
	@Path("dashboard-thumbnail.png")
	@RequiresNoLogin
	@Operation(summary = "Get the thumbnail of the Jira dashboard gadget", description = "Returns the thumbnail of the Jira dashboard gadget", tags = "Dashboards")
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Produces("image/png")
	public byte[] getDashboardThumbnail() {
		// The bytes are returned as stored, with the declared image/png media type.
		return Resource.of(JiraGadgetService.class, "jira-dashboard-thumbnail.png").getAsByteArray();
	}

}
