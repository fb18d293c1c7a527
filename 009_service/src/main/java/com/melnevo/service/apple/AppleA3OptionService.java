/*
 * Serves an HTTP GET that lists the identifiers of the A3 options configured on the server. It
 * requires permission to configure projects.
 */
package com.melnevo.service.apple;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the identifiers of the configured A3 options.
 */
@Path("api/a3-option-identifiers")
public class AppleA3OptionService extends ApiBase {

	@GET
	@Operation(summary = "Get all existing A3 Options.", description = "Returns all A3 option identifiers.", tags = {
			"System"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public List<String> getAllA3OptionIdentifiers() throws StorageException {
		// Server options are global rather than per project, so the global index is opened.
		ServerOptionIndex serverOptionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);

		// Takes the keys of the multi-valued server option "apple.idms.a3.auth" and keeps each
		// key's part after its last '/'. For example, "a/b/myId" becomes "myId".
		return ServerOptionRegistry.getServerMultiOptionAll("apple.idms.a3.auth", serverOptionIndex).keySet()
				.stream().map(key -> StringUtils.getLastPart(key, '/')).toList();
	}

}
