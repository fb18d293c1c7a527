/*
 * Serves the older, hidden version endpoint without requiring login. It reports the current and
 * minimum supported service API versions as plain integers. It also reports the administrator
 * contact URL read from the server option "admin.contact.url".
 */
package com.melnevo.service.version;

import com.melnevo.commons.service.client.EServiceApiVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.AdminContactUrlOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns versioning information to clients.
 */
@Hidden
@LegacyApi
@Path("service-api-info")
public class LegacyServiceApiInfoService extends ApiBase {

	/**
	 * Returns the service API version information.
	 */
	@GET
	@Operation(summary = "Get API version", description = "Returns information about the service API.")
	@RequiresNoLogin
	public ServiceApiInfo getApiVersion() throws StorageException {
		// The placeholder text stays in place when the option is absent or its URL is empty, so
		// this method never puts a null contact string into the response.
		String adminContextUrl = "<no admin contact provided>";
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance().getServerOption("admin.contact.url",
				AdminContactUrlOption.class, serverOptionIndex);

		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContextUrl = option.url;
		}

		// Both versions are sent as integer version numbers, unlike the newer endpoint, which
		// sends full version objects.
		return new ServiceApiInfo(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(),
				EServiceApiVersion.MIN_SUPPORTED_VERSION.getVersionNumber(), adminContextUrl);
	}
}
