package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Test method or test case parameter */
public class TestParameter {

	/** Value of the parameter in a parameterized test scenario. */
	@JsonProperty("value")
	private String value;

	/**
	 * Nullable name of the parameter. If there is no clear name for the parameter (like, the
	 * parameters are just a list of values), this attribute will be null.
	 */
	@JsonProperty("name")
	private String name;

	/**
	 * Constructor
	 */
	@JsonCreator
	public TestParameter(@JsonProperty("value") String value, @JsonProperty("name") @Nullable String name) {
		// name may arrive null from JSON even though the field itself carries no @Nullable.
		this.value = value;
		this.name = name;
	}

	@Override
	public String toString() {
		// An empty or null name leaves just the value, for example "42"; a name gives "n=42".
		if (StringUtils.isEmpty(name)) {
			return this.value;
		} else {
			return this.name + "=" + this.value;
		}
	}

}
