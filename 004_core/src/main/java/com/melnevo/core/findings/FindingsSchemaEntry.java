package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Defines the values (category, group etc) to map a given finding type id to in the findings schema. */
@IndexValueClass
public class FindingsSchemaEntry implements Serializable {

	/**
	 * Instances are stored in the index as part of a serialized schema, so field changes affect
	 * reading stored data.
	 */
	private static final long serialVersionUID = 1L;

	private final String category;
	private final String group;
	private final EFindingEnablement findingEnablement;

	/** Standard constructor. */
	public FindingsSchemaEntry(FindingDescriptor findingDescriptor) {
		// Values are copied at construction, so later changes to the descriptor are not reflected
		// in the schema.
		category = findingDescriptor.getMappedCategory();
		group = findingDescriptor.getMappedGroup();
		findingEnablement = findingDescriptor.getEnablement();
	}

	/** Returns the category. */
	public String getCategory() {
		return category;
	}

	/** Returns the group. */
	public String getGroup() {
		return group;
	}

	/** Returns the findingEnablement. */
	public EFindingEnablement getFindingEnablement() {
		return findingEnablement;
	}

	@Override
	public String toString() {
		return category + "/" + group + ":" + findingEnablement;
	}

}
