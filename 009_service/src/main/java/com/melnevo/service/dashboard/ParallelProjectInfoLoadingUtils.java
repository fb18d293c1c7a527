/*
 * Loads per-project dashboard facts in parallel for a list of visible projects: the analysis
 * state, an aggregated connector status and the postponed rollback count. Each public method
 * passes an extractor lambda to getPerProjectInformation. That method runs getValuePerProject for
 * every project on the parallel task executor and merges the small per-project maps into one
 * HashMap keyed by public project id. A project whose extractor throws StorageException is logged
 * and adds no entries, so the result can lack ids. Connector status is aggregated by a recency
 * rule when the project uses an ABAP Git connector, and by severity otherwise.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatus.EConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.service.project.PostponedRollbackCounts;
import com.melnevo.service.project.ProjectsConnectorState;
import com.melnevo.service.project.ProjectsState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility functions to concurrently load specific information for projects currently visible to a user. */
public class ParallelProjectInfoLoadingUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Age limit of 30 hours for a status's last attempt; older attempts are ignored by
	 * getAggregatedStatusForAbapProject.
	 */
	private static final int MOST_RECENT_UPDATE_INTERVAL_HOURS = 30;

	/** Collect information about projects states for all given projects. */
	public static ProjectsState getProjectsState(List<ProjectInfo> visibleProjects,
			IParallelTaskExecutor parallelTaskExecutor, IndexLayer indexLayer)
			throws ExecutionException, InterruptedException {
		// Each project's non-historized progress index is opened inside its own task, and the same
		// state is stored under every public id of that project.
		Map<PublicProjectId, EAnalysisState> projectStates = getPerProjectInformation(visibleProjects,
				project -> indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project)
						.getAnalysisState(), parallelTaskExecutor);
		return new ProjectsState(projectStates);
	}

	/** Collect information about projects connector states for all given projects. */
	public static ProjectsConnectorState getProjectsConnectorState(List<ProjectInfo> visibleProjects,
			IParallelTaskExecutor parallelTaskExecutor, IndexLayer indexLayer)
			throws ExecutionException, InterruptedException {
		// The status index is opened per project and handed to getAggregatedStatus, which also
		// needs the index layer to inspect the project's connector configuration.
		Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses = getPerProjectInformation(
				visibleProjects,
				project -> getAggregatedStatus(indexLayer,
						indexLayer.openNonHistorizedProjectIndex(ProjectConnectorStatusIndex.class, project),
						project),
				parallelTaskExecutor);
		return new ProjectsConnectorState(connectorStatuses);
	}

	/** Collect information about the postponed rollback count for all given projects. */
	public static PostponedRollbackCounts getPostponedRollbackCounts(List<ProjectInfo> visibleProjects,
			IParallelTaskExecutor parallelTaskExecutor, IndexLayer indexLayer)
			throws ExecutionException, InterruptedException {
		// The value per project is the entry count of its postponed rollback index.
		Map<PublicProjectId, Integer> counts = getPerProjectInformation(visibleProjects,
				project -> indexLayer.openNonHistorizedProjectIndex(PostponedRollbackIndex.class, project)
						.getEntryCount(), parallelTaskExecutor);
		return new PostponedRollbackCounts(counts);
	}

	/**
	 * Retrieve information per project and reduce them in a map mapping each public id to the given information from
	 * that project.
	 */
	private static <T> Map<PublicProjectId, T> getPerProjectInformation(List<ProjectInfo> visibleProjects,
			FunctionWithException<ProjectInfo, T, StorageException> informationExtractor,
			IParallelTaskExecutor parallelTaskExecutor) throws ExecutionException, InterruptedException {
		// The accumulator putAll folds each task's map into the container, and the combiner merges
		// partial containers. If two projects report the same public id, the value that remains
		// depends on merge order.
		return parallelTaskExecutor.computeInParallel(visibleProjects,
				project -> getValuePerProject(informationExtractor, project), Collector
						.of(HashMap::new, Map::putAll, (m1, m2) -> {
							m1.putAll(m2);
							return m1;
						}));
	}

	private static <T> Map<PublicProjectId, T> getValuePerProject(
			FunctionWithException<ProjectInfo, T, StorageException> informationExtractor, ProjectInfo projectInfo) {
		// A fresh map per project lets every public id of the project map to the one extracted
		// value.
		Map<PublicProjectId, T> projectStates = new HashMap<>();
		try {
			T information = informationExtractor.apply(projectInfo);
			for (PublicProjectId publicId : projectInfo.getPublicIds()) {
				projectStates.put(publicId, information);
			}
		} catch (StorageException e) {
			// The exception is logged rather than rethrown, so one unreadable project drops its
			// ids instead of failing the whole parallel computation.
			LOGGER.error("Failed to extract project information: " + e.getMessage(), e);
		}
		return projectStates;
	}

	private static EConnectorStatus getAggregatedStatus(IndexLayer indexLayer,
			ProjectConnectorStatusIndex connectorStatusIndex, ProjectInfo projectInfo) throws StorageException {
		List<ProjectConnectorStatus> statuses = connectorStatusIndex.getAllStatuses();
		// Returning here for an empty index avoids loading the project configuration at all.
		if (statuses.isEmpty()) {
			return EConnectorStatus.UNKNOWN;
		}

		if (projectUsesAbapConnector(indexLayer, projectInfo.getPrimaryPublicId())) {
			return getAggregatedStatusForAbapProject(statuses);
		} else {
			// Severity rule: the first ERROR returns at once, otherwise any WARNING wins,
			// otherwise HEALTHY, and UNKNOWN entries are ignored. For example, [HEALTHY, WARNING]
			// gives WARNING, and [WARNING, ERROR] gives ERROR.
			EConnectorStatus resultStatus = EConnectorStatus.HEALTHY;
			for (ProjectConnectorStatus status : statuses) {
				if (status.getStatus() == EConnectorStatus.ERROR) {
					return EConnectorStatus.ERROR;
				} else if (status.getStatus() == EConnectorStatus.WARNING) {
					resultStatus = EConnectorStatus.WARNING;
				}
			}
			return resultStatus;
		}
	}

	private static boolean projectUsesAbapConnector(IndexLayer indexLayer, PublicProjectId publicProjectId)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(publicProjectId, indexLayer);
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// System names are the part after the last '/' of each key from
		// AbapSystemDescription.getAllInstances. A key ending in "/SAP_PRD_001" yields
		// "SAP_PRD_001".
		List<String> sapSystemNames = CollectionUtils.map(AbapSystemDescription.getAllInstances(serverOptionIndex)
						.keySet(),
				sapConnectionDescriptor -> StringUtils.getLastPart(sapConnectionDescriptor, '/'));
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// A connector counts if its type equals the ABAP Git readable name or its path suffix
			// matches a known system. The first match ends the search.
			if (ERepositoryConnector.ABAP_GIT.getReadableName().equals(connectorConfiguration.getType()) ||
					projectUsesLegacyAbapGitConnector(connectorConfiguration, sapSystemNames)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the given connector is an ABAP Git connector using the legacy connector string of
	 * the SLoC connector (e.g. {@code SAP_PRD_001/git}).
	 */
	private static boolean projectUsesLegacyAbapGitConnector(ConnectorConfiguration connectorConfiguration,
			List<String> sapSystemNames) {
		// The "Path suffix" option must equal "<system>/git" exactly; for system SAP_PRD_001 that
		// is "SAP_PRD_001/git". A null option never matches because equals is called on the built
		// string.
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		for (String sapSystemName : sapSystemNames) {
			String pathSuffixFromSapSystem = sapSystemName + "/git";
			if (pathSuffixFromSapSystem.equals(pathSuffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ABAP and ABAP Git project indexes don't definitively know when all systems failed for a long period of time.
	 * Assuming all systems are working can be misleading for developers. This approach tries to use the most recent
	 * status of each project system instead and in case all of them failed in their most recent try, it reports that all
	 * of them failed.
	 */
	private static EConnectorStatus getAggregatedStatusForAbapProject(List<ProjectConnectorStatus> statuses) {
		// Cutoff is now minus 30·60·60·1000 = 108,000,000 ms. The trailing 1000L makes the last
		// multiplication long.
		long timeWindowToCheckForRecentSAPUpdate =
				System.currentTimeMillis() - MOST_RECENT_UPDATE_INTERVAL_HOURS * 60 * 60 * 1000L;
		Set<EConnectorStatus> distinctStatuses = new HashSet<>();
		for (ProjectConnectorStatus status : statuses) {
			Long lastAttempt = status.getLastAttempt();
			// Statuses with no recorded attempt, or an attempt at or before the cutoff, are left
			// out entirely.
			if (lastAttempt != null && lastAttempt > timeWindowToCheckForRecentSAPUpdate) {
				distinctStatuses.add(status.getStatus());
			}
		}

		// Priority among recent statuses: none gives UNKNOWN; any ERROR gives ERROR; any UNKNOWN
		// gives UNKNOWN; anything else gives HEALTHY. So {WARNING, UNKNOWN} gives UNKNOWN, and
		// {WARNING} alone gives HEALTHY.
		if (distinctStatuses.isEmpty()) {
			return EConnectorStatus.UNKNOWN;
		} else if (distinctStatuses.contains(EConnectorStatus.ERROR)) {
			return EConnectorStatus.ERROR;
		} else if (distinctStatuses.contains(EConnectorStatus.UNKNOWN)) {
			return EConnectorStatus.UNKNOWN;
		} else {
			return EConnectorStatus.HEALTHY;
		}
	}
}
