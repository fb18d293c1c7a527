package com.melnevo.service.framework.logging;

import java.util.UUID;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * Records critical events of a project, i.e. administrative actions that change or drop its analysis results (such as
 * deletion, import, re-analysis and rollback), so they can be traced later. Injected into services with
 * {@code @Context}.
 */
public interface ICriticalEventLogger {

	/** Records the given event message for the given project. */
	void logCriticalEventMessage(IProjectId projectId, String message);

	/** Records the given event message for the given project, naming the id of the rollback the event started. */
	void logCriticalEventMessage(IProjectId projectId, String message, UUID rollbackId);
}
