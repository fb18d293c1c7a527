/*
 * Encodes a method's last-tested state as bytes: a flags byte marking "latest" and whether a
 * commit follows, then optionally an 8-byte timestamp and a 4-byte branch-name id from a string
 * abbreviator. Decoding maps that id back through a caller-supplied map. extractStringIds reads
 * only the id, so referenced strings can be gathered without building a record.
 */
package com.melnevo.index.testgap;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Helper object to de-/serialize raw method last-tested values. */
/* package */ record RawMethodLastTestedValue(boolean latest, @Nullable CommitDescriptor uploadOrMergeCommit) {
	/**
	 * Has no commit, so it serializes to the single byte {1}.
	 */
	public static final RawMethodLastTestedValue LATEST = new RawMethodLastTestedValue(true, null);

	private static final byte FLAG_LATEST = 1;
	private static final byte FLAG_COMMIT = 2;
	private static final int FLAGS_BYTES = 1;
	private static final int COMMIT_BYTES = Long.BYTES + Integer.BYTES;

	/**
	 * Extracts all string IDs from internal byte array without parsing the whole
	 * value.
	 */
	/* package */
	static void extractStringIds(byte[] bytes, Set<Integer> stringIds) {
		// A lone flags byte carries no commit, so there is no id to collect.
		if (bytes == null || bytes.length <= FLAGS_BYTES) {
			return;
		}
		byte flags = bytes[0];
		if ((flags & FLAG_COMMIT) != 0) {
			// The id follows the flags byte and the 8-byte timestamp, at offset 9.
			int branchNameId = ByteArrayUtils.getIntFromByteArray(bytes, FLAGS_BYTES + Long.BYTES);
			stringIds.add(branchNameId);
		}
	}

	/* package */ static RawMethodLastTestedValue fromByteArray(byte @NonNull [] bytes,
			Map<Integer, String> unabbreviationMap) {
		// Needs a non-empty array. Both flags are read independently, so a value can be latest and
		// still carry a commit.
		byte flags = bytes[0];
		boolean latest = (flags & FLAG_LATEST) != 0;

		int offset = FLAGS_BYTES;
		CommitDescriptor commit = null;
		if ((flags & FLAG_COMMIT) != 0) {

			long timestamp = ByteArrayUtils.getLongFromByteArray(bytes, offset);
			// An id missing from the map yields a null branch name.
			String branchName = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(bytes, offset + Long.BYTES));
			commit = new CommitDescriptor(branchName, timestamp);
		}
		return new RawMethodLastTestedValue(latest, commit);
	}

	/* package */ static byte @NonNull [] appendMergeCommit(byte @Nullable [] rawUploadCommit, CommitDescriptor mergeCommit,
			StorageStringAbbreviator stringAbbreviator) throws StorageException {
		boolean latest = false;
		// With no prior value the result is not latest. Otherwise only the prior latest flag is
		// kept, and any prior commit is replaced.
		if (rawUploadCommit != null) {
			byte flags = rawUploadCommit[0];
			latest = (flags & FLAG_LATEST) != 0;
		}
		return toByteArray(latest, mergeCommit, stringAbbreviator);
	}

	/* package */ byte[] toByteArray(StorageStringAbbreviator stringAbbreviator) throws StorageException {
		return toByteArray(latest, uploadOrMergeCommit, stringAbbreviator);
	}

	/**
	 * Layout: one flags byte, optionally followed by the commit timestamp and the
	 * abbreviated branch name id.
	 */
	private static byte @NonNull [] toByteArray(boolean latest, CommitDescriptor commit,
			StorageStringAbbreviator stringAbbreviator) throws StorageException {
		byte flags = 0;
		if (latest) {
			flags |= FLAG_LATEST;
		}
		if (commit == null) {
			// Without a commit, latest gives {1} and not latest gives {0}.
			return new byte[] { flags };
		}
		flags |= FLAG_COMMIT;

		// 1 + 8 + 4 = 13 bytes; the flags are 3 when the value is latest and has a commit.
		byte[] result = new byte[FLAGS_BYTES + Long.BYTES + Integer.BYTES];
		result[0] = flags;
		ByteArrayUtils.putLongIntoByteArray(result, FLAGS_BYTES, commit.getTimestamp());
		ByteArrayUtils.putIntIntoByteArray(result, FLAGS_BYTES + Long.BYTES,
				stringAbbreviator.abbreviate(commit.getBranchName()));
		return result;
	}

}
