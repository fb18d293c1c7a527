/*
 * Picks up to five of the current user's recently viewed projects that also appear in the given
 * visible list, keeping the order returned by the recently-viewed index. Public ids from that
 * index are resolved to internal ids through the project index, and those internal ids are matched
 * against the visible projects.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.index.user.UserRecentlyViewedProjectsIndex;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for the perspective context of authenticated users. */
public class PerspectiveContextUtils {

	private static final int MAX_RECENT_PROJECTS = 5;

	/**
	 * Returns the {@link ProjectInfo}s of the {@link #MAX_RECENT_PROJECTS} most recently viewed projects of the current
	 * user that are among the given visible projects.
	 */
	public static List<ProjectInfo> getRecentProjectsForUser(IMelnevoServiceInfo serviceInfo,
			List<ProjectInfo> visibleProjects) throws StorageException {
		ProjectIndex projectIndex = serviceInfo.getIndexLayer().openProjectIndex();
		List<PublicProjectId> recentProjects = serviceInfo.getIndexLayer()
				.openGlobalIndex(UserRecentlyViewedProjectsIndex.class)
				.getRecentProjectIds(serviceInfo.getUser().getUsername());
		List<InternalProjectId> recentProjectIds = new ArrayList<>();
		for (PublicProjectId publicProjectId : recentProjects) {
			// Public ids that no longer resolve are skipped silently.
			Optional<InternalProjectId> internalProjectId = projectIndex.tryResolveToInternalId(publicProjectId);
			internalProjectId.ifPresent(recentProjectIds::add);
		}
		// Collectors.toMap throws IllegalStateException if two visible entries share an internal
		// id.
		Map<InternalProjectId, ProjectInfo> projectIdToProjectInfoMap = visibleProjects.stream()
				.collect(Collectors.toMap(ProjectInfo::getInternalId, Function.identity()));
		// Filtering before limit keeps invisible projects from using one of the five slots.
		// distinct collapses several public ids of one project into a single entry.
		return recentProjectIds.stream()
				.filter(projectIdToProjectInfoMap::containsKey)
				.distinct()
				.map(projectIdToProjectInfoMap::get)
				.limit(MAX_RECENT_PROJECTS)
				.collect(Collectors.toList());
	}

}
