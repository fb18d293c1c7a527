/*
 * Reference to a tracker item, with optional reference data and a test-step reuse flag. Jackson
 * builds instances through the annotated creator, which fills the inherited id, name and type as
 * well as the fields declared here. The public constructor sets only the id.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.ESuspectPropagation;

import org.checkerframework.checker.nullness.qual.Nullable;

public class TrackerItemReference extends AbstractReference{

	@JsonProperty("referenceData")
	TrackerItemReferenceData referenceData;

	@JsonProperty("testStepReuse")
	@Nullable Boolean testStepReuse;

	/**
	 * Nested holder whose only field is the suspect propagation setting, read from
	 * referenceData.suspectPropagation.
	 */
	private static class TrackerItemReferenceData {

		@JsonProperty("suspectPropagation")
		ESuspectPropagation suspectPropagation;

	}

	/**
	 * Jackson matches these parameters by property name, not by position.
	 */
	@JsonCreator
	TrackerItemReference(
		@JsonProperty("id") int id,
		@JsonProperty("referenceData") TrackerItemReferenceData referenceData,
		@JsonProperty("name") String name,
		@JsonProperty("type") String type,
		@JsonProperty("testStepReuse") @Nullable Boolean testStepReuse)
	{
		this.id = id;
		this.referenceData = referenceData;
		this.name = name;
		this.type = type;
		this.testStepReuse = testStepReuse;
	}

	/**
	 * Constructor for referencing an item with the ID.
	 */
	public TrackerItemReference(int id) {
		// Leaves referenceData, name, type and testStepReuse null.
		this.id = id;
	}
}
