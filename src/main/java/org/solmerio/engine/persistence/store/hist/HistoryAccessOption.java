package org.solmerio.engine.persistence.store.hist;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Describes how a historized or branched store is accessed: the branch (none for unbranched access) and the timestamp
 * to read at, where {@link Long#MAX_VALUE} stands for the head, i.e. the latest data. In write mode the store reads the
 * head and writes at the write timestamp, optionally on top of an explicitly given parent commit.
 */
public class HistoryAccessOption {

	/** Timestamp standing for the head. */
	private static final long HEAD = Long.MAX_VALUE;

	/** The branch, or <code>null</code> for unbranched access. */
	private final @Nullable String branchName;

	/** The timestamp to read at, {@link #HEAD} for the head. */
	private final long timestamp;

	/** The timestamp to write at, or <code>null</code> if the store is only read. */
	private final @Nullable Long writeTimestamp;

	/** The commit a newly written commit is based on; <code>null</code> for the head of the branch. */
	private @Nullable CommitDescriptor explicitParentCommit;

	private HistoryAccessOption(@Nullable String branchName, long timestamp, @Nullable Long writeTimestamp,
			@Nullable CommitDescriptor explicitParentCommit) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.writeTimestamp = writeTimestamp;
		this.explicitParentCommit = explicitParentCommit;
	}

	/** Reads the head of the given branch. */
	public static HistoryAccessOption readHead(@Nullable String branchName) {
		return new HistoryAccessOption(branchName, HEAD, null, null);
	}

	/** Reads the latest data of an unbranched store. */
	public static HistoryAccessOption readHeadUnbranched() {
		return readHead(null);
	}

	/** Reads the given branch as it was at the given timestamp. */
	public static HistoryAccessOption readTimestamp(@Nullable String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, null, null);
	}

	/** Reads an unbranched store as it was at the given timestamp. */
	public static HistoryAccessOption readTimestampUnbranched(long timestamp) {
		return readTimestamp(null, timestamp);
	}

	/** Reads at the given commit; a head commit reads the head of its branch. */
	public static HistoryAccessOption readCommit(CommitDescriptor commit) {
		return readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Reads the head of the given branch and writes at the given timestamp. */
	public static HistoryAccessOption readHeadWriteTimestamp(@Nullable String branchName, long writeTimestamp) {
		return new HistoryAccessOption(branchName, HEAD, writeTimestamp, null);
	}

	/**
	 * Opens the given raw store of a branched or historized index with this access, i.e. returns the view of the
	 * branching layer on the store at this option's branch and timestamp (writing at the write timestamp in write
	 * mode).
	 */
	public IStore createStore(IStore store, SchemaEntry<?> schemaEntry) throws StorageException {
		return IBranchingLayer.create(store, schemaEntry).openStore(this);
	}

	/** Returns the branch, or <code>null</code> for unbranched access. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp to read at; {@link Long#MAX_VALUE} for the head. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the timestamp to read at, or the current time for the head. */
	public long getTimestampOrNow() {
		if (isReadHead()) {
			return System.currentTimeMillis();
		}
		return timestamp;
	}

	/** Returns the timestamp to read at, {@link Long#MAX_VALUE} for the head. */
	public long getTimestampOrMax() {
		return timestamp;
	}

	/** Returns whether the head is read. */
	public boolean isReadHead() {
		return timestamp == HEAD;
	}

	/** Returns whether the access has no branch. */
	public boolean isUnbranched() {
		return branchName == null;
	}

	/** Returns whether the store is written at a timestamp. */
	public boolean isWriteMode() {
		return writeTimestamp != null;
	}

	/** Returns the timestamp to write at, or <code>null</code> if not in write mode. */
	public @Nullable Long getWriteTimestamp() {
		return writeTimestamp;
	}

	/** Returns the explicitly set parent of the written commit, or <code>null</code> for the head of the branch. */
	public @Nullable CommitDescriptor getExplicitParentCommit() {
		return explicitParentCommit;
	}

	/** Sets the commit the written commit is based on, instead of the head of the branch. */
	public void setExplicitParentCommit(String parentBranchName, long parentTimestamp) {
		explicitParentCommit = new CommitDescriptor(parentBranchName, parentTimestamp);
	}

	/** Returns a copy of this option with the given explicit parent commit. */
	public HistoryAccessOption cloneWithParentCommit(CommitDescriptor parentCommit) {
		return new HistoryAccessOption(branchName, timestamp, writeTimestamp, new CommitDescriptor(parentCommit));
	}

	/** Returns a copy of this option reading at the given branch and timestamp. */
	public HistoryAccessOption cloneWithNewTimestamp(@Nullable String branchName, long timestamp) {
		return new HistoryAccessOption(branchName, timestamp, writeTimestamp, explicitParentCommit);
	}

	/** Returns a copy of this option without branch. */
	public HistoryAccessOption cloneToUnbranchedAccessOption() {
		return new HistoryAccessOption(null, timestamp, writeTimestamp, explicitParentCommit);
	}

	/** Returns a copy of this option on the given branch. */
	public HistoryAccessOption cloneToBranchedAccessOption(String branchName) {
		return new HistoryAccessOption(branchName, timestamp, writeTimestamp, explicitParentCommit);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof HistoryAccessOption option && timestamp == option.timestamp
				&& Objects.equals(branchName, option.branchName) && Objects.equals(writeTimestamp, option.writeTimestamp)
				&& Objects.equals(explicitParentCommit, option.explicitParentCommit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp, writeTimestamp, explicitParentCommit);
	}

	/** Returns e.g. {@code main@HEAD}, {@code main@5}, {@code main@HEAD (write 7, parent main@5)}. */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (branchName != null) {
			result.append(branchName).append('@');
		}
		if (isReadHead()) {
			result.append("HEAD");
		} else {
			result.append(timestamp);
		}
		if (writeTimestamp != null) {
			result.append(" (write ").append(writeTimestamp);
			if (explicitParentCommit != null) {
				result.append(", parent ").append(explicitParentCommit);
			}
			result.append(')');
		}
		return result.toString();
	}
}
