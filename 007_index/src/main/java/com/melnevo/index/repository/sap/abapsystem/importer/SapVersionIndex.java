package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Tracks the AS ABAP, basis and connector versions for each connection.
 */
@Index(name = "sap-versions", options = {EStorageOption.BACKUP})
public class SapVersionIndex implements IGlobalIndex {

	// All three prefixes must stay a single distinct character. Connection IDs are taken with
	// substring(1), and getVersionFrequency relies on the same literal letters.
	private static final String AS_ABAP_VERSION_KEY_PREFIX = "A";

	private static final String BASIS_VERSION_KEY_PREFIX = "B";

	private static final String CONNECTOR_VERSION_KEY_PREFIX = "C";

	private final ValueIndex<String> delegate;

	public SapVersionIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/**
	 * Sets the version for the given SAP connection ID. Will overwrite existing values.
	 */
	public void setVersion(String connectionId, SapVersion version) throws StorageException {
		var values = new PairList<String, String>();
		values.add(AS_ABAP_VERSION_KEY_PREFIX + connectionId, version.getApplicationServerVersion());
		values.add(BASIS_VERSION_KEY_PREFIX + connectionId, version.getBasisVersion());
		values.add(CONNECTOR_VERSION_KEY_PREFIX + connectionId, version.getConnectorVersion());
		delegate.setValues(values);
	}

	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// This strips the one-letter prefix from all three keys per connection, so each connection
		// ID appears once in the set.
		var storedIds = delegate.getAllKeys().stream()
				.map(key -> key.substring(1))
				.collect(Collectors.toSet());
		// After this, only IDs that are no longer retained are left; all three of their keys are
		// removed, including keys that were never stored.
		storedIds.removeAll(connectionIdsToRetain);
		var keysToRemove = new ArrayList<String>();
		for (var systemId : storedIds) {
			keysToRemove.add(AS_ABAP_VERSION_KEY_PREFIX + systemId);
			keysToRemove.add(BASIS_VERSION_KEY_PREFIX + systemId);
			keysToRemove.add(CONNECTOR_VERSION_KEY_PREFIX + systemId);
		}
		delegate.removeValues(keysToRemove);
	}

	/**
	 * Returns all stored versions mapped by their configuration ID.
	 * Missing versions will be set to {@link SapVersion#UNKNOWN}.
	 */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		var values = new TwoDimHashMap<String, String, String>();
		// The entries are grouped by connection ID and then by the prefix letter, so key "Bxyz"
		// goes to connection "xyz" under "B".
		delegate.getAllEntries().forEach(
				entry -> values.putValue(extractConnectionId(entry), entry.getFirst().substring(0, 1),
						entry.getSecond()));

		Map<String, SapVersion> result = new HashMap<>();
		values.getFirstKeys().forEach(connectionId -> {
			UnmodifiableMap<String, String> versionsForSystem = values.getSecondMap(connectionId);
			// A connection with only some keys stored still gets an entry, and any missing part is
			// filled with UNKNOWN.
			result.put(connectionId, new SapVersion(
					versionsForSystem.getOrDefault(AS_ABAP_VERSION_KEY_PREFIX, SapVersion.UNKNOWN),
					versionsForSystem.getOrDefault(BASIS_VERSION_KEY_PREFIX, SapVersion.UNKNOWN),
					versionsForSystem.getOrDefault(CONNECTOR_VERSION_KEY_PREFIX, SapVersion.UNKNOWN)));
		});
		return result;
	}

	private static String extractConnectionId(Pair<String, String> storageKeyValue) {
		return storageKeyValue.getFirst().substring(1);
	}

	/**
	 * Get how often each AS ABAP version was set for all connections.
	 */
	public CounterSet<String> getAbapVersionFrequency() throws StorageException {
		return getVersionFrequency("A");
	}

	/**
	 * Get how often each basis version was set for all connections.
	 */
	public CounterSet<String> getBasisVersionFrequency() throws StorageException {
		return getVersionFrequency("B");
	}

	/**
	 * Get how often each connector version was set for all connections.
	 */
	public CounterSet<String> getConnectorVersionFrequency() throws StorageException {
		return getVersionFrequency("C");
	}

	/**
	 * Build value -&gt; frequency map based on the given key prefix.
	 */
	private CounterSet<String> getVersionFrequency(String prefix) throws StorageException {
		// Every stored connection counts once per prefix, and missing values are not counted as
		// UNKNOWN here.
		CounterSet<String> versionFrequency = new CounterSet<>();
		for (var version : delegate.getEntriesStartingWith(prefix)) {
			versionFrequency.inc(version.getSecond());
		}
		return versionFrequency;
	}

}
