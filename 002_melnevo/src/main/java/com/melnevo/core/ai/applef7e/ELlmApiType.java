/*
 * Lists the API flavours that AppleF7eEngineProviderOption can target. JSON and toString use the
 * constant name, and fromString parses it back without regard to case.
 */
package com.melnevo.core.ai.applef7e;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The type of LLM API to use, specified in {@link AppleF7eEngineProviderOption#apiType}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ELlmApiType {
	OPENAI,
	GEMINI,
	ANTHROPIC,
	;

	@JsonValue
	public String toValue() {
		return this.name();
	}

	@Override
	public String toString() {
		return this.name();
	}

	/**
	 * This is a linear scan over values(), so "gemini" or "Gemini" both give GEMINI. Unmatched
	 * input, including null (equalsIgnoreCase returns false for it), falls through to
	 * CCSMAssert.fail.
	 */
	@JsonCreator
	public static ELlmApiType fromString(String value) {
		for (ELlmApiType type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return CCSMAssert.fail("Unknown LLM API type: " + value);
	}
}
