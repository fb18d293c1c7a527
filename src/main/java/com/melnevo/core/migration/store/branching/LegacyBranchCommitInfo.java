package com.melnevo.core.migration.store.branching;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.jspecify.annotations.Nullable;

/**
 * The stored information of a commit of the legacy branching data, kept under the commit info key (see
 * {@link LegacyCommitLayeringDataLayout#createCommitInfoKey(byte[])}) and under the head key of its branch.
 * <p>
 * Commit infos are stored with Java serialization. Stores written before the branching data became legacy hold
 * instances of the storage engine's former commit info class, whose fields carry the same names as the fields of this
 * class. {@link #deserialize(byte[])} therefore reads the fields by name from the serialized data, without loading the
 * serialized class, so that both forms can be read.
 */
public class LegacyBranchCommitInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Name of the field holding the commit name. */
	private static final String COMMIT_NAME_FIELD = "commitName";

	/** Name of the field holding the parent commit name. */
	private static final String PARENT_COMMIT_NAME_FIELD = "parentCommitName";

	/** Name of the field holding the names of all delta predecessor commits. */
	private static final String DELTA_PREDECESSORS_FIELD = "allDeltaPredecessorCommitNamesForDataKeys";

	/** Name of the field holding the depth. */
	private static final String DEPTH_FIELD = "depth";

	/** Name of the field holding the write state. */
	private static final String STATUS_FIELD = "status";

	/** The name of the commit: the branch name followed by the 8 bytes of the timestamp. */
	private final byte[] commitName;

	/** The name of the parent commit, or <code>null</code> for a commit without parent. */
	private final byte @Nullable [] parentCommitName;

	/**
	 * The names of all commits whose data this commit reads through, in precedence order (the parent first), or
	 * <code>null</code> if they are found by following the parents.
	 */
	private final byte @Nullable [][] allDeltaPredecessorCommitNamesForDataKeys;

	/** The number of commits from the root commit (depth 1) to this commit. */
	private final int depth;

	/** The write state. */
	private final ELegacyCommitStatus status;

	/** Constructor. */
	public LegacyBranchCommitInfo(byte[] commitName, byte @Nullable [] parentCommitName,
			byte @Nullable [][] allDeltaPredecessorCommitNamesForDataKeys, int depth, ELegacyCommitStatus status) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.allDeltaPredecessorCommitNamesForDataKeys = allDeltaPredecessorCommitNamesForDataKeys;
		this.depth = depth;
		this.status = status;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit, or <code>null</code> for a commit without parent. */
	public byte @Nullable [] getParentCommitName() {
		return parentCommitName;
	}

	/**
	 * Returns the name of the commit whose data this commit overlays, i.e. the parent, or <code>null</code> for a
	 * commit without parent.
	 */
	public byte @Nullable [] getDeltaPredecessorCommitName() {
		return parentCommitName;
	}

	/**
	 * Returns the names of all commits whose data this commit reads through, in precedence order, or
	 * <code>null</code> if they must be found by following the delta predecessors.
	 */
	public byte @Nullable [][] getAllDeltaPredecessorCommitNamesForDataKeys() {
		return allDeltaPredecessorCommitNamesForDataKeys;
	}

	/** Returns the number of commits from the root commit (depth 1) to this commit. */
	public int getDepth() {
		return depth;
	}

	/** Returns the write state. */
	public ELegacyCommitStatus getStatus() {
		return status;
	}

	/** Returns the timestamp of the commit, taken from its name. */
	public long getTimestamp() {
		return LegacyBranchingLayer.parseCommitName(commitName).getSecond();
	}

	/** Returns this commit info with the given write state. */
	public LegacyBranchCommitInfo withStatus(ELegacyCommitStatus status) {
		return new LegacyBranchCommitInfo(commitName, parentCommitName, allDeltaPredecessorCommitNamesForDataKeys, depth,
				status);
	}

	/** Serializes this commit info for storing it. */
	public byte[] serialize() throws StorageException {
		return StorageUtils.serialize(this);
	}

	/**
	 * Reads a commit info from its serialized form, see the class comment. Returns <code>null</code> for
	 * <code>null</code>, i.e. a missing entry.
	 */
	public static @Nullable LegacyBranchCommitInfo deserialize(byte @Nullable [] bytes) throws StorageException {
		if (bytes == null) {
			return null;
		}
		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(bytes);
			if (pool.getRootEntities(SerializedObject.class).size() != 1) {
				throw new StorageException("Stored commit info does not hold exactly one object");
			}
			SerializedObject commitInfo = pool.getRootEntities(SerializedObject.class).getFirst();
			byte[] commitName = readByteArray(pool, commitInfo.getFieldValue(COMMIT_NAME_FIELD));
			if (commitName == null) {
				throw new StorageException("Stored commit info has no commit name");
			}
			byte[] parentCommitName = readByteArray(pool, commitInfo.getFieldValue(PARENT_COMMIT_NAME_FIELD));
			byte[][] deltaPredecessors = readByteArrays(pool, commitInfo.getFieldValue(DELTA_PREDECESSORS_FIELD));
			Object depth = commitInfo.getFieldValue(DEPTH_FIELD);
			return new LegacyBranchCommitInfo(commitName, parentCommitName, deltaPredecessors,
					readDepth(depth, deltaPredecessors), readStatus(pool, commitInfo.getFieldValue(STATUS_FIELD)));
		} catch (IOException e) {
			throw new StorageException("Could not read stored commit info", e);
		}
	}

	/**
	 * Returns the stored depth. Without a stored depth, it follows from the delta predecessors, which hold all
	 * ancestors.
	 */
	private static int readDepth(@Nullable Object depth, byte @Nullable [][] deltaPredecessors) {
		if (depth instanceof Integer storedDepth) {
			return storedDepth;
		}
		if (deltaPredecessors == null) {
			return 1;
		}
		return deltaPredecessors.length + 1;
	}

	/** Returns the write state of the given enum handle; commits without stored state count as writeable. */
	private static ELegacyCommitStatus readStatus(SerializedEntityPool pool, @Nullable Object handle)
			throws IOException {
		if (!(handle instanceof Integer enumHandle) || enumHandle == 0) {
			return ELegacyCommitStatus.WRITEABLE;
		}
		SerializedEnumLiteral literal = pool.getEntity(enumHandle, SerializedEnumLiteral.class);
		if (literal == null) {
			throw new IOException("Commit status is not an enum constant");
		}
		try {
			return ELegacyCommitStatus.valueOf(literal.getLiteralName());
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown commit status " + literal.getLiteralName(), e);
		}
	}

	/** Reads the byte array of the given handle, <code>null</code> for a <code>null</code> reference. */
	private static byte @Nullable [] readByteArray(SerializedEntityPool pool, @Nullable Object handle)
			throws IOException {
		SerializedArrayObject array = getArray(pool, handle);
		if (array == null) {
			return null;
		}
		byte[] result = new byte[array.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Byte) array.getValue(i);
		}
		return result;
	}

	/** Reads the array of byte arrays of the given handle, <code>null</code> for a <code>null</code> reference. */
	private static byte @Nullable [][] readByteArrays(SerializedEntityPool pool, @Nullable Object handle)
			throws IOException {
		SerializedArrayObject array = getArray(pool, handle);
		if (array == null) {
			return null;
		}
		byte[][] result = new byte[array.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = readByteArray(pool, array.getValue(i));
		}
		return result;
	}

	/** Returns the array of the given handle, <code>null</code> for a missing field or a <code>null</code> reference. */
	private static @Nullable SerializedArrayObject getArray(SerializedEntityPool pool, @Nullable Object handle)
			throws IOException {
		if (!(handle instanceof Integer arrayHandle) || arrayHandle == 0) {
			return null;
		}
		SerializedArrayObject array = pool.getEntity(arrayHandle, SerializedArrayObject.class);
		if (array == null) {
			throw new IOException("Expected an array for handle " + arrayHandle);
		}
		return array;
	}
}
