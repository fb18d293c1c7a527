/*
 * Writes an SAP connection's state and message into a global status index, keyed by the connection
 * id, and logs storage failures instead of throwing them. The NO_OP subclass builds one in-memory
 * index layer when the class loads and overrides setStatus to discard every update.
 */
package com.melnevo.index.repository;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class that handles persisting the current state of the connection to an SAP system.
 */
public class SapConnectionStatusPersister {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String sapConnectionId;
	private final IndexLayer indexLayer;

	/** NO_OP instance that does not persist any status. */
	@VisibleForTesting
	public static final SapConnectionStatusPersister NO_OP = new SapConnectionStatusPersister("", new Supplier<IndexLayer>() {

		@Override
		public IndexLayer get() {
			// The same broker instance feeds both the cache provider and the index layer.
			LocalMessageBroker broker = new LocalMessageBroker();

			return new IndexLayer(new InMemoryStorageSystemProvider(),
					StorageCacheRegistry.createCacheProvider(broker),
					broker);
		}
	}.get()) {

		// Because this override skips the store entirely, the in-memory layer built above is never
		// written.
		@Override
		public void setStatus(SapConnectionStatusIndex.ESapConnectionState status, String message) {
			/* no op. */
		}
	};

	/** Constructor. */
	public SapConnectionStatusPersister(String sapConnectionId, IndexLayer indexLayer) {
		this.sapConnectionId = sapConnectionId;
		this.indexLayer = indexLayer;
	}

	/** Set the status of the current SAP connection. */
	public void setStatus(SapConnectionStatusIndex.ESapConnectionState status, String message) {
		try {
			// The global index is opened anew on each call, so no index handle is held between
			// updates.
			indexLayer.openGlobalIndex(SapConnectionStatusIndex.class).setStatus(sapConnectionId, status, message);
		} catch (StorageException e) {
			// Only StorageException is caught here, so callers carry on after a failed write;
			// other runtime exceptions still propagate.
			LOGGER.error("Could not save status of connection to SAP system, " + sapConnectionId + ": " + e);
		}
	}
}
