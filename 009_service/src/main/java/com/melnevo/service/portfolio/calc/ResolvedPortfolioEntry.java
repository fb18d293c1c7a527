package com.melnevo.service.portfolio.calc;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.portfolio.EQualityGoal;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A portfolio entry with its baseline and end commits resolved to absolute timestamps, ready for per-column
 * computation.
 */
public record ResolvedPortfolioEntry(
		UUID entryId,
		PublicProjectId projectId,
		String entryName,
		@Nullable String analysisProfileName,
		EQualityGoal qualityGoal,
		CommitDescriptor baselineCommit,
		CommitDescriptor endCommit,
		UniformPath uniformPath,
		@Nullable String thresholdConfigurationName,
		@Nullable List<String> coverageSources,
		ProjectInfo projectInfo,
		IStorageInfo storageInfo,
		IndexLayer indexLayer
) {
}
