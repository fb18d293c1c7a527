/*
 * Serves the public version endpoint without login. It returns the current and minimum supported
 * API versions as version objects, together with the administrator contact URL from the server
 * options. When the version-display toggle is on and the caller may not view system status, the
 * patch part of both versions is set to zero.
 */
package com.melnevo.service.version;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.AdminContactUrlOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Returns versioning information to clients.
 */
@Path("api/version")
public class MelnevoVersionApiInfoService extends ApiBase {

	/**
	 * Returns the service API version information.
	 */
	@GET
	@Operation(summary = "Get API version", description = "Returns information about the service API.",
			tags = {"API"})
	@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@RequiresNoLogin
	public com.melnevo.commons.ServiceApiInfo getApiVersion() throws StorageException {
		// Unlike the legacy endpoint, a missing or empty contact URL is sent as null rather than
		// as placeholder text.
		String adminContactUrl = null;
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance()
				.getServerOption("admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);

		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContactUrl = option.url;
		}

		Version current = EMelnevoVersion.CURRENT_VERSION.toVersionObject();
		Version minSupported = EMelnevoVersion.MIN_SUPPORTED_API_VERSION.toVersionObject();
		// Masking needs both conditions. For example, with the toggle on, a caller without the
		// system-status permission sees 5.8.3 as 5.8.0, while a caller with it still sees 5.8.3.
		if (EFeatureToggle.DISABLE_VERSION_DISPLAY.isEnabled() && !getPermissions().mayViewSystemStatus()) {
			current = new Version(current.getMajor(), current.getMinor(), 0);
			minSupported = new Version(minSupported.getMajor(), minSupported.getMinor(), 0);
		}

		return new com.melnevo.commons.ServiceApiInfo(current, minSupported, adminContactUrl);
	}

}
