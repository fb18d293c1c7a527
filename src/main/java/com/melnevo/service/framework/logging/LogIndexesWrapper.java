package com.melnevo.service.framework.logging;

import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.ShortLogEntryBase;
import com.melnevo.core.log.worker.WorkerLogDigestIndexBase;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The log indexes a log service reads from, each paired with the project it belongs to, and, for worker logs, the
 * digest indexes of these projects.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	private final PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> projectsAndIndexes;

	private final Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes;

	/** Wraps the given log indexes, which have no digest indexes. */
	public LogIndexesWrapper(
			PairList<PublicProjectId, ? extends LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> projectsAndIndexes) {
		this(projectsAndIndexes, Map.of());
	}

	/** Wraps the given log indexes and the digest indexes of their projects. */
	public LogIndexesWrapper(
			PairList<PublicProjectId, ? extends LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> projectsAndIndexes,
			Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes) {
		this.projectsAndIndexes = new PairList<>(projectsAndIndexes);
		this.digestIndexes = digestIndexes;
	}

	/** Returns the (modifiable) list of the wrapped projects and their log indexes. */
	public PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return projectsAndIndexes;
	}

	/** Returns the digest index of the given project, or {@code null} if there is none. */
	public @Nullable WorkerLogDigestIndexBase getDigestIndex(PublicProjectId projectId) {
		return digestIndexes.get(projectId);
	}
}
