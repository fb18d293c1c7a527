package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Contains information about the target triple of a basic token.
 */
@ExportToTypeScript
@IndexValueClass
public class TargetTripleElementDetail extends TokenElementDetailBase {
	/** serial version UID. */
	private static final long serialVersionUID = 1;

	/** The target triple of the token element. */
	@JsonProperty("targetTriple")
	private final @NonNull String targetTriple;

	/** Constructor. */
	public TargetTripleElementDetail(String targetTriple) {
		// A null triple is stored as the empty string, so the getter never returns null.
		this.targetTriple = Objects.requireNonNullElse(targetTriple, "");
	}

	/** Returns the target triple associated with the token element. */
	public @NonNull String getTargetTriple() {
		return targetTriple;
	}
}
