package com.melnevo.core.ai.options;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A single {@link java.util.regex.Pattern} substitution applied to the resolved
 * value of an {@link AiHttpHeader}, implemented with
 * {@link java.util.regex.Matcher#replaceAll}.
 *
 * <p>
 * The replacement may reference capturing groups via <code>$1</code> and
 * <code>$2</code>. A literal <code>$</code> or <code>\</code> in the replacement
 * has to be prefixed with a backslash, as <code>replaceAll</code> treats them as
 * special characters.
 *
 * <p>
 * Validating a transformation covers regex syntax and header-value sendability
 * of the replacement.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiHttpHeaderTransformation implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String pattern;

	@JsonProperty
	private final String replacement;

	/** Lazily compiled {@link #pattern}; see {@link #compiledPattern()}. */
	private transient @Nullable Pattern cachedPattern;

	@JsonCreator
	public AiHttpHeaderTransformation(@JsonProperty @Nullable String pattern,
			@JsonProperty @Nullable String replacement) {
		// Null inputs from JSON become empty strings, so pattern and replacement are never null
		// and equals and hashCode need no null checks.
		this.pattern = StringUtils.emptyIfNull(pattern);
		this.replacement = StringUtils.emptyIfNull(replacement);
	}

	public String getPattern() {
		return pattern;
	}

	public String getReplacement() {
		return replacement;
	}

	/**
	 * Returns an error message describing why this transformation is invalid, or
	 * {@code null} if it is valid.
	 */
	public @Nullable String validate() {
		// An empty pattern would compile and match at every position, so it is rejected before
		// compilation.
		if (pattern.isEmpty()) {
			return "The pattern of a transformation is empty.";
		}
		try {
			compiledPattern();
		} catch (PatternSyntaxException e) {
			return "The pattern '" + pattern + "' is not a valid regular expression: " + e.getDescription();
		}
		// This checks only the literal replacement; group references can still produce unsendable
		// text, which the resolver checks after applying.
		if (!AiHttpHeader.isSendableValue(replacement)) {
			return "The replacement '" + replacement + "' may only contain printable ASCII characters and tabs.";
		}
		return null;
	}

	/**
	 * Applies this transformation to the given value, replacing every match of the
	 * pattern with the replacement.
	 */
	public String apply(String value) {
		return compiledPattern().matcher(value).replaceAll(replacement);
	}

	/**
	 * Synchronized, so concurrent requests do not race on the lazy cache; validate and apply share
	 * the same compiled instance.
	 */
	private synchronized Pattern compiledPattern() {
		if (cachedPattern == null) {
			cachedPattern = Pattern.compile(pattern);
		}
		return cachedPattern;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof AiHttpHeaderTransformation that) {
			// The cached pattern is excluded because it is derived from the pattern string.
			return pattern.equals(that.pattern) && replacement.equals(that.replacement);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pattern, replacement);
	}

	@Override
	public String toString() {
		return "replace '" + pattern + "' with '" + replacement + "'";
	}
}
