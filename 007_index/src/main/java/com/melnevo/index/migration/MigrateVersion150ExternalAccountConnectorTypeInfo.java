/*
 * Brings stored external accounts up to storage version 150 in the global "external-credentials"
 * store. Each value is LZ4-decompressed and deserialized. When it has no connector type info, the
 * credentials are rebuilt with an empty ConnectorTypeInfo, keeping name, URI, user name and
 * password. Entries that already carry the info pass through untouched under the same key.
 */
package com.melnevo.index.migration;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds empty connector type information to stored external accounts that have none.
 */
@ThreadSafe
public class MigrateVersion150ExternalAccountConnectorTypeInfo implements IPointwiseStorageMigrator {

	@Override
	public String getStoreName() {
		return "external-credentials";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V150;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		ExternalCredentials credentials = (ExternalCredentials) StorageUtils.deserialize(LZ4Utils.decompress(value));
		if (credentials.connectorTypeInfo == null) {
			ExternalCredentials newValue = new ExternalCredentials(credentials.credentialsName, credentials.uri,
					credentials.username, credentials.password, new ExternalCredentials.ConnectorTypeInfo());
			// The constructor call carries no last-change user or timestamp, so they are copied
			// here to keep them on the rewritten record.
			newValue.setLastChangeInformation(credentials.getLastChangeUser(), credentials.getLastChangeTimestamp());
			return PairList.from(key, LZ4Utils.compress(StorageUtils.serialize(newValue)));
		}
		// Returning the original bytes avoids re-serializing and recompressing records that need
		// no change.
		return PairList.from(key, value);
	}

}
