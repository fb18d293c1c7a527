/*
 * Declares the compressed, project-scoped index named project-ai-log that stores AI log entries as
 * ShortAiLog summaries paired with DetailedAiLog details, with its storage behaviour coming from
 * LogIndexBase.
 */
package com.melnevo.core.log.ai;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing logs related to AI.
 */
@Index(name = ProjectAiLogIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class ProjectAiLogIndex extends LogIndexBase<ShortAiLog, DetailedAiLog> implements IProjectIndex {

	// The @Index annotation reads this constant, so changing the value changes the name the index
	// is registered under.
	public static final String INDEX_NAME = "project-ai-log";

	public ProjectAiLogIndex(IStore store) {
		super(store);
	}
}
