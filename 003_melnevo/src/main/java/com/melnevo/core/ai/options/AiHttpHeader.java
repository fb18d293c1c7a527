package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An HTTP header that is added to every request sent to an AI provider.
 *
 * @param name            the header name
 * @param value           the header value; may be a {@link AiHttpHeaderPlaceholder}
 * @param transformations regular expression replacements applied in order to the resolved value
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public record AiHttpHeader(
		@JsonProperty String name,
		@JsonProperty String value,
		@JsonProperty List<AiHttpHeaderTransformation> transformations
) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The allowed characters are the HTTP token characters; anything else, including spaces and
	 * colons, is rejected.
	 */
	private static final Pattern HEADER_NAME_PATTERN = Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");

	/**
	 * Allows tabs and printable ASCII only, so control characters, line breaks and non-ASCII text
	 * are rejected; the empty string matches.
	 */
	private static final Pattern HEADER_VALUE_PATTERN = Pattern.compile("[\\t\\x20-\\x7E]*");

	public AiHttpHeader {
		// Surrounding whitespace is dropped from the name but not from the value, which is sent as
		// configured.
		name = StringUtils.emptyIfNull(name).trim();
		value = StringUtils.emptyIfNull(value);
		// The copy makes the record's list immutable; a null list becomes empty.
		transformations = List.copyOf(CollectionUtils.emptyIfNull(transformations));
	}

	/**
	 * Validates the header with only local knowledge ({@code null} if validation passed).
	 * External references need a storage system and are validated in the backend.
	 */
	public @Nullable String validate() {
		String nameError = validateName(name);
		if (nameError != null) {
			return nameError;
		}
		String placeholderError = AiHttpHeaderPlaceholder.validate(value);
		if (placeholderError != null) {
			return "Header '" + name + "': " + placeholderError;
		}
		// Placeholder values are checked only after resolution, since their resolved content is
		// unknown here.
		if (AiHttpHeaderPlaceholder.parse(value).isEmpty() && !isSendableValue(value)) {
			return "The value of header '" + name + "' may only contain printable ASCII characters and tabs.";
		}
		for (AiHttpHeaderTransformation transformation : transformations) {
			String transformationError = transformation.validate();
			if (transformationError != null) {
				return "Header '" + name + "': " + transformationError;
			}
		}
		return null;
	}

	/**
	 * The reason {@code name} is not a valid HTTP header name, or {@code null} if it is.
	 */
	public static @Nullable String validateName(String name) {
		if (name.isEmpty()) {
			return "The header name is empty.";
		}
		if (!HEADER_NAME_PATTERN.matcher(name).matches()) {
			return "'" + name + "' is not a valid header name.";
		}
		return null;
	}

	/**
	 * Whether a fully resolved {@code value} is an HTTP header value that can be sent.
	 */
	public static boolean isSendableValue(String value) {
		return HEADER_VALUE_PATTERN.matcher(value).matches();
	}

	/**
	 * Applies the configured transformations to a resolved {@code value}, in order.
	 *
	 * @return the transformed value, which is empty if a transformation removed all of it
	 */
	public String applyTransformations(String resolvedValue) {
		String result = resolvedValue;
		for (AiHttpHeaderTransformation transformation : transformations) {
			result = transformation.apply(result);
		}
		return result;
	}
}
