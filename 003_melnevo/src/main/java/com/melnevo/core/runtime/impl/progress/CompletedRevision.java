package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.runtime.api.progress.EAnalysisState;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** A finished commit, with the analysis state that was active when it finished. */
public record CompletedRevision(CommitDescriptor commit, EAnalysisState analysisState) {
}
