package com.melnevo.core.metrics.directory;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Directory structure for uniform path based CCSM metric values, stored under a fixed index name.
 */
@Index(name = HiddenMetricDirectoryIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS},
		valueClasses = byte[].class)
public class HiddenMetricDirectoryIndex extends MetricDirectoryIndexBase implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "hidden-metrics-dir";

	/** Constructor. */
	public HiddenMetricDirectoryIndex(IStore store) {
		super(store);
	}

	// Resolves the name clash between the base class and the interface by using the interface
	// default, giving the fixed index name.
	@Override
	public String getName() {
		return IProjectIndex.super.getName();
	}
}
