/*
 * Rewrites each key of the project-level "external-properties" store so the id after its partition
 * prefix is tagged as a violation ("v$") or a finding ("f$"), while the value passes through
 * unchanged. migrate picks the partition by prefix, either "p" or "d", and throws StorageException
 * for a key with neither. migratePartitionKeyValue strips that prefix, classifies the remaining id
 * and rebuilds the key as the prefix plus the tagged id.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * This migration changes the external properties to use keys that distinguish violations from findings.
 */
@ThreadSafe
public class MigrateVersion208ExternalProperties implements IPointwiseStorageMigrator {
	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		byte[] propertiesPrefix = DelegatingPartitionStore.buildStoragePathPrefix("p");
		byte[] dueDatePrefix = DelegatingPartitionStore.buildStoragePathPrefix("d");
		if (ByteArrayUtils.isPrefix(propertiesPrefix, key)) {
			return migratePartitionKeyValue(key, value, propertiesPrefix);
		}
		if (ByteArrayUtils.isPrefix(dueDatePrefix, key)) {
			return migratePartitionKeyValue(key, value, dueDatePrefix);
		}
		// Keys outside both partitions are treated as an error instead of being copied unchanged.
		throw new StorageException("Expected partition prefix in key, but got " + StringUtils.bytesToString(key));
	}

	/** Migrate the key given a keyPrefix using the delegating partition store prefix scheme. */
	private static PairList<byte[], byte[]> migratePartitionKeyValue(byte[] key, byte[] value, byte[] partitionPrefix) {
		byte[] keyWithoutPartitionPrefix = ByteArrayUtils.removePrefix(partitionPrefix, key);
		String keyWithoutPartitionPrefixString = StringUtils.bytesToString(keyWithoutPartitionPrefix);
		String migratedKeyString;
		// Ids containing "#-#" count as violations. With prefix P, the key P+"a#-#b" becomes
		// P+"v$a#-#b", while P+"123" becomes P+"f$123".
		if (keyWithoutPartitionPrefixString.contains("#-#")) {
			migratedKeyString = makeViolationKey(keyWithoutPartitionPrefixString);
		} else {
			migratedKeyString = makeFindingKey(keyWithoutPartitionPrefixString);
		}
		// The result is a single pair: the same partition prefix followed by the tagged id bytes,
		// paired with the original value.
		return PairList.from(ByteArrayUtils.concat(new byte[][] { partitionPrefix,
				StringUtils.stringToBytes(migratedKeyString) }), value);
	}

	private static String makeViolationKey(String violationId) {
		return "v$" + violationId;
	}

	private static String makeFindingKey(String findingId) {
		return "f$" + findingId;
	}

	@Override
	public String getStoreName() {
		return "external-properties";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V208;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.PROJECT;
	}

}
