/*
 * Serializable record holding what an independent analysis session needs: where to report back,
 * which project and commit, the selected checks, options and option values, the Java source level,
 * and the files with their hashes.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record SonarLintIndependentAnalysisContext(
		@Nullable String returnAddress,
		@Nullable IProjectId projectId,
		@Nullable UnresolvedCommitDescriptor commit,
		List<String> selectedChecks,
		List<String> selectedOptions,
		List<String> checkOptionValues,
		@Nullable String javaSourceLevel,
		List<SonarLintFileInfo> fileInfos
) implements Serializable {

	private static final long serialVersionUID = 1;
}
