package com.melnevo.index.external.properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Stores due dates and generic key-value properties attached to external findings and violations.
 */
@Index(name = ExternalPropertiesIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ExternalPropertiesIndex implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-properties";

	/** Partition name for due dates. */
	private static final String DUE_DATE_PARTITION = "d";

	/** Partition name for generic properties. */
	private static final String GENERIC_PARTITION = "p";

	/** Prefix separator. */
	private static final String PREFIX_SEPARATOR = "$";

	/** Prefix for finding keys. */
	private static final String FINDING_KEY_PREFIX = "f" + PREFIX_SEPARATOR;

	/** Prefix for violation properties. */
	private static final String VIOLATION_KEY_PREFIX = "v" + PREFIX_SEPARATOR;

	/**
	 * Delegate for due date storage.
	 */
	private final ValueIndex<Long> dueDateDelegate;

	/**
	 * Delegate for generic string property storage.
	 */
	private final ValueIndex<PairList<String, String>> genericPropertiesDelegate;

	/**
	 * Constructor.
	 */
	public ExternalPropertiesIndex(IStore store) {
		// Both delegates wrap the same store, each in its own partition, so due dates and generic
		// properties never share a key space.
		this.dueDateDelegate = ValueIndex
				.forLong(new DelegatingPartitionStore(store, DUE_DATE_PARTITION));
		this.genericPropertiesDelegate = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, GENERIC_PARTITION));
	}

	/**
	 * Returns the finding ids for which due dates are currently stored.
	 */
	public List<String> getAllIdsForFindingDueDates() throws StorageException {
		List<String> findingKeys = dueDateDelegate.getKeysStartingWith(FINDING_KEY_PREFIX);
		// Strips "f$", e.g. key "f$abc" yields id "abc".
		return findingKeys.stream().map(findingKey -> findingKey.substring(FINDING_KEY_PREFIX.length())).toList();
	}

	/**
	 * Returns the finding ids for which generic properties are currently stored.
	 */
	public List<String> getAllIdsForFindingGenericProperties() throws StorageException {
		List<String> findingKeys = genericPropertiesDelegate.getKeysStartingWith(FINDING_KEY_PREFIX);
		return findingKeys.stream().map(findingKey -> findingKey.substring(FINDING_KEY_PREFIX.length())).toList();
	}

	/**
	 * Returns the due date assigned to the given finding. Returns null if the finding has no assigned due date.
	 */
	public @Nullable Long getFindingDueDate(String findingId) throws StorageException {
		return dueDateDelegate.getValue(makeFindingKey(findingId));
	}

	/**
	 * Given a finding id, sets the associated due date value.
	 */
	public void setFindingDueDate(String findingId, long dueDate) throws StorageException {
		// Overwrites any due date already stored for this finding.
		dueDateDelegate.setValue(makeFindingKey(findingId), dueDate);
	}

	/**
	 * Given multiple finding ids and the due dates they map to, sets all associated due date values at once.
	 */
	public void setFindingDueDates(Map<String, Long> dueDates) throws StorageException {
		setDueDates(dueDates, ExternalPropertiesIndex::makeFindingKey);
	}

	/**
	 * Given a finding id, deletes the associated due date value.
	 */
	public void deleteFindingDueDate(String findingId) throws StorageException {
		dueDateDelegate.removeValue(makeFindingKey(findingId));
	}

	/**
	 * Given a finding id, returns the associated generic properties. If no associated value is found, an empty
	 * {@link PairList} is returned.
	 */
	public PairList<String, String> getFindingGenericProperties(String findingId) throws StorageException {
		// Absent entries give a new empty list rather than null.
		return Objects.requireNonNullElseGet(genericPropertiesDelegate.getValue(makeFindingKey(findingId)),
				PairList::new);
	}

	/**
	 * Given a finding id, sets and overwrites the associated generic properties.
	 */
	public void setFindingGenericProperties(String findingId, PairList<String, String> properties)
			throws StorageException {
		genericPropertiesDelegate.setValue(makeFindingKey(findingId), properties);
	}

	/**
	 * Given multiple finding ids and their associated generic properties, sets and overwrites all associated properties at
	 * once.
	 */
	public void setFindingGenericPropertiesMultiple(Map<String, Map<String, String>> properties)
			throws StorageException {
		setGenericPropertiesMultiple(properties, ExternalPropertiesIndex::makeFindingKey);
	}

	/**
	 * Given a finding id, deletes the associated generic properties.
	 */
	public void deleteFindingGenericProperties(String findingId) throws StorageException {
		genericPropertiesDelegate.removeValue(makeFindingKey(findingId));
	}

	/**
	 * Given several finding ids, returns a {@link Map} with all finding ids that are present in this
	 * {@link ExternalPropertiesIndex} mapped to their associated due dates.
	 */
	public Map<String, Long> getFindingDueDates(Collection<String> ids) throws StorageException {
		return getDueDates(ids, ExternalPropertiesIndex::makeFindingKey);
	}

	/**
	 * Given several finding ids, returns a {@link Map} with all finding ids mapped to their associated generic properties.
	 * If no generic properties are found for a given finding id, an empty {@link Map} is returned for that id.
	 */
	public Map<String, Map<String, String>> getFindingGenericPropertiesMultiple(Collection<String> ids)
			throws StorageException {
		return getGenericProperties(ids, ExternalPropertiesIndex::makeFindingKey);
	}

	/**
	 * Given several finding ids, returns a {@link Map} with all finding ids mapped to their associated due dates and
	 * generic properties.
	 */
	public Map<String, ExternalProperties> getFindingGenericPropertiesAndDueDates(Collection<String> ids)
			throws StorageException {
		return getMultipleProperties(ids, ExternalPropertiesIndex::makeFindingKey);
	}

	/**
	 * Given a finding id, returns its internal key with key prefix.
	 */
	private static String makeFindingKey(String findingId) {
		// The "f$" and "v$" prefixes keep finding and violation entries apart within each
		// partition, so the same id can be stored once for each kind.
		return FINDING_KEY_PREFIX + findingId;
	}

	/* VIOLATION METHODS */

	/**
	 * Returns the violation ids for which due dates are currently stored.
	 */
	public List<String> getAllIdsForViolationDueDates() throws StorageException {
		List<String> violationKeys = dueDateDelegate.getKeysStartingWith(VIOLATION_KEY_PREFIX);
		// Strips "v$", e.g. key "v$42" yields id "42".
		return violationKeys.stream().map(key -> key.substring(VIOLATION_KEY_PREFIX.length())).toList();
	}

	/**
	 * Returns the violation ids for which generic properties are currently stored.
	 */
	public List<String> getAllIdsForViolationGenericProperties() throws StorageException {
		List<String> violationKeys = genericPropertiesDelegate.getKeysStartingWith(VIOLATION_KEY_PREFIX);
		return violationKeys.stream().map(key -> key.substring(VIOLATION_KEY_PREFIX.length())).toList();
	}

	/**
	 * Returns the due date assigned to the given violation. Returns null if the violation has no assigned due date.
	 */
	public @Nullable Long getViolationDueDate(String violationId) throws StorageException {
		return dueDateDelegate.getValue(makeViolationKey(violationId));
	}

	/**
	 * Given a violation id, sets the associated due date value.
	 */
	public void setViolationDueDate(String violationId, long dueDate) throws StorageException {
		dueDateDelegate.setValue(makeViolationKey(violationId), dueDate);
	}

	/**
	 * Given multiple violation ids and the due dates they map to, sets all associated due date values at once.
	 */
	public void setViolationDueDates(Map<String, Long> dueDates) throws StorageException {
		setDueDates(dueDates, ExternalPropertiesIndex::makeViolationKey);
	}

	/**
	 * Given a violation id, deletes the associated due date value.
	 */
	public void deleteViolationDueDate(String violationId) throws StorageException {
		dueDateDelegate.removeValue(makeViolationKey(violationId));
	}

	/**
	 * Given a violation id, returns the associated generic properties. If no associated value is found, an empty
	 * {@link PairList} is returned.
	 */
	public PairList<String, String> getViolationGenericProperties(String violationId) throws StorageException {
		return Objects.requireNonNullElseGet(genericPropertiesDelegate.getValue(makeViolationKey(violationId)),
				PairList::new);
	}

	/**
	 * Given a violation id, sets and overwrites the associated generic properties.
	 */
	public void setViolationGenericProperties(String violationId, PairList<String, String> properties)
			throws StorageException {
		genericPropertiesDelegate.setValue(makeViolationKey(violationId), properties);
	}

	/**
	 * Given multiple violation ids and their associated generic properties, sets and overwrites all associated properties
	 * at once.
	 */
	public void setViolationGenericPropertiesMultiple(Map<String, Map<String, String>> properties)
			throws StorageException {
		setGenericPropertiesMultiple(properties, ExternalPropertiesIndex::makeViolationKey);
	}

	/**
	 * Given a violation id, deletes the associated generic properties.
	 */
	public void deleteViolationGenericProperties(String violationId) throws StorageException {
		genericPropertiesDelegate.removeValue(makeViolationKey(violationId));
	}

	/**
	 * Given several violation ids, returns a {@link Map} with all violation ids that have a due date mapped to their due
	 * dates.
	 */
	public Map<String, Long> getViolationDueDates(Collection<String> ids) throws StorageException {
		return getDueDates(ids, ExternalPropertiesIndex::makeViolationKey);
	}

	/**
	 * Given several violation ids, returns a {@link Map} with all violation ids mapped to their associated generic
	 * properties. If no generic properties are found for a given violation id, an empty {@link Map} is returned for that
	 * id.
	 */
	public Map<String, Map<String, String>> getViolationGenericProperties(Collection<String> ids)
			throws StorageException {
		return getGenericProperties(ids, ExternalPropertiesIndex::makeViolationKey);
	}

	/**
	 * Given several violation ids, returns a {@link Map} with all violation ids mapped to their due dates and generic
	 * properties.
	 */
	public Map<String, ExternalProperties> getViolationProperties(Collection<String> ids) throws StorageException {
		return getMultipleProperties(ids, ExternalPropertiesIndex::makeViolationKey);
	}

	/**
	 * Given a violation id, returns its internal key with key prefix.
	 */
	private static String makeViolationKey(String violationId) {
		return VIOLATION_KEY_PREFIX + violationId;
	}

	/**
	 * Returns a {@link Map} of the given finding/violation ids mapped to their associated generic properties and due dates.
	 */
	private Map<String, ExternalProperties> getMultipleProperties(Collection<String> ids,
			Function<String, String> makeKey) throws StorageException {
		// The ids are copied once into a list so position i lines up with keyList and with the
		// value lists returned for it; this relies on getValues returning one entry per key in the
		// same order.
		List<String> idList = List.copyOf(ids);
		// Streams the original collection a second time, relying on it giving the same order as
		// the copy above.
		List<String> keyList = ids.stream().map(makeKey).toList();
		List<@Nullable PairList<String, String>> propertiesList = genericPropertiesDelegate.getValues(keyList);
		List<@Nullable Long> dueDates = dueDateDelegate.getValues(keyList);

		Map<String, ExternalProperties> result = new HashMap<>();
		for (int i = 0; i < idList.size(); i++) {
			@Nullable
			PairList<String, String> properties = propertiesList.get(i);
			if (properties == null) {
				// A missing property list becomes an empty map, so every requested id appears in
				// the result, while dueDate may stay null.
				properties = PairList.emptyPairList();
			}
			Long dueDate = dueDates.get(i);
			// With duplicate ids the later entry overwrites the earlier one, with the same values.
			result.put(idList.get(i), new ExternalProperties(dueDate, properties.toMap()));
		}
		return result;
	}

	/**
	 * Returns a {@link Map} of the given finding/violation ids mapped to their associated generic properties.
	 */
	private Map<String, Map<String, String>> getGenericProperties(Collection<String> ids,
			Function<String, String> makeKey) throws StorageException {
		List<String> idList = List.copyOf(ids);
		List<String> keyList = ids.stream().map(makeKey).toList();
		List<@Nullable PairList<String, String>> propertiesList = genericPropertiesDelegate.getValues(keyList);

		Map<String, Map<String, String>> result = new HashMap<>();
		for (int i = 0; i < idList.size(); i++) {
			@Nullable
			PairList<String, String> properties = propertiesList.get(i);
			if (properties != null) {
				result.put(idList.get(i), properties.toMap());
			} else {
				// Every id is present in the result, mapped to an empty map when nothing is stored
				// for it.
				result.put(idList.get(i), Map.of());
			}
		}
		return result;
	}

	/**
	 * Returns a {@link Map} of the given finding/violation ids that have a due date mapped to their due dates.
	 */
	private Map<String, Long> getDueDates(Collection<String> ids, Function<String, String> makeKey)
			throws StorageException {
		List<String> idList = List.copyOf(ids);
		List<String> keyList = ids.stream().map(makeKey).toList();
		List<@Nullable Long> dueDates = dueDateDelegate.getValues(keyList);

		Map<String, Long> result = new HashMap<>();
		for (int i = 0; i < idList.size(); i++) {
			@Nullable
			Long dueDate = dueDates.get(i);
			// Ids without a due date are left out of the result rather than mapped to null, so the
			// map can be smaller than the input.
			if (dueDate != null) {
				result.put(idList.get(i), dueDate);
			}
		}
		return result;
	}

	/**
	 * Given a {@link Map} of finding/violation ids and associated due dates, sets and overwrites the associated due
	 * dates.
	 */
	private void setDueDates(Map<String, Long> dueDates, Function<String, String> makeKey) throws StorageException {
		PairList<String, Long> values = new PairList<>();
		for (Map.Entry<String, Long> entry : dueDates.entrySet()) {
			// Keys are prefixed one by one, e.g. "abc" becomes "f$abc", and then everything is
			// written in a single setValues call.
			values.add(makeKey.apply(entry.getKey()), entry.getValue());
		}
		dueDateDelegate.setValues(values);
	}

	/**
	 * Given a {@link Map} of finding/violation ids and associated generic properties, sets and overwrites the associated
	 * generic properties.
	 */
	private void setGenericPropertiesMultiple(Map<String, Map<String, String>> properties,
			Function<String, String> makeKey) throws StorageException {
		PairList<String, PairList<String, String>> values = new PairList<>();
		for (Map.Entry<String, Map<String, String>> entry : properties.entrySet()) {
			// Each map becomes a pair list before it is stored; an empty map is stored as an empty
			// list, not removed.
			values.add(makeKey.apply(entry.getKey()), new PairList<>(entry.getValue()));
		}
		genericPropertiesDelegate.setValues(values);
	}
}
