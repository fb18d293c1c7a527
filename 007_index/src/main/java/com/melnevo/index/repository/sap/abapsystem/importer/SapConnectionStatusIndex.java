package com.melnevo.index.repository.sap.abapsystem.importer;

import com.melnevo.index.repository.status.ProjectConnectorStatus;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Tracks the status and status message of each SAP connection.
 */
@Index(name = "sap-connection-state", options = {})
public class SapConnectionStatusIndex implements IGlobalIndex {

	// Each connection uses two keys: this one-letter prefix plus the connection ID for the state,
	// and the other prefix plus the ID for the message. Both prefixes must stay one character long
	// because IDs are recovered with substring(1).
	private static final String CONNECTOR_STATE_KEY_PREFIX = "S";

	private static final String CONNECTOR_STATE_MESSAGE_KEY_PREFIX = "M";

	private final ValueIndex<String> delegate;

	public SapConnectionStatusIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/**
	 * Persists the current status for the given SAP connection and which error occurred.
	 * Will overwrite existing state.
	 */
	public void setStatus(
			String sapConnectionId,
			ESapConnectionState status,
			String message
	) throws StorageException {
		PairList<String, String> values = new PairList<>();
		// State and message are written together in one call, so an existing message is always
		// replaced, including by the new value when it is null.
		values.add(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId, status.name());
		values.add(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId, message);
		delegate.setValues(values);
	}

	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// Removing the one-character prefix from the state key and from the message key gives the
		// same ID, so the set ends up with each connection once.
		var storedIds = delegate.getAllKeys().stream()
				.map(key -> key.substring(1))
				.collect(Collectors.toSet());
		storedIds.removeAll(connectionIdsToRetain);
		var keysToRemove = new ArrayList<String>();
		for (var sapConnectionId : storedIds) {
			keysToRemove.add(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId);
			keysToRemove.add(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId);
		}
		delegate.removeValues(keysToRemove);
	}

	/**
	 * Retrieves the persisted state for the given SAP connection.
	 *
	 * @return the state or null if no state has been stored yet
	 */
	public @Nullable Pair<ESapConnectionState, @Nullable String> getStatus(String sapConnectionId)
			throws StorageException {
		String value = delegate.getValue(CONNECTOR_STATE_KEY_PREFIX + sapConnectionId);
		if (value == null) {
			return null;
		}

		var message = delegate.getValue(CONNECTOR_STATE_MESSAGE_KEY_PREFIX + sapConnectionId);
		// valueOf throws if the stored name no longer matches a constant, for example after a
		// state is renamed.
		return Pair.createPair(ESapConnectionState.valueOf(value), message);
	}

	/**
	 * Connection state enum used for transition.
	 */
	public enum ESapConnectionState {
		/**
		 * Initial state if import has not been executed previously.
		 */
		INITIAL,

		/**
		 * Import was successful.
		 */
		HEALTHY,

		/**
		 * Import failed.
		 */
		ERROR;

		/**
		 * Converts the connection state to a
		 * {@link ProjectConnectorStatus.EConnectorStatus} used to be displayed in
		 * the UI.
		 */
		public ProjectConnectorStatus.@NonNull EConnectorStatus convertToProjectConnectorStatus() {
			return switch (this) {
				case INITIAL -> ProjectConnectorStatus.EConnectorStatus.INIT;
				case HEALTHY -> ProjectConnectorStatus.EConnectorStatus.HEALTHY;
				case ERROR -> ProjectConnectorStatus.EConnectorStatus.ERROR;
			};
		}
	}

}
