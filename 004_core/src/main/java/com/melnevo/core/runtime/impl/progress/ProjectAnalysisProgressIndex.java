package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * An index storing the progress of the project, e.g. the amount of open and done work for each
 * commit that still has open or done work left.
 */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED }, valueClasses = {
		RevisionAnalysisProgress.class, BranchAnalysisStateBase.class, CommitDescriptor.class,
		ScheduledJob.class, JobDescriptor.class })
public final class ProjectAnalysisProgressIndex extends AnalysisProgressIndexBase
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "analysis-progress";

	/** Constructor. */
	public ProjectAnalysisProgressIndex(IStore store) {
		super(store);
	}

	// Removes all persisted progress from the backing store, including counters and branch states.
	public void clear() throws StorageException {
		StorageUtils.clearStore(store);
	}
}
