/*
 * Holds one commit's done and open work counts as an immutable, serializable index value.
 */
package com.melnevo.core.runtime.impl.progress;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Analysis progress for a single commit.
 */
@IndexValueClass
public record RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;


	/**
	 * A null commit fails this assertion before the record exists, while both work counts are
	 * accepted unchecked.
	 */
	public RevisionAnalysisProgress {
		CCSMAssert.isNotNull(commit);
	}
}
