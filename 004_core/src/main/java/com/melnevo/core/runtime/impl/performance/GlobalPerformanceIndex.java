/*
 * Declares the global variant of the performance index: @Index registers it under the name
 * performance with compressed storage and the three listed value classes, and IGlobalIndex marks
 * it as global. It declares no other members, so its behavior comes from PerformanceIndexBase.
 */
package com.melnevo.core.runtime.impl.performance;

import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;
import com.melnevo.core.runtime.api.performance.PerformanceDetailEntry;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Global index that stores performance data.
 */
@Index(name = "performance", options = EStorageOption.COMPRESSED, valueClasses = { EAnalysisState.class,
		PerformanceAggregateEntry.class, PerformanceDetailEntry.class })
public class GlobalPerformanceIndex extends PerformanceIndexBase implements IGlobalIndex {

	/** Constructor. */
	public GlobalPerformanceIndex(IStore store) {
		// Hands the store straight to PerformanceIndexBase; no further setup happens here.
		super(store);
	}

}
