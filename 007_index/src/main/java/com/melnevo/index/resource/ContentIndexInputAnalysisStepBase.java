/*
 * Gives subclass analysis steps the change delta and read-only access of the "content" token
 * element index, both injected into protected fields.
 */
package com.melnevo.index.resource;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

public abstract class ContentIndexInputAnalysisStepBase extends ChangeProcessorAnalysisStep {
	/**
	 * Holds the keys added, changed or deleted in the content index.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	protected TokenElementIndex contentIndex;

}
