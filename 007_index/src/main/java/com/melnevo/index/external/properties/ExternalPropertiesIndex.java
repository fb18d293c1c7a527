package com.melnevo.index.external.properties;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
 * Index storing external properties (due dates and generic properties) of findings.
 */
@Index(name = ExternalPropertiesIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ExternalPropertiesIndex implements IProjectIndex {

    /** The name of the index. */
    public static final String INDEX_NAME = "external-properties";

    /** The partition for due date */
    private static final String DUE_DATE_PARTITION = "d";

    /** The partition for generic properties. */
    private static final String GENERIC_PARTITION = "p";

    /** The delegate for due dates stored as long values. */
    private final ValueIndex<Long> dueDateDelegate;

    /** The delegate for generic properties stored as pair lists. */
    private final ValueIndex<PairList<String, String>> genericPropertiesDelegate;

    /** Constructor. */
    public ExternalPropertiesIndex(IStore store) {
        // Due dates and generic properties live in separate partitions of the same store, so a
        // finding can have either one without the other, and each must be written and deleted
        // separately.
        dueDateDelegate = ValueIndex.forLong(new DelegatingPartitionStore(store, DUE_DATE_PARTITION));
        genericPropertiesDelegate = ValueIndex
                .forSerializable(new DelegatingPartitionStore(store, GENERIC_PARTITION));
    }

    /** Returns the due date for the given finding ID. */
    public @Nullable Long getDueDate(String findingId) throws StorageException {
        // Returns null when no due date is stored, unlike getGenericProperties, which substitutes
        // an empty list.
        return dueDateDelegate.getValue(findingId);
    }

    /** Sets the due date for the given finding ID. */
    public void setDueDate(String findingId, long dueDate) throws StorageException {
        dueDateDelegate.setValue(findingId, dueDate);
    }

    /** Sets multiple due dates at once. */
    public void setDueDates(Map<String, Long> dueDates) throws StorageException {
        // The map's entries become a pair list, so one batched write covers all given findings.
        dueDateDelegate.setValues(PairList.fromMap(dueDates));
    }

    /** Deletes the due date for the given finding ID. */
    public void deleteDueDate(String findingId) throws StorageException {
        dueDateDelegate.removeValue(findingId);
    }

    /** Returns the generic properties for the given finding ID as a pair list. */
    public PairList<String, String> getGenericProperties(String findingId) throws StorageException {
        // A finding without stored properties yields a new empty list instead of null, so callers
        // never need a null check here.
        return Objects.requireNonNullElseGet(genericPropertiesDelegate.getValue(findingId), PairList::new);
    }

    /** Sets the generic properties for the given finding ID from a pair list. */
    public void setGenericProperties(String findingId, PairList<String, String> properties) throws StorageException {
        // Replaces the whole stored list for this finding rather than merging with earlier
        // properties.
        genericPropertiesDelegate.setValue(findingId, properties);
    }

    /** Sets multiple generic properties at once from a map of maps. */
    public void setGenericPropertiesMultiple(Map<String, Map<String, String>> properties) throws StorageException {
        PairList<String, PairList<String, String>> values = new PairList<>();
        for (Map.Entry<String, Map<String, String>> entry : properties.entrySet()) {
            // Each inner map is turned into a pair list because the delegate stores pair lists,
            // not maps.
            values.add(entry.getKey(), new PairList<>(entry.getValue()));
        }
        genericPropertiesDelegate.setValues(values);
    }

    /** Deletes generic properties for the given finding ID. */
    public void deleteGenericProperties(String findingId) throws StorageException {
        genericPropertiesDelegate.removeValue(findingId);
    }

    /** Returns due dates for multiple IDs. */
    public Map<String, Long> getDueDates(Collection<String> ids) throws StorageException {
        // The IDs are copied into a list so the lookup order is fixed; results are matched back to
        // IDs by position.
        List<String> idList = List.copyOf(ids);
        // The returned list is parallel to idList, with null where a finding has no due date.
        List<Long> dueDates = dueDateDelegate.getValues(idList);
        Map<String, Long> result = new HashMap<>();
        for (int i = 0; i < idList.size(); i++) {
            Long dueDate = dueDates.get(i);
            // Findings without a due date are left out of the result map, so a missing key means
            // "no due date".
            if (dueDate != null) {
                result.put(idList.get(i), dueDate);
            }
        }
        return result;
    }

    /** Returns generic properties for multiple IDs as a map of maps. */
    public Map<String, Map<String, String>> getGenericProperties(Collection<String> ids) throws StorageException {
        List<String> idList = List.copyOf(ids);
        List<PairList<String, String>> propertiesList = genericPropertiesDelegate.getValues(idList);
        Map<String, Map<String, String>> result = new HashMap<>();
        for (int i = 0; i < idList.size(); i++) {
            PairList<String, String> properties = propertiesList.get(i);
            // Unlike getDueDates, every requested ID gets an entry; findings without properties
            // map to an empty map.
            if (properties != null) {
                result.put(idList.get(i), properties.toMap());
            } else {
                result.put(idList.get(i), Map.of());
            }
        }
        return result;
    }

    /** Returns ExternalProperties for multiple IDs, combining due dates and generic properties. */
    public Map<String, ExternalProperties> getProperties(Collection<String> ids) throws StorageException {
        List<String> idList = List.copyOf(ids);
        // Both lookups use the same idList, so position i in each result refers to the same
        // finding.
        List<PairList<String, String>> propertiesList = genericPropertiesDelegate.getValues(idList);
        List<Long> dueDates = dueDateDelegate.getValues(idList);
        Map<String, ExternalProperties> result = new HashMap<>();
        for (int i = 0; i < idList.size(); i++) {
            PairList<String, String> properties = propertiesList.get(i);
            if (properties == null) {
                // A missing property list becomes an empty map, while a missing due date stays
                // null in the record.
                properties = PairList.emptyPairList();
            }
            Long dueDate = dueDates.get(i);
            result.put(idList.get(i), new ExternalProperties(dueDate, properties.toMap()));
        }
        return result;
    }

}
