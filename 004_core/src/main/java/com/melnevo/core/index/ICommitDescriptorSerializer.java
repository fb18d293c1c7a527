package com.melnevo.core.index;

import java.util.Arrays;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * An {@link ISerializer} for {@link CommitDescriptor}s. Some store implementations use an ordered IDS mechanism (e.g.
 * {@link org.solmerio.engine.persistence.store.rocksdb.RocksDbStorageSystem}), so lexicographical ordering of IDS keys
 * might provide certain performance gains depending on what order of commits is accessed during subsequent performant
 * queries. The different strategies are provided by the different implementations as enum values, which allow easy
 * parameterization from outside, e.g. when provided through command line parameters.
 *
 * Each ordering serializer has different strategies for prefix generation, which is required for efficient query
 * operations on prefix scans. If the same prefix is always used, we can omit filtering out non-conforming false
 * positives (e.g. due to binary overlaps in <code>case "aBranch": if(startsWith("a")</code>). We can omit the
 * additional check of <code>key[previousLength-N..N] == prefix</code> and reduce a constant few CPU cycles in each loop
 * pass.
 */
public sealed interface ICommitDescriptorSerializer extends ISerializer<CommitDescriptor, byte[]> {

	@Override
	byte @NonNull [] serialize(@NonNull CommitDescriptor commit);

	@Override
	@NonNull CommitDescriptor deserialize(byte @NonNull [] value);

	/** Orders the serialized IDs by {@code branchName}. */
	enum BranchTimestamp implements ICommitDescriptorSerializer {

		/** {@code branchName} + {1, 2, 1} + {timestamp} */
		DEFAULT(new byte[] {1, 2, 1}),
		/** {@code branchName} + {timestamp} */
		COMPACT(ByteArrayUtils.EMPTY_ARRAY);

		private final byte[] separator;

		BranchTimestamp(byte[] separator) {
			// Copying keeps the enum constant's separator from being changed through the array
			// passed in.
			this.separator = Arrays.copyOf(separator, separator.length);
		}

		@Override
		public byte @NonNull [] serialize(@NonNull CommitDescriptor commit) {
			return ByteArrayUtils.concat(
					StringUtils.stringToBytes(commit.getBranchName()), separator, ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		}

		@Override
		public @NonNull CommitDescriptor deserialize(byte @NonNull [] value) {
			// The branch name is everything before the separator and the trailing eight timestamp
			// bytes; e.g. a 13-byte DEFAULT key holds a 2-byte branch name, 3 separator bytes and
			// the timestamp.
			String branchName = StringUtils.bytesToString(Arrays.copyOf(value, value.length - Long.BYTES - separator.length));
			long timestamp = ByteArrayUtils.byteArrayToLong(
					Arrays.copyOfRange(value, value.length - Long.BYTES, value.length));
			return new CommitDescriptor(branchName, timestamp);
		}

		/**
		 * @return a prefix serializer where a simple prefix consisting of the branch name and the separator can be used
		 */
		public ISerializer<String, byte[]> branchOnlyPrefixSerializer() {
			// With COMPACT the prefix is just the branch bytes, so one branch name that is a
			// prefix of another yields matches from both.
			return ISerializer.of(this::serializePrefix, this::deserializePrefix);
		}

		private String deserializePrefix(byte[] bytes) {
			// Expects the separator at the end of the bytes; input without it loses its final
			// characters.
			return StringUtils.bytesToString(Arrays.copyOf(bytes, bytes.length - separator.length));
		}

		private byte[] serializePrefix(String branch) {
			return ByteArrayUtils.concat(StringUtils.stringToBytes(branch), separator);
		}
	}

	/** Orders the serialized IDs by timestamp. */
	enum TimestampBranch implements ICommitDescriptorSerializer {

		/** No separators needed, since the timestamp is fixed-length and the branch name is not separated. */
		INSTANCE;

		@Override
		public byte @NonNull [] serialize(@NonNull CommitDescriptor commit) {
			// The timestamp comes first and has a fixed length, so keys sort by timestamp and the
			// branch needs no separator.
			return ByteArrayUtils.concat(
					ByteArrayUtils.longToByteArray(commit.getTimestamp()), StringUtils.stringToBytes(commit.getBranchName()));
		}

		@Override
		public @NonNull CommitDescriptor deserialize(byte @NonNull [] value) {
			// The first eight bytes are always the timestamp; the rest is the branch name and may
			// be empty.
			long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(value, Long.BYTES));
			String branchName = StringUtils.bytesToString(Arrays.copyOfRange(value, Long.BYTES, value.length));
			return new CommitDescriptor(branchName, timestamp);
		}

		/**
		 * A bare timestamp prefix selects commits of every branch at that timestamp.
		 */
		public ISerializer<Long, byte[]> timestampOnlyPrefixSerializer() {
			// prevent unnecessary conversion byte[]->String->byte[]
			return ISerializer.forLong();
		}
	}
}
