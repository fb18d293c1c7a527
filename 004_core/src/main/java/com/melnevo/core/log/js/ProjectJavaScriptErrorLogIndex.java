/*
 * Declares the project-scoped, compressed index that pairs short and detailed JavaScript error log
 * entries, with all storage behaviour inherited from LogIndexBase.
 */
package com.melnevo.core.log.js;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Log index for JavaScript errors in the project context */
@Index(name = ProjectJavaScriptErrorLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectJavaScriptErrorLogIndex
		extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IProjectIndex {

	/** The name of the index */
	public static final String INDEX_NAME = "project-javascript-error-log";

	/**
	 * The store goes straight to LogIndexBase. This class keeps no state of its own.
	 */
	public ProjectJavaScriptErrorLogIndex(IStore store) {
		super(store);
	}
}
