package com.melnevo.core.log.js;

import com.melnevo.core.log.LogIndexBase;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global log index for JavaScript errors. */
@Index(name = GlobalJavaScriptErrorLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalJavaScriptErrorLogIndex
		extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** Log level for JS log entries */
	public static final ELogLevel JS_LOG_LEVEL = ELogLevel.ERROR;

	/** The name of the index */
	public static final String INDEX_NAME = "javascript-error-index";

	/**
	 * The storage name in INDEX_NAME identifies the entries; renaming it addresses a different
	 * index. Every JavaScript entry counts as one error, matching JS_LOG_LEVEL.
	 */
	public GlobalJavaScriptErrorLogIndex(IStore store) {
		super(store);
	}
}
