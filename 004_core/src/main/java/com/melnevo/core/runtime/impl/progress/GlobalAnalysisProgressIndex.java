package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.lang.ProxyableFinal;

/**
 * This {@link Index} tracks analysis progress as a global index. This is a {@link ProxyableFinal} class and only the
 * types listed as value classes of the index may be used, as all other types are replaced with the corresponding
 * interfaces.
 */
@Index(name = "analysis-progress", options = {
		EStorageOption.COMPRESSED }, valueClasses = { RevisionAnalysisProgress.class, BranchAnalysisStateBase.class,
				CommitDescriptor.class, ScheduledJob.class, JobDescriptor.class })
@ProxyableFinal
public non-sealed class GlobalAnalysisProgressIndex extends AnalysisProgressIndexBase implements IGlobalIndex {

	/** Constructor. */
	public GlobalAnalysisProgressIndex(IStore store) {
		// The storage behaviour comes from the base class. This subclass only binds it as a global
		// index.
		super(store);
	}

}
