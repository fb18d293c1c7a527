package com.melnevo.core.ai.applef7e;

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
 * One mapping of an {@link AppleF7eAccountHeader}: if the property value of the project's project property matches
 * {@link #propertyValue} according to {@link #matchType}, the external account {@link #externalAccount} is used.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AppleF7eAccountMapping implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String propertyValue;

	@JsonProperty
	private final EAppleF7eMatchType matchType;

	@JsonProperty
	private final String externalAccount;

	/**
	 * Transient, so the compiled pattern is rebuilt after deserialization instead of being
	 * serialized; it is excluded from equals and hashCode.
	 */
	private transient @Nullable Pattern cachedPattern;

	/**
	 * Also used by Jackson. Missing values are replaced by defaults: empty strings and {@link EAppleF7eMatchType#EQUALS}.
	 */
	@JsonCreator
	public AppleF7eAccountMapping(@JsonProperty @Nullable String propertyValue,
								  @JsonProperty @Nullable EAppleF7eMatchType matchType,
								  @JsonProperty @Nullable String externalAccount) {
		// The property value is not trimmed, unlike the account name, so whitespace stays
		// significant for EQUALS and REGEX matching.
		this.propertyValue = StringUtils.emptyIfNull(propertyValue);
		this.matchType = Objects.requireNonNullElse(matchType, EAppleF7eMatchType.EQUALS);
		this.externalAccount = StringUtils.emptyIfNull(externalAccount).trim();
	}

	/** @return the name of the external account whose password is sent if this mapping matches. */
	public String getExternalAccount() {
		return externalAccount;
	}

	/**
	 * Checks whether this mapping can ever match and is complete: a non-empty property value, — for a regular
	 * expression — a compilable one, and a non-empty external account.
	 *
	 * @return a description of the problem or <code>null</code> if valid
	 */
	@Nullable
	public String validate() {
		if (propertyValue.isEmpty()) {
			return "The property value of a mapping is empty.";
		}
		if (matchType == EAppleF7eMatchType.REGEX) {
			try {
				// Compiling here also fills the cache, so a valid pattern is not compiled again on
				// the first match.
				compiledPattern();
			} catch (PatternSyntaxException e) {
				return "The property value '" + propertyValue + "' is not a valid regular expression: "
						+ e.getDescription();
			}
		}
		if (externalAccount.isEmpty()) {
			return "The mapping for property value '" + propertyValue + "' names no external account.";
		}
		return null;
	}

	/**
	 * @param actualPropertyValue the value of the project property
	 * @return whether this mapping applies to the given property value
	 */
	public boolean matches(String actualPropertyValue) {
		return switch (matchType) {
			case EQUALS -> propertyValue.equals(actualPropertyValue);
			// matches() requires the whole value to match, so the pattern "prod" does not match
			// "prod-eu"; use "prod.*" for prefixes.
			case REGEX -> compiledPattern().matcher(actualPropertyValue).matches();
		};
	}

	/**
	 * Synchronized because one mapping instance may be matched by concurrent requests; the pattern
	 * is compiled at most once per instance.
	 */
	private synchronized Pattern compiledPattern() {
		if (cachedPattern == null) {
			cachedPattern = Pattern.compile(propertyValue);
		}
		return cachedPattern;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof AppleF7eAccountMapping that) {
			return propertyValue.equals(that.propertyValue) && matchType == that.matchType && externalAccount.equals(that.externalAccount);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(propertyValue, matchType, externalAccount);
	}

	@Override
	public String toString() {
		return "property value " + matchType + " '" + propertyValue + "' -> account '" + externalAccount + "'";
	}
}
