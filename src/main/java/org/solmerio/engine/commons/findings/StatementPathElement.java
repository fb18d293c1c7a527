package org.solmerio.engine.commons.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * One element of the execution path of a finding (e.g. one step of a data flow). Its predecessors
 * are given as 0-based indices into the statement path the element belongs to.
 */
public class StatementPathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #predecessors}. */
	private static final String PREDECESSORS_PROPERTY = "predecessors";

	/** The name of the JSON property holding {@link #location}. */
	private static final String LOCATION_PROPERTY = "location";

	/** The name of the JSON property holding {@link #description}. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The indices of the predecessors of this element within the statement path. */
	@JsonProperty(PREDECESSORS_PROPERTY)
	private final Set<Integer> predecessors;

	/** The location of this element. */
	@JsonProperty(LOCATION_PROPERTY)
	private ElementLocation location;

	/** The description of this element. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Constructor. The predecessor indices are copied, so later additions do not touch the caller's set. */
	@JsonCreator
	public StatementPathElement(@JsonProperty(PREDECESSORS_PROPERTY) Set<Integer> predecessorPathElements,
			@JsonProperty(LOCATION_PROPERTY) ElementLocation location,
			@JsonProperty(DESCRIPTION_PROPERTY) String description) {
		this.predecessors = new HashSet<>(predecessorPathElements);
		this.location = location;
		this.description = description;
	}

	/** Returns the indices of the predecessors of this element within the statement path. */
	public Set<Integer> getPredecessorPathElements() {
		return predecessors;
	}

	/** Adds the index of a predecessor of this element within the statement path. */
	public void addPredecessorPathElement(int predecessorIndex) {
		predecessors.add(predecessorIndex);
	}

	/** Returns the location of this element. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the location of this element (e.g. after adjusting it to changed content). */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the description of this element. */
	public String getDescription() {
		return description;
	}

	/** Returns the description of this element. */
	@Override
	public String toString() {
		return description;
	}
}
