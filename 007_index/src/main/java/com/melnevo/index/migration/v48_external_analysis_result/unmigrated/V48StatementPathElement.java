package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.Set;

/**
 * Represents one element in the execution path of a finding.
 */
public class V48StatementPathElement implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The predecessors of this element, given as 0-based index. */
	private Set<Integer> predecessors;

	/** The location of this element. */
	private V48ElementLocation location;

	/** The description of this element. */
	private String description;

	/**
	 * Constructor.
	 *
	 * @param predecessorPathElements
	 *            The predecessors of this finding, given as 0-based index.
	 * @param location
	 *            The location of this element.
	 * @param description
	 *            The description of this element.
	 */
	public V48StatementPathElement(Set<Integer> predecessorPathElements, V48ElementLocation location,
			String description) {
		// The set is stored as given, not copied, so changes made by the caller show up here.
		this.predecessors = predecessorPathElements;
		this.location = location;
		this.description = description;
	}

	/** Gets the location. */
	public V48ElementLocation getLocation() {
		return location;
	}

	/** Sets the location. */
	public void setLocation(V48ElementLocation location) {
		// There is no setter for the predecessors; only the location can be changed after
		// construction.
		this.location = location;
	}

	/** Gets the description. */
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// May return null when no description is set.
		return getDescription();
	}

}
