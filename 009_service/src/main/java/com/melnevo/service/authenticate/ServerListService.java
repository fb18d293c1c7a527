/*
 * Returns, for each authentication tool type flagged as external, the server list reported by that
 * tool's provider. Each list is keyed by the tool's enum name in lower case. Non-external tool
 * types do not appear in the map at all.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for retrieving information about configured servers. */
@Path("api/auth/servers")
public class ServerListService extends ApiBase {

	@GET
	@Operation(summary = "Get authentication servers", description = "List configured authentication servers.",
			tags = { "Administration", "Users", "Groups" })
	@RequiresComplexPermission(EComplexPermission.MAY_VIEW_AUTHENTICATION_SERVERS)
	/** Returns the server lists of all external authentication tools, keyed by the lower-case tool name. */
	public Map<String, List<String>> getAvailableServers() throws StorageException {
		// A HashMap, so the key order in the returned map is not defined.
		HashMap<String, List<String>> serverLists = new HashMap<>();

		for (EAuthenticationTool serverType : EAuthenticationTool.values()) {
			if (serverType.isExternal()) {
				// A provider is obtained per external tool from global storage and the message
				// broker. Its server list becomes the map value.
				IAuthenticationToolProvider toolProvider =
						AuthenticationToolUtils.getProvider(serverType, getGlobalStorageSystem(),
								serviceInfo.getMessageBroker());
				serverLists.put(serverType.name().toLowerCase(), toolProvider.getServerList());
			}
		}

		return serverLists;
	}

}
