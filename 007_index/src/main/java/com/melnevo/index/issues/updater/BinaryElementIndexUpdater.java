/*
 * Keeps a Java-serialized byte copy of each work item of the handled type in the binary-content
 * index, keyed by uniform path. Updated items are written first. The content of each deleted id is
 * then removed under the path of the item's previous version, which is read from the previous
 * issue index.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class BinaryElementIndexUpdater<T extends SpecItem> extends TypeSpecificIssueTrackerContentUpdaterBase<T> {

	@IndexAccess(indexName = "binary-content",
			value = EIndexAccessMode.READ_WRITE) private BinaryElementIndex binaryElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		for (T updatedItem : updatedItems) {
			UniformPath uniformPath = updatedItem.getUniformPath();
			try {
				// An IOException from serialization is wrapped in StorageException to fit the
				// method's signature. The loop stops at the first failure, and items stored before
				// it stay written.
				binaryElementIndex.setContent(uniformPath, SerializationUtils.serializeToByteArray(updatedItem));
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		for (MelnevoIssueId deletedItemId : deletedItemIds) {
			T deletedIssue = previousIssueIndex.getIssue(deletedItemId);

			// The previous version supplies the uniform path, so a missing entry fails here rather
			// than with a null dereference.
			CCSMAssert.isNotNull(deletedIssue, () -> String
					.format("Expected deleted issue for id \"%s\" to be not null in previous version",
							deletedItemId));
			UniformPath uniformPath = deletedIssue.getUniformPath();
			binaryElementIndex.removeContent(uniformPath);
		}
	}

}
