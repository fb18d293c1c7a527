/*
 * Keeps the by-path clone chunk index in step with the content index delta. It records the chunk
 * length, drops the chunks of deleted paths, then loads the added or changed token elements in
 * parallel batches, discards those the ignore patterns or language check reject, and inserts
 * chunks for the rest. Deletions always run before insertions, and the ignore patterns are
 * compiled once and shared by every batch.
 */
package com.melnevo.index.code_clones;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link AnalysisStep} to store the clone chunks of all added or changed, non-ignored files in the
 * {@link #cloneChunkIndex}, using the configured chunk length.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CloneChunkIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** The config key for the chunk length. */
	public static final String CHUNK_LENGTH_PARAMETER = "chunk-length";

	/** Patterns for files that should be ignored for detecting duplicates. */
	@StepParameter(value = "ignored-pattern", optional = true)
	private final List<String> ignoredUniformPathPatterns = new ArrayList<>();
	/** The shortest matching sequence in any clone. */
	@StepParameter(value = CHUNK_LENGTH_PARAMETER, optional = true)
	private int chunkLength = 5;
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneChunkByPathIndex cloneChunkIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// This is set on the index before any removal or insertion, so it happens even when the
		// delta is empty; chunkLength is 5 unless the optional parameter overrides it.
		cloneChunkIndex.setChunkLength(chunkLength);

		// Removal is skipped when nothing was deleted, so no storage call is made then.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			cloneChunkIndex.removePaths(contentDelta.getDeletedKeysAsStrings());
		}

		List<String> addedOrChangedKeysAsStrings = contentDelta.getAddedOrChangedKeysAsStrings();
		// With nothing added or changed, the step ends here, after any deletions have been
		// applied.
		if (addedOrChangedKeysAsStrings.isEmpty()) {
			return;
		}

		// Compiled outside the lambda so every parallel batch reuses the same PatternList instead
		// of compiling the patterns again.
		PatternList compiledIgnoredUniformPathPatterns =
				CloneAnalysisUtils.compileUniformPathPatterns(ignoredUniformPathPatterns);
		executeInParallelBatches(addedOrChangedKeysAsStrings, paths -> {
			List<TokenElementInfo> tokenElementInfos = contentIndex.getTokenElements(paths, true);
			// Only elements whose uniform path and language pass
			// CloneAnalysisUtils.isNonIgnoredElement reach insertFiles; the rest get no chunks
			// inserted by this batch.
			List<TokenElementInfo> filteredElements = CollectionUtils.filter(tokenElementInfos,
					element -> CloneAnalysisUtils.isNonIgnoredElement(element.getUniformPath(), element.getLanguage(),
							compiledIgnoredUniformPathPatterns));
			cloneChunkIndex.insertFiles(filteredElements, chunkLength);
		});
	}
}
