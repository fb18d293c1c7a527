package com.melnevo.index.findings.sonarlint.analysis_step;

import com.melnevo.index.findings.sonarlint.SonarLintFinding;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores previous SonarLint findings on files with the hashes of the files and the respective findings for the hashed file.
 */
@Index(name = "sonarlint-finding-cache", options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class SonarLintFindingCacheProjectIndex implements IProjectIndex {

	// Values are keyed by the file content hash that SonarLintAnalysisStep computes.
	private final ValueIndex<ArrayList<SonarLintFinding>> delegate;

	/** Constructor. Do not call this directly, only here for API of {@link Index}
	 * annotation. */
	public SonarLintFindingCacheProjectIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the given findings under their respective file hashes. */
	public void setFindings(PairList<String, ArrayList<SonarLintFinding>> fileHashesAndFindings) throws StorageException {
		// A hash that is already present gets the new findings list in its place.
		delegate.setValues(fileHashesAndFindings);
	}

	/**
	 * Returns the findings for the given list of hashes and null if no findings for a given hash are in the index.
	 */
	public List<ArrayList<SonarLintFinding>> getFindings(List<String> fileHashes) throws StorageException {
		// The result has one entry per requested hash, in the same order, with null where nothing
		// is stored.
		return delegate.getValues(fileHashes);
	}
}
