/*
 * Declares the per-project variant of the performance index, with the same name and the same three
 * value classes as the global one. IProjectIndex ties it to a project, and its options add
 * NO_ROLLBACK to COMPRESSED.
 */
package com.melnevo.core.runtime.impl.performance;

import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index that stores performance data of a project.
 */
@Index(name = "performance", options = {
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED
}, valueClasses = { EAnalysisState.class, PerformanceAggregateEntry.class, PerformanceDetailEntry.class }
)
public class ProjectPerformanceIndex extends PerformanceIndexBase implements IProjectIndex {

	/** Constructor. */
	public ProjectPerformanceIndex(IStore store) {
		// Only forwards the store to PerformanceIndexBase, which supplies every other member of
		// this class.
		super(store);
	}

}
