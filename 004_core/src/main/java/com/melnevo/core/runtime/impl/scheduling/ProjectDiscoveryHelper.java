/*
 * Collects all indexed projects plus the maintenance project, keeps those shouldOwnProject
 * accepts, and hands that set to SchedulingData to synchronize. The work runs under a lock
 * obtained by name from the lock provider, so concurrent discovery runs that share the lock are
 * kept apart.
 */
package com.melnevo.core.runtime.impl.scheduling;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Responsible for discovering which projects belong to this server. */
public class ProjectDiscoveryHelper {

	public static final String PROJECT_DISCOVERY_LOCK_NAME = "ProjectDiscoveryHelperLock";

	private final ProjectIndex projectIndex;
	private final SchedulingData schedulingData;
	private final ILockProvider lockProvider;

	public ProjectDiscoveryHelper(ProjectIndex projectIndex, SchedulingData schedulingData,
			ILockProvider lockProvider) {
		this.projectIndex = projectIndex;
		this.schedulingData = schedulingData;
		this.lockProvider = lockProvider;
	}

	/** Lets the given server either take ownership of an existing or a new project. */
	public void runProjectDiscovery() throws StorageException, TriggerCompilationException {
		Lock lock = lockProvider.obtainLock(PROJECT_DISCOVERY_LOCK_NAME);
		// tryLock does not wait, so if the lock is already held this call skips discovery entirely
		// rather than queuing behind it.
		if (lock.tryLock()) {
			try {
				List<InternalProjectId> allProjects = projectIndex.getAllInternalProjectIds();
				// The maintenance project is added explicitly so it is synchronized together with
				// the indexed projects.
				allProjects.add(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
				Set<InternalProjectId> ownedProjects = CollectionUtils.filterToSet(allProjects,
						ProjectDiscoveryHelper::shouldOwnProject);

				schedulingData.synchronizeProjects(ownedProjects);
			} finally {
				// Released in finally so a StorageException or TriggerCompilationException from
				// the index or the synchronization does not leave the lock held.
				lock.unlock();
			}
		}
	}

	/** Determines if a server should take ownership of the given project. */
	private static boolean shouldOwnProject(InternalProjectId projectId) {
		// Every project passes, so the owned set is all indexed projects plus the maintenance
		// project.
		return true;
	}

}
