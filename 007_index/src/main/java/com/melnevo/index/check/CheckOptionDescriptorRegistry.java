package com.melnevo.index.check;

import eu.galriro.check.framework.core.option.ICheckOption;

import org.solmerio.lib.commons.collections.ListMap;

/** Stores all option descriptors for each check for creating check option values with default values. */
public class CheckOptionDescriptorRegistry {

	/**
	 * A ListMap, so adding the same option twice for one check stores two descriptors.
	 */
	private final ListMap<String, CheckOptionDescriptor<?>> descriptors = new ListMap<>();

	/** Adds an option descriptor which has not been added to the registry yet. */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, ICheckOption<T> option) {
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(option);
		descriptors.add(checkIdentifier, descriptor);
		return descriptor;
	}

	/** Returns the filled {@link CheckOptionStore} for storing it in an index. */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();
		for (String identifier : descriptors.getKeys()) {
			for (CheckOptionDescriptor<?> descriptor : descriptors
					.<CheckOptionDescriptor<?>>getCollection(identifier)) {
				// Descriptors without a value are skipped by putValue, so only explicitly set
				// options are stored.
				store.putValue(identifier, descriptor.getName(), descriptor.getValue(), descriptor.getType());
			}
		}
		return store;
	}
}
