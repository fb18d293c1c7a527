/*
 * Serves an admin-only GET endpoint that reports, for each element in the project's content token
 * index at the requested commit, its language and whether a user set that language. The optional
 * 't' parameter picks the history point through determineHistoryOption, and the result is returned
 * as a JSON map keyed by uniform path.
 */
package com.melnevo.service.resource.debug;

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

/** Returns for all files of the project under which language they currently are classified. */
@Path("api/projects/{project}/resource/debug/languages/file-to-language-mapping")
public class DebugFileToClassifiedLanguageMappingService extends ApiBase {

	@GET
	@Operation(summary = "Get file to language mapping",
			description = "Returns for all files of the project as which language they are currently classified.",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, LanguageInfo> getLanguagesOfFiles(@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				determineHistoryOption(commit));

		Map<String, LanguageInfo> result = new HashMap<>();
		// Only the second list of the pair returned by getAllTokenElements is read. Each element
		// becomes one map entry, and a repeated uniform path would keep the last element seen.
		// Because the map is a HashMap, the JSON keys come out in no sorted order.
		for (BasicTokenElementInfo tokenElementInfo : tokenElementIndex.getAllTokenElements().getSecondList()) {
			result.put(tokenElementInfo.getUniformPath(),
					new LanguageInfo(tokenElementInfo.getLanguage(), tokenElementInfo.getIsFileLanguageSetByUser()));
		}
		return result;
	}

}
