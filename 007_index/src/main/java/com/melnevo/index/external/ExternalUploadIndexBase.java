/*
 * Keeps one serialized commit object per index under a fixed store key, and loads that key for
 * many commits at once through a branching layer. Subclasses fix the commit type; getCommitInfo
 * and setCommitInfo both pass through StorageUtils serialization, so what is written must
 * deserialize back to the subclass's commit type.
 */
package com.melnevo.index.external;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public abstract class ExternalUploadIndexBase<COMMIT extends Serializable> extends IndexBase implements IProjectIndex {

	/** Store key under which the commit info is stored. */
	protected static final String COMMIT_KEY = "#-#commit#-#";

	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the commit info */
	@SuppressWarnings("unchecked")
	public COMMIT getCommitInfo() throws StorageException {
		// The unchecked cast is not verified here, so a stored object of another type only fails
		// with ClassCastException where the caller uses it.
		return (COMMIT) StorageUtils.deserialize(store.getWithString(COMMIT_KEY));
	}

	/** Sets the commit info */
	public void setCommitInfo(COMMIT commitInfo) throws StorageException {
		store.putWithString(COMMIT_KEY, StorageUtils.serialize(commitInfo));
	}

	/** Loads the commit infos for the provided commits. */
	public static <COMMIT extends Serializable> List<COMMIT> loadCommitInfos(
			CommitLayeringBranchingLayer branchingLayer, List<CommitDescriptor> commits) throws StorageException {
		// One (branch name, timestamp) pair is built per commit, in input order, so the layer can
		// read the commit key at each of those points in a single call.
		PairList<String, Long> keys = new PairList<>();
		commits.forEach(commit -> keys.add(commit.getBranchName(), commit.getTimestamp()));
		List<byte[]> values = branchingLayer.getValues(keys, StringUtils.stringToBytes(COMMIT_KEY));
		return StorageUtils.deserializeValues(values);
	}
}
