package com.melnevo.index.testimpact;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Bidirectional mapping between an ID and a method's region. */
@IndexValueClass
class MethodLocationOffsetMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Forward map is the persisted data; the reverse map is rebuilt from it.
	 */
	private Map<Integer, OffsetBasedRegion> mapping = new HashMap<>();

	/**
	 * Transient and built lazily; it stays null until the first region lookup.
	 */
	private transient Map<OffsetBasedRegion, Integer> reverseMapping;

	/**
	 * IDs start at Integer.MIN_VALUE and count upwards, so the first ID is -2147483648, then
	 * -2147483647.
	 */
	private int nextId = Integer.MIN_VALUE;

	/**
	 * Transient, so a freshly read mapping always reports itself as not updated.
	 */
	private transient boolean updated = false;

	public MethodLocationOffsetMapping() {
	}
	
	/** Deep copy */
	public MethodLocationOffsetMapping(MethodLocationOffsetMapping methodLocationOffsetMapping) {
		// The reverse map is not copied; the copy rebuilds it on first use.
		mapping.putAll(methodLocationOffsetMapping.mapping);
		nextId = methodLocationOffsetMapping.nextId;
		updated = methodLocationOffsetMapping.updated;
	}

	/** Returns the ID for the given region, if any. */
	public Integer getId(OffsetBasedRegion region) {
		ensureReverseMappingExists();
		return reverseMapping.get(region);
	}

	/**
	 * Returns the method ID for the given region. Creates a new method ID if no
	 * existing ID could be found.
	 */
	public int getOrInsertRegion(OffsetBasedRegion offsetBasedRegion) {
		ensureReverseMappingExists();
		// Allocates a new ID only for unseen regions; a known region returns its existing ID and
		// sets no flag.
		return this.reverseMapping.computeIfAbsent(offsetBasedRegion, region -> {
			int newId = nextId++;
			mapping.put(newId, region);
			updated = true;
			return newId;
		});
	}

	/** Updates an existing ID to map to a new region. */
	public void changeRegion(int id, OffsetBasedRegion newRegion) {
		OffsetBasedRegion previousRegion = mapping.put(id, newRegion);
		// If the reverse map is not built yet, it is built later from the updated forward map.
		if (reverseMapping != null) {
			reverseMapping.remove(previousRegion);
			reverseMapping.put(newRegion, id);
		}
		updated = true;
	}

	/** Removes an existing ID. */
	public void removeId(int id) {
		// Unknown IDs return null here; removing a null key from the reverse map is then a no-op.
		OffsetBasedRegion region = mapping.remove(id);
		if (reverseMapping != null) {
			reverseMapping.remove(region);
		}
		updated = true;
	}

	/** Returns the {@link OffsetBasedRegion} for the given ID, if any. */
	public OffsetBasedRegion getLocation(int id) {
		return mapping.get(id);
	}

	/**
	 * Ensures that the reverse offset to id mapping is available. It is created
	 * lazily on first use.
	 */
	private void ensureReverseMappingExists() {
		if (reverseMapping != null) {
			return;
		}

		reverseMapping = new HashMap<>();
		mapping.forEach((id, region) -> reverseMapping.put(region, id));
	}

	/** Returns whether there are any mappings at all. */
	public boolean isEmpty() {
		return mapping.isEmpty();
	}

	public boolean hasBeenUpdated() {
		return updated;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Custom format: nextId, entry count, then ID, start and end per entry, with three ints
		// per entry.
		out.writeInt(nextId);
		out.writeInt(mapping.size());

		for (Map.Entry<Integer, OffsetBasedRegion> entry : mapping.entrySet()) {
			out.writeInt(entry.getKey());
			out.writeInt(entry.getValue().getStart());
			out.writeInt(entry.getValue().getEnd());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		nextId = in.readInt();
		int mappingSize = in.readInt();

		mapping = new HashMap<>();

		for (int i = 0; i < mappingSize; i++) {
			int id = in.readInt();
			int startOffset = in.readInt();
			int endOffset = in.readInt();

			mapping.put(id, new OffsetBasedRegion(startOffset, endOffset));
		}
		// Forces the reverse map to be rebuilt from the newly read data.
		reverseMapping = null;
		updated = false;
	}
}
