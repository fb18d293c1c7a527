package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Metadata of an analysis profile based on available {@link EAnalysisTool} and languages.
 *
 * @param name
 * 		Name of the analysis profile.
 * @param description
 * 		Description of the analysis profile.
 * @param languages
 * 		Set of the languages for which the profile is created.
 * @param tools
 * 		Set of the tools for which the profile is created
 */
public record AnalysisProfileMetadata(
		@JsonProperty("name") String name,
		@JsonProperty("description") String description,
		@JsonProperty("languages") Set<ELanguage> languages,
		@JsonProperty("tools") Set<EAnalysisTool> tools
) {

	/**
	 * Lets Jackson build the record through its canonical constructor from the named JSON
	 * properties.
	 */
	@JsonCreator
	public AnalysisProfileMetadata {
	}

	/**
	 * The accessors are overridden only to carry the JSON property names for serialization; they
	 * return the fields unchanged.
	 */
	@Override
	@JsonProperty("name")
	public String name() {
		return name;
	}

	@Override
	@JsonProperty("description")
	public String description() {
		return description;
	}

	@Override
	@JsonProperty("languages")
	public Set<ELanguage> languages() {
		return languages;
	}

	@Override
	@JsonProperty("tools")
	public Set<EAnalysisTool> tools() {
		return tools;
	}
}
