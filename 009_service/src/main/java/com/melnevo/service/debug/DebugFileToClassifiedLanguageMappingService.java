/*
 * Exposes an admin-only debug endpoint that reports, for every token element in the project's
 * content index, the language the file is classified as and whether that language was set by a
 * user. The single GET method opens the index at the requested point in history, walks all token
 * elements and builds a map from uniform path to language info, which is returned as JSON.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.LanguageInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Debugging service that returns the language each file of the project is currently classified as.
 */
@Path("api/projects/{project}/debug/file-to-language-mapping")
public class DebugFileToClassifiedLanguageMappingService extends ApiBase {

	@GET
	@Operation(summary = "Get file to language mapping", description = "Returns for all files of the project as which language they are currently classified.", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, LanguageInfo> getLanguagesOfFiles(
			@Parameter(description = "This parameter can be used to pass a timestamp giving "
					+ "the time (in milliseconds since 1970) for which the data should be provided. This can "
					+ "optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		// The optional t parameter selects the commit, optionally prefixed by a branch, so the
		// mapping reflects classification at that point in history and not necessarily the latest
		// state.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOption(commit));

		// A HashMap keeps no defined order, so the order of keys in the JSON output may differ
		// from call to call.
		Map<String, LanguageInfo> result = new HashMap<>();
		// Only the second element of each pair returned by getAllTokenElements is used; the first
		// elements are discarded by extractSecondList.
		for (BasicTokenElementInfo tokenElementInfo : tokenElementIndex
				.getAllTokenElements().extractSecondList()) {
			// Entries are keyed by uniform path, so if two token elements report the same path,
			// the one iterated later overwrites the earlier entry.
			result.put(tokenElementInfo.getUniformPath(),
					new LanguageInfo(tokenElementInfo.getLanguage(), tokenElementInfo.getIsFileLanguageSetByUser()));
		}
		return result;
	}
}
