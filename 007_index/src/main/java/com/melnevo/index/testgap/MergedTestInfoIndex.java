package com.melnevo.index.testgap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index to store {@link MergedCoverageTask} results
 */
@Index(name = MergedTestInfoIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED,
		EStorageOption.ABBREVIATE_STRINGS }, valueClasses = { byte[].class })
public class MergedTestInfoIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The id of this index */
	public static final String INDEX_NAME = "merged-test-info";

	public MergedTestInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the specified methodKeyToTestOrigin map for the given target commit in this index. The map provides the
	 * commit (and thus coverage origin) for which the test information for any method is valid in relation to the
	 * target commit
	 */
	public void setTestOriginsForCommit(CommitDescriptor targetCommit,
			Map<String, CommitDescriptor> methodKeyToTestOrigin) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		// Overwrites any mapping stored earlier for the same target commit.
		this.store.put(makeKey(targetCommit, abbreviator), this.serialize(methodKeyToTestOrigin, abbreviator));
	}

	/**
	 * Constructs the store key used for a specific target commit
	 */
	private static byte[] makeKey(CommitDescriptor targetCommit, StorageStringAbbreviator abbreviator)
			throws StorageException {
		// 12-byte key: 4-byte branch id then 8-byte timestamp, so all commits of a branch share
		// one 4-byte prefix.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(targetCommit.getBranchName())),
				ByteArrayUtils.longToByteArray(targetCommit.getTimestamp()));
	}

	/**
	 * Retrieves the test origin commit for the given method key relative to the specified target commit. Returns null if
	 * there is no entry for the given key
	 */
	public
	@Nullable
	CommitDescriptor getTestOriginForCommit(CommitDescriptor key, String methodKey) throws StorageException {
		// Loads and decodes the whole map for the commit just to read one entry.
		return this.getMethodKeyToTestOriginCommitMapping(key).get(methodKey);
	}

	/**
	 * Returns the full methodKeyToTestOrigin map that is stored for the target commit
	 */
	public @NonNull Map<String, CommitDescriptor> getMethodKeyToTestOriginCommitMapping(
			CommitDescriptor commitDescriptor) throws StorageException {
		StorageStringAbbreviator abbreviator = this.store.getAbbreviator();
		// A missing key yields an empty map, never null.
		return this.deserialize(this.store.get(makeKey(commitDescriptor, abbreviator)), abbreviator);
	}

	/**
	 * Serializes the given methodKeyToTestOrigin map to a byte array
	 */
	private byte[] serialize(Map<String, CommitDescriptor> methodKeyToTestOrigin, StorageStringAbbreviator abbreviator)
			throws StorageException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Each entry takes 16 bytes: method key id (4), branch id (4), timestamp (8); deserialize
		// depends on this fixed size.
		for (String methodKey : methodKeyToTestOrigin.keySet()) {
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(methodKey)));
			CommitDescriptor testOriginCommit = methodKeyToTestOrigin.get(methodKey);
			outputStream.writeBytes(ByteArrayUtils.intToByteArray(abbreviator.abbreviate(testOriginCommit.getBranchName())));
			outputStream.writeBytes(ByteArrayUtils.longToByteArray(testOriginCommit.getTimestamp()));
		}
		return outputStream.toByteArray();
	}

	/**
	 * Deserializes the given byte array to the respective methodKeyToTestOrigin map
	 */
	private Map<String, CommitDescriptor> deserialize(byte[] data, StorageStringAbbreviator abbreviator)
			throws StorageException {
		Map<String, CommitDescriptor> result = new HashMap<>();
		if (data == null) {
			return result;
		}
		// Steps 16 bytes per entry; a 48-byte value gives three entries at offsets 0, 16 and 32.
		for (int offset = 0; data.length > offset; offset += 16) {
			String methodKey = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset));
			String branchName = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, offset + 4));
			long timestamp = ByteArrayUtils.getLongFromByteArray(data, offset + 8);
			result.put(methodKey, new CommitDescriptor(branchName, timestamp));
		}
		return result;
	}

	@Override
	public void performRollback(Map<String, @org.checkerframework.checker.nullness.qual.Nullable Long> timestampByBranch,
			UUID rollbackId) throws StorageException {
		this.store.setAllowRangeQueries(true);
		List<byte[]> keysToDelete = Collections.synchronizedList(new ArrayList<>());
		for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
			String branch = branchAndTimestamp.getKey();
			// Unboxing throws NullPointerException if this branch maps to null.
			long timestamp = branchAndTimestamp.getValue();
			// Scans by the 4-byte branch id prefix; the timestamp is read from bytes 4 to 11 of
			// each key.
			this.store.scan(ByteArrayUtils.intToByteArray(this.store.getAbbreviator().abbreviate(branch)),
					(key, ignored) -> {
						CommitDescriptor keyCommit = new CommitDescriptor(branch, ByteArrayUtils.getLongFromByteArray(key, 4));
						// Strictly greater, so entries at the rollback timestamp survive.
						if (keyCommit.getTimestamp() > timestamp) {
							keysToDelete.add(key);
						}
					});
		}
		// Removal runs after all scans, so deleting keys does not disturb a scan in progress.
		this.store.remove(keysToDelete);
	}
}
