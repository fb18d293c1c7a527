package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A work item type of a Polarion project (e.g. requirement, test case), with the abbreviation used for it. Stored
 * in the index and serialized by Java and by JSON; the JSON property names and the serial version must stay stable
 * for stored data to load.
 */
@IndexValueClass
public class PolarionWorkItemType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The internal id of the work item type, e.g. 'requirement'.
	 */
	@JsonProperty("id")
	private final String id;

	/**
	 * Human-readable name, e.g. 'Requirement'.
	 */
	@JsonProperty("name")
	private final String name;

	/**
	 * Short form of the type, e.g. 'R', either derived from the name or configured by the user.
	 */
	@JsonProperty("abbreviation")
	private final String abbreviation;

	/**
	 * Creates a work item type. Jackson uses this constructor.
	 */
	@JsonCreator
	public PolarionWorkItemType(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("abbreviation") String abbreviation) {
		this.id = id;
		this.name = name;
		this.abbreviation = abbreviation;
	}

	/**
	 * Returns the internal id of the work item type.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the human-readable name of the work item type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the abbreviation of the work item type.
	 */
	public String getAbbreviation() {
		return abbreviation;
	}
}
