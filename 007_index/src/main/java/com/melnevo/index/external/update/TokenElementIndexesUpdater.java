package com.melnevo.index.external.update;

import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class updates the token element index and the element history index.
 */
public class TokenElementIndexesUpdater {

	private final TokenElementIndex elementIndex;

	private final ElementHistoryIndex elementHistoryIndex;

	private final EChangeEntryOrigin changeOrigin;

	/**
	 * @param elementIndex
	 *            see {@link #elementIndex}
	 * @param elementHistoryIndex
	 *            see {@link #elementHistoryIndex}
	 * @param changeOrigin
	 *            see {@link #changeOrigin}
	 */
	public TokenElementIndexesUpdater(TokenElementIndex elementIndex, ElementHistoryIndex elementHistoryIndex,
			EChangeEntryOrigin changeOrigin) {
		this.elementIndex = elementIndex;
		this.elementHistoryIndex = elementHistoryIndex;
		this.changeOrigin = changeOrigin;
	}

	/**
	 * Compares the given token element list of the source path of the change
	 * with the changed element.
	 *
	 * @param commit
	 *            commit that has the change
	 * @param elements
	 *            the changed elements first is path, second is element, if
	 *            element text is not equal to the existing entry element in
	 *            {@link #elementIndex}, then it is a changed element.
	 */
	public void calculateAndStoreAddedOrChangedHistory(CommitDescriptor commit,
			PairList<String, TokenElementInfo> elements) throws StorageException {

		// Lookup results are read by index below, so the returned list must line up with the paths
		// and use null for a path with no existing element.
		List<TokenElementInfo> existingEntries = elementIndex.getTokenElements(elements.extractFirstList());

		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		PairList<String, TokenElementInfo> changedOrNewElements = new PairList<>();

		// Unchanged elements produce neither a history entry nor an index write.
		for (int i = 0; i < elements.size(); i++) {
			TokenElementInfo existingEntry = existingEntries.get(i);
			String uniformPath = elements.getFirst(i);

			if (existingEntry != null) {
				// Only the text is compared; other differences in TokenElementInfo do not count as
				// an edit.
				if (!existingEntry.getText().equals(elements.getSecond(i).getText())) {
					historyEntries.add(uniformPath,
							new ElementHistoryEntry(EElementHistoryChangeType.EDIT, commit, changeOrigin));
					changedOrNewElements.add(uniformPath, elements.getSecond(i));
				}
			} else {
				historyEntries.add(uniformPath,
						new ElementHistoryEntry(EElementHistoryChangeType.ADD, commit, changeOrigin));
				changedOrNewElements.add(uniformPath, elements.getSecond(i));
			}
		}

		// History is written before the elements; if this throws, the element index still holds
		// the old texts, so a retry computes the same changes.
		elementHistoryIndex.setHistoryEntries(historyEntries);
		elementIndex.setTokenElements(changedOrNewElements);
	}
}
