package com.melnevo.index.simulink.clones;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single Simulink clone fragment consisting of a list of block names starting at a given parent ID.
 */
@IndexValueClass
public class SimulinkCloneFragment implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The separator used for constructing and splitting {@link #getRawKey()}. */
	static final String SEPARATOR = "##";

	/** See getter. */
	private final String uniformPath;

	/** See getter. */
	private final String parentId;

	/** See getter. */
	private final List<String> blockNames;

	/** See getter. */
	private final long hash;

	/** Constructor. */
	public SimulinkCloneFragment(String uniformPath, String parentId, List<String> blockNames, long hash) {
		this.uniformPath = uniformPath;
		this.parentId = parentId;
		this.blockNames = blockNames;
		this.hash = hash;
	}

	/** Getter. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter. */
	public String getParentId() {
		return parentId;
	}

	/** Getter. */
	public List<String> getBlockNames() {
		return blockNames;
	}

	/** Getter. */
	public long getHash() {
		return hash;
	}

	/** Returns the raw key. */
	String getRawKey() {
		return buildRawKey(uniformPath, parentId);
	}

	/** Constructs the raw key. */
	public static String buildRawKey(String uniformPath, String parentId) {
		// Other code splits on the first SEPARATOR and finds a model's fragments by scanning the
		// prefix "uniformPath##". A uniform path that contains "##" would break both.
		return uniformPath + SEPARATOR + parentId;
	}

	/** Splits the given raw key into its uniformPath and parent ID components. */
	public static Pair<String, String> splitRawKey(String rawKey) {
		// The limit of 2 splits only at the first separator, so a parent ID that contains "##"
		// stays whole. A key with no separator makes parts[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] parts = rawKey.split(SimulinkCloneFragment.SEPARATOR, 2);
		return Pair.createPair(parts[0], parts[1]);
	}
}
