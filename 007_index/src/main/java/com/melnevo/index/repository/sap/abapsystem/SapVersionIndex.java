package com.melnevo.index.repository.sap.abapsystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps track of the SAP versions.
 */
@Index(name = "sap-versions", options = EStorageOption.BACKUP)
public class SapVersionIndex implements IGlobalIndex {

	/** Prefix key for ABAP version */
	private static final String ABAP_VERSION_KEY_PREFIX = "A";

	/** Prefix key for connector version */
	private static final String CONNECTOR_VERSION_KEY_PREFIX = "C";

	/** The delegate. */
	private final ValueIndex<String> delegate;

	/** Constructor. */
	public SapVersionIndex(IStore store) {
		delegate = ValueIndex.forString(store);
	}

	/** Adds an entry for a connection id. */
	public void setVersion(String connectionId, SapVersion version) throws StorageException {
		PairList<String, String> values = new PairList<>();
		values.add(ABAP_VERSION_KEY_PREFIX + connectionId, version.getAbapVersion());
		values.add(CONNECTOR_VERSION_KEY_PREFIX + connectionId, version.getConnectorVersion());
		delegate.setValues(values);
	}

	/** Removes all entries for connectionIds which are not in the given set. */
	public void removeDeletedSapConnections(Set<String> connectionIdsToRetain) throws StorageException {
		// Every key is a one-character prefix plus the connection id, so dropping the first
		// character yields the id; an id stored under both prefixes collapses to one entry.
		Set<String> storedIds = delegate.getAllKeys().stream().map(key -> key.substring(1)).collect(Collectors.toSet());
		// What remains are ids no longer configured; an empty retain set removes every stored
		// connection.
		storedIds.removeAll(connectionIdsToRetain);

		List<String> keysToRemove = new ArrayList<>();
		// Both prefixed keys are removed for each id, even if only one of them was stored.
		for (String systemId : storedIds) {
			keysToRemove.add(ABAP_VERSION_KEY_PREFIX + systemId);
			keysToRemove.add(CONNECTOR_VERSION_KEY_PREFIX + systemId);
		}

		delegate.removeValues(keysToRemove);
	}

	/** Returns the version mapped by the connection id. */
	public Map<String, SapVersion> getVersionsByConnectionId() throws StorageException {
		// Collectors.toMap throws on duplicate keys, which cannot occur because each prefixed key
		// is unique in the store.
		Map<String, String> abapVersionByConnectionId = delegate.getEntriesStartingWith(ABAP_VERSION_KEY_PREFIX)
				.stream().collect(Collectors.toMap(SapVersionIndex::extractConnectionId, ImmutablePair::getSecond));

		Map<String, String> connectorVersionByConnectionId = delegate
				.getEntriesStartingWith(CONNECTOR_VERSION_KEY_PREFIX).stream()
				.collect(Collectors.toMap(SapVersionIndex::extractConnectionId, ImmutablePair::getSecond));

		Map<String, SapVersion> result = new HashMap<>();
		// Only ids with an ABAP entry produce a result; a missing connector entry yields null,
		// which SapVersion turns into UNKNOWN.
		abapVersionByConnectionId.forEach(
				(id, abapVersion) -> result.put(id, new SapVersion(abapVersion, connectorVersionByConnectionId.get(id))));
		return result;
	}

	/**
	 * Extracts the connection id from the storage key by stripping the one-character
	 * prefix.
	 */
	private static String extractConnectionId(Pair<String, String> storageKeyValue) {
		// Relies on both prefixes being exactly one character long; a longer prefix would leave
		// part of it in the id.
		return storageKeyValue.getFirst().substring(1);
	}

	/** Returns how often a version is set. */
	public CounterSet<String> getAbapVersionFrequency() throws StorageException {
		return getVersionFrequency(ABAP_VERSION_KEY_PREFIX);
	}

	/** Returns how often a version is set. */
	public CounterSet<String> getConnectorVersionFrequency() throws StorageException {
		return getVersionFrequency(CONNECTOR_VERSION_KEY_PREFIX);
	}

	/** Returns how often a version is set. */
	private CounterSet<String> getVersionFrequency(String prefix) throws StorageException {
		CounterSet<String> versionFrequency = new CounterSet<>();
		// Counts each stored connection once per value, e.g. three connections at the same version
		// give that version a count of three.
		for (Pair<String, String> version : delegate.getEntriesStartingWith(prefix)) {
			versionFrequency.inc(version.getSecond());
		}
		return versionFrequency;
	}
}
