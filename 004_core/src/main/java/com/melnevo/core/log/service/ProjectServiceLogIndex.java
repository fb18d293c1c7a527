/*
 * Declares the compressed index named "project-service-log", which pairs ShortServiceLog summaries
 * with DetailedServiceLog entries. It differs from the global service log index only in its name
 * and its IProjectIndex marker.
 */
package com.melnevo.core.log.service;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index which holds the project-specific service logs. */
@Index(name = ProjectServiceLogIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog,
		DetailedServiceLog> implements IProjectIndex {

	/** {@value #INDEX_NAME} */
	public static final String INDEX_NAME = "project-service-log";

	/** Constructor */
	public ProjectServiceLogIndex(IStore store) {
		// There is no extra setup, and LogIndexBase keeps the store.
		super(store);
	}
}
