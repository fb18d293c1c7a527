/*
 * Jackson-bound rule properties: a category name and an enabled-by-default flag, which stays false
 * when absent.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoslynRuleProperties {

	@JsonProperty("category")
	private String category;

	@JsonProperty("isEnabledByDefault")
	private boolean isEnabledByDefault;

	public String getCategory() {
		return category;
	}

	public boolean isEnabledByDefault() {
		return isEnabledByDefault;
	}

}
