/*
 * Global index that caches independent-analysis findings per content ID, with each entry a list of
 * findings tagged with their uniform path. Writes and reads run through runLocked or computeLocked
 * on the index name, so every access to the delegate holds the same lock key. readCache merges the
 * lists of the requested content IDs into one map keyed by uniform path.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.melnevo.index.findings.sonarlint.SonarLintFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.collections.PairList;

@Index(name = SonarLintIndependentAnalysisFindingsCache.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED})
public class SonarLintIndependentAnalysisFindingsCache implements IGlobalIndex {

	protected static final String INDEX_NAME = "sonarlint-finding-cache-independent-analysis";

	private final ValueIndex<ArrayList<SonarLintFindingWithUniformPath>> delegateIndex;

	/** Constructor */
	public SonarLintIndependentAnalysisFindingsCache(IStore store) {
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Takes pairs of SonarLint content id and SonarLintFinding. */
	public void writeCache(PairList<String, ArrayList<SonarLintFindingWithUniformPath>> findingsToContentIds)
			throws StorageException {
		delegateIndex.runLocked(INDEX_NAME, () -> delegateIndex.setValues(findingsToContentIds));
	}

	/** Returns the present content hashes out of the list. */
	public Set<String> getContainedKeys(List<String> keys) throws StorageException {
		// Returns the subset of the given keys that the index holds, computed under the same lock
		// that writes take.
		return this.delegateIndex.computeLocked(INDEX_NAME, () -> this.delegateIndex.getContainedKeys(keys));
	}

	/** Returns the {@link SonarLintFinding}s for each content ID. */
	public ListMap<String, SonarLintFinding> readCache(List<String> contentIds) throws StorageException {
		// Content IDs without an entry come back as null and are dropped. The remaining lists are
		// flattened, so findings for one path from several content IDs end up together. For
		// example, if ID a holds two findings for path p and ID b holds one, the result maps p to
		// all three.
		return this.delegateIndex.computeLocked(INDEX_NAME, () -> this.delegateIndex.getValues(contentIds)).stream()
				.filter(Objects::nonNull).flatMap(Collection::stream).collect(ListMapCollector.collect(
						SonarLintFindingWithUniformPath::uniformPath, SonarLintFindingWithUniformPath::finding));
	}

}
