/*
 * Declares the global index holding file system archive content, stored compressed without
 * rollback and with String values.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The index name, options and String value class are all fixed in the annotation, which this name
 * refers to.
 */
@Index(name = FileSystemGlobalArchiveContentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK }, valueClasses = { String.class })
public class FileSystemGlobalArchiveContentIndex extends GlobalArchiveContentIndexBase {

	/** Name of the index. */
	public static final String INDEX_NAME = "file-system-global-archive-content";

	/** Constructor. */
	public FileSystemGlobalArchiveContentIndex(IStore store) {
		super(store);
	}

}
