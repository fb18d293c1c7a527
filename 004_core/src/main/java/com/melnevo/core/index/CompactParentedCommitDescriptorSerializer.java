/*
 * Converts a ParentedCommitDescriptor to and from a byte array through DataOutputStream and
 * DataInputStream. The layout is the commit's branch name, written as length-prefixed modified
 * UTF-8, and its 8-byte timestamp, then a 4-byte parent count, then each parent in the same
 * name-and-timestamp form. The read path consumes fields in exactly the order the write path emits
 * them. IOExceptions from either direction surface as StorageException.
 */
package com.melnevo.core.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;

/**
 * Compact serializer implementation for a {@link ParentedCommitDescriptor}.
 */
final class CompactParentedCommitDescriptorSerializer implements ISerializer<ParentedCommitDescriptor, byte[]> {

	@Override
	public byte @NonNull [] serialize(@NonNull ParentedCommitDescriptor value) throws StorageException {
		try (ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			 DataOutputStream out = new DataOutputStream(byteBuffer)) {
			write(value, out);
			return byteBuffer.toByteArray();
		} catch (IOException e) {
			throw new StorageException("Unexpected exception while serializing ParentedCommitDescriptor", e);
		}
	}

	private static void write(ParentedCommitDescriptor value, DataOutput out) throws IOException {
		writeCommit(out, value.getCommit());
		UnmodifiableList<CommitDescriptor> parentCommits = value.getParentCommits();
		// The count precedes the parents so the reader knows how many pairs to consume; for
		// example, branch "main" with no parents takes 2+4+8+4 = 18 bytes.
		out.writeInt(parentCommits.size());
		for (CommitDescriptor parent : parentCommits) {
			writeCommit(out, parent);
		}
	}

	private static void writeCommit(DataOutput out, CommitDescriptor commit) throws IOException {
		// writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes, which
		// serialize rethrows as StorageException.
		out.writeUTF(commit.getBranchName());
		out.writeLong(commit.getTimestamp());
	}

	@Override
	public @NonNull ParentedCommitDescriptor deserialize(byte @NonNull [] value) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			return read(in);
		} catch (IOException e) {
			throw new StorageException("Unexpected exception while deserializing ParentedCommitDescriptor", e);
		}
	}

	private static ParentedCommitDescriptor read(DataInput in) throws IOException {
		// Must mirror write's field order, since the stream carries no tags to locate fields.
		CommitDescriptor commit = readCommit(in);
		int parentCount = in.readInt();
		List<CommitDescriptor> parentCommits = new ArrayList<>(parentCount);
		for (int i = 0; i < parentCount; i++) {
			parentCommits.add(readCommit(in));
		}
		return new ParentedCommitDescriptor(commit, parentCommits);
	}

	private static CommitDescriptor readCommit(DataInput in) throws IOException {
		// A truncated array makes readUTF or readLong throw EOFException, which deserialize wraps
		// in StorageException.
		String branchName = in.readUTF();
		long timestamp = in.readLong();
		return new CommitDescriptor(branchName, timestamp);
	}

}
