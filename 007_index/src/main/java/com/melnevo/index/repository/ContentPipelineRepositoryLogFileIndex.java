/*
 * Declares a separately named, commit-isolated index of repository log file entries for the
 * content pipeline, taking all behavior from RepositoryLogFileIndex and adding only its name and
 * storage options.
 */
package com.melnevo.index.repository;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index containing {@link RepositoryLogFileEntry}s for the content pipeline.
 */
@Index(name = ContentPipelineRepositoryLogFileIndex.INDEX_NAME, valueClasses = {
		RepositoryLogFileEntry.class },
		options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.ABBREVIATE_STRINGS })
public class ContentPipelineRepositoryLogFileIndex extends RepositoryLogFileIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-log-file-content-pipeline";

	/** Constructor. */
	public ContentPipelineRepositoryLogFileIndex(IStore store) {
		// The store goes straight to the parent.
		super(store);
	}

}
