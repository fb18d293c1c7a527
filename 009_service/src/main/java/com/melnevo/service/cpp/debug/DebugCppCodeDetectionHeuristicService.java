package com.melnevo.service.cpp.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * <p>
 *     Provides information on the result of the C/C++ code detection heuristic that can be used for debugging.
 *     It evaluates the heuristic for all the files under given paths or all the files in the index
 *     and returns the files (file paths) for which the predicate holds.
 * </p>
 *
 *
 * @see ELanguage
 */
@Path("api/projects/{project}/cpp/debug/files-labeled-as-c-code")
public class DebugCppCodeDetectionHeuristicService extends ApiBase {

	/** Parameter name for showing the files labeled as C++ code. */
	public static final String SHOW_CPP_CODE_FILES_PARAMETER = "showCppCodeFiles";

	/** Parameter name for the paths. */
	public static final String PATHS_PARAMETER = "paths";

	@GET
	@Operation(summary = "Retrieve files labeled as C++ code", description = "Retrieves all files which are labeled (or not, depending on the service parameter) as C++ code by the heuristic.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Set<String> retrieveFilesLabeledAsCCode(@QueryParam(SHOW_CPP_CODE_FILES_PARAMETER)
												   @Parameter(description = "Indicates whether those files labeled as C++ code should be retrieved or the ones not") @DefaultValue("true")
												   boolean showCppCodeFiles, @QueryParam("t")
												   @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
												   UnresolvedCommitDescriptor unresolvedCommitDescriptor, @QueryParam(
			PATHS_PARAMETER) @Parameter(description = "All paths which should be taken into account during the evaluation of the heuristic") List<String> paths)
			throws StorageException {

		TokenElementIndex index =
				openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(unresolvedCommitDescriptor));
		// An empty path list means the whole index is evaluated, which can be large for big
		// projects.
		if (paths.isEmpty()) {
			return evaluateHeuristicForEntries(index.getAllTokenElements(), showCppCodeFiles);
		}
		return evaluateHeuristicForEntries(index.getEntriesByPathPrefix(paths), showCppCodeFiles);
	}

	/**
	 * Filtering the entries according to whether the file is labeled as C++.
	 * 
	 * @return By default, this returns a representation of all paths which are labeled as C++ code. If
	 *         {@code showCppCodeFiles} is set to {@code false}, only paths not labeled as C++ code are returned.
	 */
	private static Set<String> evaluateHeuristicForEntries(PairList<String, TokenElementInfo> entries,
			boolean showCppCodeFiles) {
		// Paths are collected in a HashSet, so the result has no defined order and duplicate paths
		// collapse.
		HashSet<String> filePaths = new HashSet<>();
		for (Pair<String, TokenElementInfo> entry : entries) {
			String path = entry.getFirst();
			// The heuristic only chooses between C and C++ from the path and file text. Any result
			// other than CPP counts as not C++.
			boolean isCpp = AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(Set.of(ELanguage.C, ELanguage.CPP),
					entry.getFirst(), entry.getSecond().getText()) == ELanguage.CPP;
			// This keeps C++ files when showCppCodeFiles is true, and non-C++ files otherwise. It
			// is equivalent to isCpp == showCppCodeFiles.
			if ((!isCpp && !showCppCodeFiles) || (isCpp && showCppCodeFiles)) {
				filePaths.add(path);
			}
		}
		return filePaths;
	}
}
