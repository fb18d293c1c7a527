/*
 * Turns a file diff into unified-format text. The nested converter reads start/end line-marker
 * pairs for each changed chunk, builds java-diff-utils Change objects and generates a Patch from
 * the old and new lines. UnifiedDiffUtils then renders that patch with the requested context size.
 * Chunks missing a start or end on either side are logged and skipped.
 */
package com.melnevo.index.ai.merge_request.diff_formatting;

import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.algorithm.Change;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;
import com.melnevo.index.merge_request.diff.FileDiffResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

/** An implementation of {@link IFileDiffFormatter} which generates Unified Format diffs. */
@NullMarked
public class UnifiedFormatFileDiffFormatter implements IFileDiffFormatter {

	@Override
	public String formatDiff(FileDiffResult fileDiff, int contextSize) {
		Patch<String> patch = FileDiffConverter.convert(fileDiff);

		// The old file's lines are passed so that the context lines around each delta can be
		// printed.
		List<String> formattedChunks = UnifiedDiffUtils.generateUnifiedDiff(fileDiff.oldFileName(), fileDiff.currentFileName(), fileDiff.oldLines(), patch,
				contextSize);

		return String.join("\n", formattedChunks);
	}

	/** Converts a {@link FileDiffResult} to a java-diff-utils {@link Patch} object. */
	private static class FileDiffConverter {

		private static final Logger LOGGER = LogManager.getLogger();

		private static Patch<String> convert(FileDiffResult fileDiff) {

			List<Integer> leftChanges = fileDiff.diff().getLeftChangeLines();
			List<Integer> rightChanges = fileDiff.diff().getRightChangeLines();

			List<Change> changes = new ArrayList<>();

			// The marker lists hold a start and an end per chunk, so stepping by two visits each
			// chunk. Looping to the longer list lets a size mismatch reach the warning.
			for (int chunkStartIndex = 0; chunkStartIndex < Math.max(leftChanges.size(), rightChanges.size()); chunkStartIndex += 2) {
				createChange(chunkStartIndex, leftChanges, rightChanges).ifPresent(changes::add);
			}

			return Patch.generate(fileDiff.oldLines(), fileDiff.newLines(), changes);
		}

		private static Optional<Change> createChange(int chunkStartIndex, List<Integer> leftChanges, List<Integer> rightChanges) {
			if (isChunkMissing(chunkStartIndex, leftChanges) || isChunkMissing(chunkStartIndex, rightChanges)) {
				LOGGER.warn("Cannot create Change object for the diff chunk starting at index {} because the chunks is missing on the left "
						+ "or the right side. This should never happen. Skipping this chunk index.", chunkStartIndex);
				return Optional.empty();
			}

			// The markers are read as one-based and shifted down by one; for example, left markers
			// 5 and 7 give leftStart 4 and leftEnd 6.
			int leftStart = leftChanges.get(chunkStartIndex) - 1; // Fix off-by-1 error
			int leftEnd = Math.max(leftChanges.get(chunkStartIndex + 1) - 1, leftStart);  // Fix off-by-1 error

			int rightStart = rightChanges.get(chunkStartIndex) - 1; // Fix off-by-1 error
			int rightEnd = Math.max(rightChanges.get(chunkStartIndex + 1) - 1, rightStart); // Fix off-by-1 error

			DeltaType deltaType = determineDeltaType(chunkStartIndex, leftChanges, rightChanges);

			return Optional.of(new Change(deltaType, leftStart, leftEnd, rightStart, rightEnd));
		}

		private static boolean isChunkMissing(int chunkStartIndex, List<Integer> changes) {
			// A chunk needs both its start and its end entry, so with a list of size 3, index 2
			// counts as missing.
			return chunkStartIndex + 1 >= changes.size();
		}

		private static DeltaType determineDeltaType(int chunkStartIndex, List<Integer> leftChanges,
				List<Integer> rightChanges) {
			boolean isLeftChunkEmpty = isChunkEmpty(chunkStartIndex, leftChanges);
			boolean isRightChunkEmpty = isChunkEmpty(chunkStartIndex, rightChanges);

			if (isLeftChunkEmpty && !isRightChunkEmpty) { // EMPTY ... SOMETHING
				return DeltaType.INSERT;
			} else if (!isLeftChunkEmpty && isRightChunkEmpty) { // SOMETHING ... EMPTY
				return DeltaType.DELETE;
			}
			return DeltaType.CHANGE; // SOMETHING ... SOMETHING
		}

		private static boolean isChunkEmpty(int chunkStartIndex, List<Integer> changes) {
			// Equal start and end mean an empty range on that side; for example, left 4,4 with
			// right 4,6 gives INSERT, while both sides empty falls through to CHANGE.
			return changes.get(chunkStartIndex).equals(changes.get(chunkStartIndex + 1));
		}
	}

}
