package com.melnevo.core.runtime.api.progress;

import com.melnevo.core.spi.IMelnevoService;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Listener that reports completed revisions with it's expected project state (live, history)
 */
public interface IProjectAnalysisProgressListener extends IMelnevoService {

	/**
	 * Report completed commit
	 */
	void reportCompletedRevision(EAnalysisState analysisState,
			CommitDescriptor commitDescriptor,
			@Nullable ProjectStorageSystem projectStorageSystem,
			@Nullable PublicProjectId ownerProject);
}
