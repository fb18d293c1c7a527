package com.melnevo.core.ai.reviewagent.model;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.NullMarked;

/**
 * Configuration knobs of a {@link ReviewAgentAttachment}. Each option belongs to exactly one
 * {@link EReviewAgentAttachmentType} and declares its value type and default. The values an attachment actually uses are
 * resolved against these defaults by {@link #resolveValue(ReviewAgentAttachment)}.
 */
@NullMarked
@ExportToTypeScript
public enum EReviewAgentAttachmentOption {

	/** Whether {@link EReviewAgentAttachmentType#TICKET_ISSUE_INFO TICKET_ISSUE_INFO} also includes the ticket metadata. */
	TICKET_INCLUDE_METADATA(EReviewAgentAttachmentType.TICKET_ISSUE_INFO,
			EAttachmentOptionValueType.BOOLEAN, EAttachmentOptionValueType.FALSE_VALUE);

	private final EReviewAgentAttachmentType owningType;

	private final EAttachmentOptionValueType valueType;

	private final String defaultValue;

	EReviewAgentAttachmentOption(EReviewAgentAttachmentType owningType, EAttachmentOptionValueType valueType,
			String defaultValue) {
		this.owningType = owningType;
		this.valueType = valueType;
		this.defaultValue = defaultValue;
	}

	/**
	 * The attachment type this option belongs to.
	 */
	public EReviewAgentAttachmentType getOwningType() {
		return owningType;
	}

	/**
	 * The kind of value this option accepts.
	 */
	public EAttachmentOptionValueType getValueType() {
		return valueType;
	}

	/**
	 * The value used when no explicit value is configured.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Resolves the effective value of this option on the given attachment, falling back to {@link #getDefaultValue()} if
	 * none is configured explicitly.
	 */
	public String resolveValue(ReviewAgentAttachment attachment) {
		// Because ReviewAgentAttachment drops entries equal to the default, an absent key and an
		// explicit default resolve to the same value.
		return attachment.options().getOrDefault(this, defaultValue);
	}

	/**
	 * Resolves the effective value of this option and parses it as a boolean. The value is expected to be {@code "true"}
	 * or {@code "false"} (checked by the option's value type during validation); anything else falls back to the
	 * default value.
	 */
	public boolean resolveBoolean(ReviewAgentAttachment attachment) {
		// Fails fast when called on an option whose value type is not boolean.
		CCSMAssert.isTrue(valueType == EAttachmentOptionValueType.BOOLEAN,
				"Option " + this + " is not a boolean option but a " + valueType + " one.");
		String value = resolveValue(attachment);
		if (EAttachmentOptionValueType.TRUE_VALUE.equalsIgnoreCase(value)) {
			return true;
		}
		if (EAttachmentOptionValueType.FALSE_VALUE.equalsIgnoreCase(value)) {
			return false;
		}
		// A value that passed validation never reaches this line; it only catches values stored
		// without validation.
		return EAttachmentOptionValueType.TRUE_VALUE.equals(defaultValue);
	}
}
