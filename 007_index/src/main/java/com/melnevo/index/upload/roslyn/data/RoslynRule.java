/*
 * Jackson-bound rule entry of a Roslyn report that exposes its id and descriptions through the
 * external-tool rule interface and derives finding enablement from the default level. No field has
 * a setter; all are filled by field binding.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.checkerframework.checker.nullness.qual.Nullable;

public class RoslynRule implements IExternalToolRule {

	@JsonProperty("id")
	private String id;

	@JsonProperty("shortDescription")
	private String shortDescription;

	/**
	 * May be null; getFullDescription returns the null unchanged.
	 */
	@JsonProperty("fullDescription")
	private @Nullable String fullDescription;

	@JsonProperty("defaultLevel")
	private String defaultLevel;

	@JsonProperty("properties")
	private RoslynRuleProperties properties;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public @Nullable String getFullDescription() {
		return fullDescription;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		// Only the exact string "error" yields RED. Any other value, including null, yields
		// YELLOW, because equals is called on the literal.
		if ("error".equals(getDefaultLevel())) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	public String getDefaultLevel() {
		return defaultLevel;
	}

	public RoslynRuleProperties getProperties() {
		return properties;
	}

}
