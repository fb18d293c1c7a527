package com.melnevo.index.issues.codebeamer.client.model.field_values;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Text field written in Codebeamer wiki markup. The value holds the markup as sent by the server until a caller
 * replaces it, for instance by its HTML rendering.
 */
public class WikiTextFieldValue extends AbstractFieldValue {

	@JsonProperty("value")
	String value;

	/** Returns the wiki markup, or what replaced it; may be null. */
	@Override
	public String getValue() {
		return value;
	}

	/** Replaces the value, e.g. the markup by its HTML rendering. */
	public void setValue(String value) {
		this.value = value;
	}
}
