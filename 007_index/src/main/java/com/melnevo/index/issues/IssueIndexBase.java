package com.melnevo.index.issues;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IStorageKeyTranslatingIndex;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A melnevo issue index.
 * 
 * Please handle ids with care when implementing your concrete issue subclass: The ids of the issues are assumed to be
 * of the following form:
 * 
 * "ConnectorId|IssueId". The easiest way to ensure this is by using MelnevoIssueId's
 * 
 * 
 * @param <T>
 *            a concrete subclass of {@link MelnevoIssue} which contains all relevant data for your issue type
 */
public abstract class IssueIndexBase<T extends MelnevoIssue> implements IProjectIndex, IStorageKeyTranslatingIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each delegate gets its own partition of the one store, so issue values, last-change
	 * timestamps and connector ids never share a key space; resolveToPublicKeys relies on this to
	 * tell them apart.
	 */
	private final DelegatingPartitionStore valueStore;
	private final ValueIndex<T> valueDelegate;

	/**
	 * Special index used to track the last change recorded for a specific connector ID
	 */
	private final DelegatingPartitionStore lastChangeTimestampStore;
	/**
	 * Keyed by connector id; a missing entry means no last change is recorded and reads as an
	 * empty OptionalLong.
	 */
	private final SimpleCrudIndex<String, Long> lastChangeTimestampDelegate;

	/**
	 * Keyset index which stores every connectorId it has seen.
	 */
	private final DelegatingPartitionStore storedConnectorIdsStore;
	/**
	 * Only grows: removing issues never removes a connector id, so a connector stays listed even
	 * after all its issues are gone.
	 */
	private final KeysOnlyIndex storedConnectorIdsDelegate;

	protected IssueIndexBase(IStore store) {
		// The partition names must stay stable, since changing one would leave existing data under
		// the old prefix unread.
		this.valueStore = new DelegatingPartitionStore(store, "values");
		this.valueDelegate = ValueIndex.forSerializable(valueStore);

		lastChangeTimestampStore = new DelegatingPartitionStore(store, "last-change-timestamp");
		this.lastChangeTimestampDelegate = new SimpleCrudIndex<>(lastChangeTimestampStore, ISerializer.forString(),
				ISerializer.forLong());

		storedConnectorIdsStore = new DelegatingPartitionStore(store, "connector-ids");
		storedConnectorIdsDelegate = new KeysOnlyIndex(storedConnectorIdsStore);
	}

	/**
	 * Returns the issue identified by the given internal id, or null, if no such issue exists.
	 */
	public @Nullable T getIssue(@NonNull MelnevoIssueId id) throws StorageException {
		// Lookup goes by the "connector|issue" internal string, the same form setIssue stores
		// under.
		CCSMAssert.isNotNull(id, () -> String.format("Expected \"%s\" to be not null", "id"));
		return getIssueForInternalId(id.getInternalId());
	}

	/**
	 * Returns the issue identified by the internal id, or null, if no such issue exists.
	 */
	public @Nullable T getIssueForInternalId(@NonNull String internalId) throws StorageException {
		return valueDelegate.getValue(internalId);
	}

	/**
	 * Returns all issues in the same order as the list of ids, with <code>null</code> value in case an id is not found.
	 */
	public @NonNull List<@Nullable T> getIssues(@NonNull Collection<@NonNull MelnevoIssueId> ids)
			throws StorageException {
		CCSMAssert.isNotNull(ids, () -> String.format("Expected \"%s\" to be not null", "ids"));
		// A list collector keeps the input order, so the result lines up position by position with
		// the ids passed in.
		return getIssuesForInternalIds(toInternalIds(ids, Collectors.toList()));
	}

	/**
	 * Returns all issues in the same order as the list of internal ids, with <code>null</code> value in case an id is
	 * not found.
	 */
	public @NonNull List<@Nullable T> getIssuesForInternalIds(@NonNull Collection<@NonNull String> internalIds)
			throws StorageException {
		CCSMAssert.isNotNull(internalIds, () -> String.format("Expected \"%s\" to be not null", "internalIds"));
		// An unchecked cast: a List of any other element type would only fail later, when its
		// elements are read.
		if (internalIds instanceof List) {
			// Avoid copying when the ids are already a list
			return valueDelegate.getValues((List<String>) internalIds);
		}
		return valueDelegate.getValues(new ArrayList<>(internalIds));
	}

	/**
	 *
	 * @param externalId the id of an issue as shown in Melnevo or in the connected issue tracker or requirements
	 *                   management system.
	 * @return The MelnevoIssues imported from the issue tracker with this ID. This method may return multiple issues,
	 *         if the same issue tracker is connected more than once and the same external ID exists in more than one
	 *         connected issue tracker.
	 */
	public @NonNull List<@NonNull T> getIssuesForExternalId(@NonNull String externalId) throws StorageException {
		return getIssuesForInternalOrExternalId(externalId, false);
	}

	/**
	 * Given the possible results from {@link #getPossibleIds(String, boolean)}, returns the matching issues.
	 *
	 * @see #getPossibleIds(String, boolean)
	 */
	public @NonNull List<@NonNull T> getIssuesForInternalOrExternalId(@NonNull String internalOrExternalId,
			boolean internalIdExpected) throws StorageException {
		List<MelnevoIssueId> possibleIds = getPossibleIds(internalOrExternalId, internalIdExpected);
		// Null results for unknown ids are dropped, so an id matching no connector yields an empty
		// list rather than nulls.
		return getIssues(possibleIds).stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

	/**
	 * Given an id which is either a) in the internal id style ("$connector|$externalId") or b) a raw external id, list
	 * all matching issue ids.
	 * <p>
	 * If the given ID is in internal style (a), list only this one id. If the ID is a raw external id (b), return a
	 * list of the ids for all known connectors: All issue trackers may contain this external ID, so return all their
	 * internal IDs.
	 *
	 * @param internalOrExternalId  an id either in internal format or as raw external ID
	 * @param internalIdExpected    indicates whether an internal id is expected. If so, a warning is logged in case
	 *                              the id is not in the internal format.
	 * @throws StorageException
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getPossibleIds(String internalOrExternalId,
			boolean internalIdExpected) throws StorageException {
		// An id already in "connector|issue" form maps to exactly one candidate, and the connector
		// list is not consulted.
		if (MelnevoIssueId.isValidInternalId(internalOrExternalId)) {
			// easy case, the id is given in new format
			return List.of(MelnevoIssueId.fromInternalId(internalOrExternalId));
		}

		if (internalIdExpected) {
			LOGGER.warn(
					"Services should be migrated to use the new issueId format. {}",
					"The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".");
		}

		// A raw external id is tried against every connector ever stored; with connectors "a" and
		// "b", "TS-1" becomes "a|TS-1" and "b|TS-1". With no connectors stored the result is
		// empty.
		return getAllConnectorIds().stream().map(connectorId -> new MelnevoIssueId(connectorId, internalOrExternalId))
				.collect(Collectors.toList());
	}

	/** Stores the given issue with its Id serialized to a string */
	public void setIssue(@NonNull T issue) throws StorageException {
		CCSMAssert.isNotNull(issue, () -> String.format("Expected \"%s\" to be not null", "issue"));
		// The connector id is recorded after the value, so a failure in between leaves an issue
		// whose connector is not listed and which raw external id lookups will miss.
		valueDelegate.setValue(issue.getIdAsString(), issue);
		addConnectorId(issue.getId().getConnectorId());
	}

	/**
	 * Stores the given issues with their Ids serialized to a string.
	 */
	public void setIssues(@NonNull Collection<@NonNull T> issues) throws StorageException {
		CCSMAssert.isNotNull(issues, () -> String.format("Expected \"%s\" to be not null", "issues"));
		valueDelegate.setValues(issues.stream().map(issue -> new Pair<>(issue.getIdAsString(), issue))
				.collect(PairList.toPairList()));

		// Collecting into a set stores each connector id once, however many issues share it.
		Set<String> connectorIds = issues.stream().map(MelnevoIssue::getId).map(MelnevoIssueId::getConnectorId)
				.collect(Collectors.toSet());
		for (String connectorId : connectorIds) {
			addConnectorId(connectorId);
		}
	}

	/** Returns the complete list of issues stored in this index */
	public @NonNull List<@NonNull T> getAllIssues() throws StorageException {
		return valueDelegate.getAllEntries().extractSecondList();
	}

	/** Returns the list of all MelnevoIssueId stored in this index. */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeys() throws StorageException {
		List<String> allKeys = valueDelegate.getAllKeys();
		return toMelnevoIssueIds(allKeys, Collectors.toList());
	}

	/** Returns the list of all keys as string stored in this index. */
	public @NonNull List<@NonNull String> getAllKeysAsString() throws StorageException {
		return valueDelegate.getAllKeys();
	}

	/** Returns the list of all keys belonging to the given connector. */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysForConnector(@NonNull String connectorId)
			throws StorageException {
		// An empty issue prefix, after the null default, matches every issue of the connector.
		return getAllKeysStartingWith(connectorId, null);
	}

	/**
	 * Returns the list of all keys belonging to the given connector and whose part following the first '|' delimiter
	 * starts with the given prefix.
	 */
	public @NonNull List<@NonNull MelnevoIssueId> getAllKeysStartingWith(@NonNull String connectorId,
																		   @Nullable String issuePrefix) throws StorageException {
		// An empty connector id would make the prefix match keys of every connector, so it is
		// rejected.
		CCSMAssert.isNotEmpty(connectorId, () -> String.format("Expected \"%s\" to be not empty", "connectorId"));
		issuePrefix = StringUtils.emptyIfNull(issuePrefix);

		// The prefix search is done on the "connector|prefix" string; with connector "c1" and
		// prefix "TS" it also returns "c1|TS-1" and "c1|TSX-2".
		return toMelnevoIssueIds(
				valueDelegate.getKeysStartingWith(MelnevoIssueId.computeInternalId(connectorId, issuePrefix)),
				Collectors.toList());
	}

	/**
	 * Add the given connector id to the index.
	 */
	private void addConnectorId(String connectorId) throws StorageException {
		storedConnectorIdsDelegate.storeKey(connectorId);
	}

	public @NonNull List<@NonNull String> getAllConnectorIds() throws StorageException {
		return storedConnectorIdsDelegate.listKeys();
	}

	public @NonNull OptionalLong getLastChange(@NonNull String connectorId) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));
		return lastChangeTimestampDelegate.get(connectorId).map(OptionalLong::of).orElseGet(OptionalLong::empty);
	}

	public void setLastChange(@NonNull String connectorId, @Nullable Long lastChange) throws StorageException {
		CCSMAssert.isNotNull(connectorId, () -> String.format("Expected \"%s\" to be not null", "connectorId"));
		// Passing null clears the stored timestamp rather than storing a null value.
		if (lastChange == null) {
			lastChangeTimestampDelegate.remove(connectorId);
		} else {
			lastChangeTimestampDelegate.put(connectorId, lastChange);
		}
	}

	public Set<MelnevoIssueId> getContainedKeys(Collection<MelnevoIssueId> issueIds) throws StorageException {
		// Ids are converted to internal strings for the lookup and back afterwards, so only ids in
		// valid internal form survive the round trip.
		Set<String> containedKeys = valueDelegate.getContainedKeys(toInternalIds(issueIds, Collectors.toList()));
		return toMelnevoIssueIds(containedKeys, Collectors.toSet());
	}

	public void removeIssues(Collection<MelnevoIssueId> keys) throws StorageException {
		// Connector ids and last-change timestamps are left untouched.
		valueDelegate.removeValues(toInternalIds(keys, Collectors.toList()));
	}

	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) throws IllegalArgumentException {
		Set<StorageKey> result = new HashSet<>();

		for (StorageKey key : keys) {
			byte[] rawKey = key.getKey();
			// Value keys have their partition prefix stripped so callers see issue ids; timestamp
			// and connector-id keys are internal bookkeeping and are skipped; any other key
			// belongs to another index and is an error.
			if (valueStore.isFromThisPartition(rawKey)) {
				result.add(new StorageKey(valueStore.getOriginalKey(rawKey)));
			} else if (lastChangeTimestampStore.isFromThisPartition(rawKey)
					|| storedConnectorIdsStore.isFromThisPartition(rawKey)) {
				continue;
			} else {
				throw new IllegalArgumentException("The key '%s' is not associated with this index.".formatted(key));
			}
		}
		return result;
	}

	@Override
	public KeyDelta resolveDelta(KeyDelta delta) {
		// Both sides of the delta are translated the same way, so bookkeeping-only changes give an
		// empty delta.
		return new KeyDelta(resolveToPublicKeys(delta.getAddedOrChangedKeys()),
				resolveToPublicKeys(delta.getDeletedKeys()));
	}

	private static <T extends Collection<String>> T toInternalIds(Collection<MelnevoIssueId> issueIds,
			Collector<String, ?, T> collector) {
		return issueIds.stream().map(MelnevoIssueId::getInternalId).collect(collector);
	}

	private static <T extends Collection<MelnevoIssueId>> T toMelnevoIssueIds(Collection<String> internalIds,
			Collector<MelnevoIssueId, ?, T> collector) {
		return internalIds.stream().map(MelnevoIssueId::fromInternalId).collect(collector);
	}
}
