/*
 * Maps uniform paths found in imported reports onto paths the project knows. Each path first gets
 * its casing corrected against the known paths; ordinary source paths are then resolved through
 * the matching-paths lookup, while test execution artifacts, external process paths and raw report
 * paths are kept unchanged. Each result pairs the casing-corrected path with the path it resolves
 * to, falling back to itself when the lookup finds no match.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalProcessConstants;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

class PathCorrector {

	private final IMatchingPathsLookup matchingPathsLookup;

	private final Set<String> knownUniformPaths;

	private final CaseInsensitiveStringSet caseInsensitiveUniformPaths = new CaseInsensitiveStringSet();

	public PathCorrector(IMatchingPathsLookup matchingPathsLookup, List<String> knownUniformPaths) {
		this.matchingPathsLookup = matchingPathsLookup;
		// The exact set decides whether a path is already correct, while the case-insensitive set
		// supplies the known spelling for a path that differs only in case.
		this.knownUniformPaths = new HashSet<>(knownUniformPaths);
		caseInsensitiveUniformPaths.addAll(knownUniformPaths);
	}

	/** Correct all paths for which we consider those files to possibly be hierarchical. */
	public Set<ImportInfoPath> correctPaths(Collection<String> uniformPaths) {
		Set<ImportInfoPath> correctedPaths = new HashSet<>();

		for (String path : CollectionUtils.map(uniformPaths, this::correctCasing)) {
			if (!TestArtifactUtils.isTestExecutionArtifact(path)
					&& !path.startsWith(ExternalProcessConstants.PROCESS_PATH_NAME)
					&& !ExternalAnalysisImportInfoReport.isRawReportPath(path)) {
				Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(path);
				// When the lookup finds no match, the casing-corrected path is used as its own
				// target.
				correctedPaths.add(new ImportInfoPath(path, lookedUpPath.orElse(path)));
			} else {
				correctedPaths.add(new ImportInfoPath(path, path));
			}
		}

		return correctedPaths;
	}

	private String correctCasing(String uniformPath) {
		if (!TestArtifactUtils.isTestExecutionArtifact(uniformPath)) {
			// An exact match is kept as is; for example, with "src/Foo.java" known, "SRC/foo.java"
			// becomes "src/Foo.java", while unknown paths pass through unchanged.
			if (!knownUniformPaths.contains(uniformPath) && caseInsensitiveUniformPaths.contains(uniformPath)) {
				return caseInsensitiveUniformPaths.get(uniformPath);
			}
		}
		return uniformPath;
	}
}
