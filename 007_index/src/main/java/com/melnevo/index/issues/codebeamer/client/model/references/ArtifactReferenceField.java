/*
 * Jackson data holder for the settings of a referenced field. It holds the description, formula,
 * visibility, dependency formulas, title and value model, each bound from the JSON property of the
 * same name.
 */
package com.melnevo.index.issues.codebeamer.client.model.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ArtifactReferenceField extends AbstractReference {

	@JsonProperty("description")
	String description;

	@JsonProperty("formula")
	String formula;

	/**
	 * Primitive, so it stays false when the JSON leaves the property out.
	 */
	@JsonProperty("hidden")
	boolean hidden;

	@JsonProperty("hideIfDependencyFormula")
	String hideIfDependencyFormula;

	@JsonProperty("legacyRestName")
	String legacyRestName;

	@JsonProperty("mandatoryIfDependencyFormula")
	String mandatoryIfDependencyFormula;

	/**
	 * Each entry deserializes as a ChoiceOptionReference.
	 */
	@JsonProperty("mandatoryInStatuses")
	List<ChoiceOptionReference> mandatoryInStatuses;

	@JsonProperty("title")
	String title;

	@JsonProperty("trackerItemField")
	String trackerItemField;

	@JsonProperty("valueModel")
	String valueModel;
}
