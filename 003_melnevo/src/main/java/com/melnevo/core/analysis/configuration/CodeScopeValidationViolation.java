package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A single validation violation for a code scope. It holds a description of the affected value ({@code
 * valueDescription}), a readable form of that description ({@code readableValueDescription}), the value per profile
 * ({@code valueByProfile}, where the value may be missing) and whether the value is missing in some profile ({@code
 * missingInSomeProfile}).
 */
public class CodeScopeValidationViolation {

	/**
	 * Used in toHumanReadable for profiles whose value is null, so missing values are shown
	 * explicitly rather than as "null".
	 */
	private static final String MISSING_VALUE_PLACEHOLDER = "N/A";

	@JsonProperty
	private String valueDescription;

	@JsonProperty
	private String readableValueDescription;

	@JsonProperty
	private Map<String, @Nullable String> valueByProfile;

	@JsonProperty
	private boolean missingInSomeProfile;

	@JsonCreator
	public CodeScopeValidationViolation(
			@JsonProperty String valueDescription, @JsonProperty String readableValueDescription,
			@JsonProperty Map<String, @Nullable String> valueByProfile,
			@JsonProperty boolean missingInSomeProfile
	) {
		this.valueDescription = valueDescription;
		this.readableValueDescription = readableValueDescription;
		this.valueByProfile = valueByProfile;
		this.missingInSomeProfile = missingInSomeProfile;
	}

	public String getValueDescription() {
		return this.valueDescription;
	}

	public String getReadableValueDescription() {
		return this.readableValueDescription;
	}

	public Map<String, @Nullable String> getValueByProfile() {
		return this.valueByProfile;
	}

	public boolean isMissingInSomeProfile() {
		return this.missingInSomeProfile;
	}

	/** Renders the violation as a single human readable line, e.g. {@code JIRA project name: profile_master=FOO,
	 * profile_pr=N/A}. */
	public String toHumanReadable() {
		// Without any profile values only the description is returned, without a trailing colon.
		if (this.valueByProfile.isEmpty()) {
			return this.valueDescription;
		}

		// Entries appear in the map's own iteration order, so the line's order depends on the map
		// implementation passed in.
		String profileValues = this.valueByProfile.entrySet().stream()
				.map(entry -> entry.getKey() + "=" + Objects.requireNonNullElse(entry.getValue(), MISSING_VALUE_PLACEHOLDER))
				.collect(Collectors.joining(", "));
		return this.valueDescription + ": " + profileValues;
	}

	@Override
	public String toString() {
		// Delegates to toHumanReadable, so logging a violation shows the same text as the
		// user-facing form.
		return this.toHumanReadable();
	}
}
