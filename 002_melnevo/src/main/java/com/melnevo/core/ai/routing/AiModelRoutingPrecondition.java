/*
 * Tests one attribute of a task's parameters against a reference string using one of four
 * comparisons. extractCurrentValue turns the attribute into a list of strings, which can hold
 * several group ids, and accepts applies the operation across that list, ignoring case. validate
 * rejects an empty reference value and, for the two regex operations, a value that fails to
 * compile. The case-insensitive pattern used for matching is built lazily and kept in a transient
 * cache.
 */
package com.melnevo.core.ai.routing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.ModelParametersBase;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class AiModelRoutingPrecondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_PROPERTY = "attribute";
	private static final String OPERATION_PROPERTY = "operation";
	private static final String VALUE_PROPERTY = "value";

	@JsonProperty(ATTRIBUTE_PROPERTY)
	private final EAiModelRoutingAttribute attribute;

	@JsonProperty(OPERATION_PROPERTY)
	private final EAiModelRoutingComparisonOperation operation;

	@JsonProperty(VALUE_PROPERTY)
	private final String referenceValue;

	/**
	 * Not serialized, so it is null after deserialization and rebuilt on first use; concurrent
	 * callers may each compile an equal copy.
	 */
	private transient @Nullable Pattern cachedReferencePattern;

	@JsonCreator
	public AiModelRoutingPrecondition(
		@JsonProperty(ATTRIBUTE_PROPERTY) EAiModelRoutingAttribute attribute,
		@JsonProperty(OPERATION_PROPERTY) EAiModelRoutingComparisonOperation operation,
		@JsonProperty(VALUE_PROPERTY) String referenceValue
	) {
		this.attribute = attribute;
		this.operation = operation;
		this.referenceValue = referenceValue;
	}

	/**
	 * Validates this precondition. Returns {@code null} if it is valid, otherwise returns a description of the
	 * problem.
	 */
	public @Nullable String validate() {
		if (StringUtils.isEmpty(referenceValue)) {
			return "Precondition for " + attribute + " has empty value.";
		}
		if (operation == EAiModelRoutingComparisonOperation.MATCHES
			|| operation == EAiModelRoutingComparisonOperation.NOT_MATCHES) {
			try {
				// The compiled pattern is discarded here; this only checks the syntax.
				Pattern.compile(referenceValue);
			} catch (PatternSyntaxException e) {
				return "Precondition for " + attribute + " has an invalid regular expression: " + e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Checks whether the given task fulfils this precondition.
	 */
	public boolean accepts(ModelParametersBase parameters) {
		List<String> currentValue = extractCurrentValue(parameters);
		// An absent value rejects under all four operations, including NOT_EQUALS and NOT_MATCHES,
		// whose noneMatch would otherwise return true on an empty stream.
		if (currentValue.isEmpty()) {
			return false;
		}
		return switch (operation) {
			// With group ids ["dev", "Ops"] and reference "ops", EQUALS accepts, while NOT_EQUALS
			// rejects because one member is equal.
			case EQUALS -> currentValue.stream()
				.anyMatch(referenceValue::equalsIgnoreCase);
			case NOT_EQUALS -> currentValue.stream()
				.noneMatch(referenceValue::equalsIgnoreCase);
			case MATCHES -> currentValue.stream()
				.anyMatch(value -> referencePattern().matcher(value)
					.matches());
			case NOT_MATCHES -> currentValue.stream()
				.noneMatch(value -> referencePattern().matcher(value)
					.matches());
		};
	}

	private List<String> extractCurrentValue(ModelParametersBase parameters) {
		return switch (attribute) {
			case TASK -> List.of(parameters.getTask().name());
			case TASK_COMPLEXITY -> List.of(parameters.getTask().getComplexity().name());
			case USER -> parameters.getUser() == null ? List.of() : List.of(parameters.getUser());
			// Group ids count only when a user is set; with a null user this yields an empty list
			// whatever getGroupIds holds.
			case GROUP -> parameters.getUser() == null ? List.of() : parameters.getGroupIds();
			case PROJECT -> parameters.getProject() == null ? List.of() : List.of(parameters.getProject());
		};
	}

	private Pattern referencePattern() {
		if (cachedReferencePattern != null) {
			return cachedReferencePattern;
		}
		// CASE_INSENSITIVE keeps regex comparisons consistent with the equalsIgnoreCase used by
		// EQUALS and NOT_EQUALS.
		Pattern compiled = Pattern.compile(referenceValue, Pattern.CASE_INSENSITIVE);
		cachedReferencePattern = compiled;
		return compiled;
	}
}
