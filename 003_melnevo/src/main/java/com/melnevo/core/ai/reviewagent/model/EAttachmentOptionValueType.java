package com.melnevo.core.ai.reviewagent.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NullMarked;

/**
 * The kind of value an {@link EReviewAgentAttachmentOption} accepts. Drives validation of a configured option value so
 * that boolean flags stay {@code true}/{@code false}.
 */
@NullMarked
@ExportToTypeScript
public enum EAttachmentOptionValueType {

	/** A boolean toggle that is either {@code "true"} or {@code "false"}. */
	BOOLEAN;

	public static final String TRUE_VALUE = "true";

	public static final String FALSE_VALUE = "false";

	/**
	 * Whether the given raw value is an acceptable value for this value type.
	 */
	public boolean isAccepted(String value) {
		// The switch has no default branch, so adding a constant without a case fails compilation
		// instead of silently accepting values.
		return switch (this) {
			// The comparison is case-sensitive, unlike resolveBoolean, which also accepts "TRUE".
			case BOOLEAN -> TRUE_VALUE.equals(value) || FALSE_VALUE.equals(value);
		};
	}
}
