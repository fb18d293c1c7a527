/*
 * Turns projects into per-entry records that the column handlers compute against. resolveAll reads
 * every project from the project index, drops those being deleted, and passes the rest to
 * resolveFromProjects. That method resolves the config's start and end dates to epoch milliseconds
 * once, then builds one record for each entry that PortfolioEntryOption collects per project. Each
 * record pairs a baseline and an end commit on the same branch and carries the project's
 * default-scope analysis profile name. It also holds a storage info object created for that entry
 * alone.
 */
package com.melnevo.service.portfolio.calc;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.portfolio.PortfolioOverviewConfig;
import com.melnevo.service.portfolio.PortfolioEntryOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Collects the portfolio entries of projects and resolves them into ready-to-use {@link ResolvedPortfolioEntry}
 * records for the orchestrator.
 */
public class PortfolioEntryResolver {

	private final IndexLayer indexLayer;

	public PortfolioEntryResolver(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	public List<ResolvedPortfolioEntry> resolveAll(PortfolioOverviewConfig config) throws StorageException {
		List<ProjectInfo> projects = new ArrayList<>();
		for (ProjectInfo projectInfo : indexLayer.openProjectIndex().getAllProjectInfos()) {
			// Projects in the middle of deletion are skipped, so none of their entries reach the
			// result.
			if (!projectInfo.isDeleting()) {
				projects.add(projectInfo);
			}
		}
		return resolveFromProjects(config, projects);
	}

	/**
	 * Resolves entries from a <em>given</em> project list, so callers can restrict the result by passing a
	 * pre-filtered list.
	 */
	public List<ResolvedPortfolioEntry> resolveFromProjects(
			PortfolioOverviewConfig config, List<ProjectInfo> projects
	) throws StorageException {
		// Resolved once before the loop, so every entry of every project shares the same two
		// timestamps.
		long baselineTimestamp = config.startDate.resolveToEpochMs();
		long endTimestamp = config.endDate.resolveToEpochMs();

		List<ResolvedPortfolioEntry> resolved = new ArrayList<>();
		for (ProjectInfo projectInfo : projects) {
			// The map key becomes the entry's display name in the record, and each map value
			// yields exactly one resolved entry.
			Map<String, PortfolioEntryOption> entries = PortfolioEntryOption.collectEntries(projectInfo, indexLayer);
			for (Map.Entry<String, PortfolioEntryOption> mapEntry : entries.entrySet()) {
				resolved.add(buildResolvedEntry(projectInfo, mapEntry.getKey(), mapEntry.getValue(), baselineTimestamp, endTimestamp));
			}
		}
		return resolved;
	}

	private ResolvedPortfolioEntry buildResolvedEntry(
			ProjectInfo projectInfo, String entryName, PortfolioEntryOption entry,
			long baselineTimestamp, long endTimestamp
	) throws StorageException {
		PublicProjectId projectId = projectInfo.getPrimaryPublicId();
		String branch = resolveBranch(entry, projectInfo);

		UniformPath path = entry.getUniformPath();

		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// Stays null when the project has no configuration, which the record allows for this
		// field.
		String analysisProfileName = projectConfiguration == null ? null :
				projectConfiguration.getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);

		// Both commits use the same branch and differ only in their timestamp, so a column
		// compares one branch across the configured period.
		CommitDescriptor baselineCommit = new CommitDescriptor(branch, baselineTimestamp);
		CommitDescriptor endCommit = new CommitDescriptor(branch, endTimestamp);

		// Created once per entry so column handlers can reuse it.
		IStorageInfo storageInfo = IStorageInfo.create(
				projectInfo, indexLayer.openProjectStorageSystem(projectInfo), indexLayer.openGlobalStorageSystem());

		return new ResolvedPortfolioEntry(
				entry.getEntryId(),
				projectId,
				entryName,
				analysisProfileName,
				entry.qualityGoal,
				baselineCommit,
				endCommit,
				path,
				entry.thresholdConfiguration,
				entry.coverageSources,
				projectInfo,
				storageInfo,
				indexLayer
		);
	}

	private static String resolveBranch(PortfolioEntryOption entry, ProjectInfo projectInfo) {
		// Branch precedence is the entry's own branch if non-empty, then the project's preselected
		// UI branch, then its default branch; an entry with an empty branch and a project with no
		// preselected branch ends on the default branch.
		if (!entry.branch.isEmpty()) {
			return entry.branch;
		}
		if (projectInfo.getPreselectedUIBranch() != null) {
			return projectInfo.getPreselectedUIBranch();
		}
		return projectInfo.getDefaultBranch();
	}
}
