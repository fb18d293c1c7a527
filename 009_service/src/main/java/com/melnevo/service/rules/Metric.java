/*
 * Jackson-bound metric entry of an analysis group, combining the readable name and description
 * from the base class with two flags fixed at construction: whether the metric is enabled and
 * whether it is code-scope aware.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model for metric information.
 */
@SuppressWarnings("unused")
public class Metric extends AnalysisGroupItemBase {

	/**
	 * The JSON keys keep the "is" prefix of the field names.
	 */
	private static final String ENABLED_PROPERTY = "isEnabled";
	private static final String CODE_SCOPE_AWARE_PROPERTY = "isCodeScopeAware";

	@JsonProperty(ENABLED_PROPERTY)
	private final boolean isEnabled;

	@JsonProperty(CODE_SCOPE_AWARE_PROPERTY)
	private final boolean isCodeScopeAware;

	@JsonCreator
	public Metric(@JsonProperty(AnalysisGroupItemBase.READABLE_NAME_PROPERTY) String name,
				  @JsonProperty(AnalysisGroupItemBase.DESCRIPTION_PROPERTY) String description,
				  @JsonProperty(ENABLED_PROPERTY) boolean isEnabled,
				  @JsonProperty(CODE_SCOPE_AWARE_PROPERTY) boolean isCodeScopeAware) {
		super(name, description);
		this.isEnabled = isEnabled;
		this.isCodeScopeAware = isCodeScopeAware;
	}

}
