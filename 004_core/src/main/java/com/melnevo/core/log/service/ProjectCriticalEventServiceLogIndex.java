/*
 * Declares the compressed index named "project-critical-event-log", the IProjectIndex twin of the
 * global critical-event index. It stores the same ShortCriticalEventServiceLog and
 * DetailedServiceLog pair and differs only in its name and marker interface.
 */
package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index which holds the project-specific service logs with critical events. */
@Index(name = ProjectCriticalEventServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectCriticalEventServiceLogIndex extends
		LogIndexBase<ShortCriticalEventServiceLog, DetailedServiceLog>
		implements IProjectIndex {

	/** {@value #INDEX_NAME} */
	public static final String INDEX_NAME = "project-critical-event-log";

	/** Constructor */
	public ProjectCriticalEventServiceLogIndex(IStore store) {
		// The store is passed unchanged to LogIndexBase, which supplies every index operation.
		super(store);
	}
}
