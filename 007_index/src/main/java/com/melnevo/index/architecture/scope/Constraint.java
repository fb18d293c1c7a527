package com.melnevo.index.architecture.scope;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents a constraint in a user's architecture.yml
 */
public class Constraint {

	private static final String SOURCE_PATTERN_PROPERTY = "sourcePattern";
	private static final String TARGET_PATTERN_PROPERTY = "targetPattern";

	/** Pattern on the terms of which's dependencies we apply constraint */
	@JsonProperty(SOURCE_PATTERN_PROPERTY)
	private final String sourcePattern;

	/** Pattern on the terms for which we forbid dependencies from source pattern */
	@JsonProperty(TARGET_PATTERN_PROPERTY)
	private final String targetPattern;

	/** 
	 * Result of the last call to {@link #assess(SetMap)} (or
	 * {@code null} if {@link #assess(SetMap)} was not yet called).
	 */
	@JsonProperty
	private @Nullable List<TypeDependency> violatingDependencies = null;

	/** Full constructor */
	@JsonCreator
	public Constraint(@JsonProperty(SOURCE_PATTERN_PROPERTY) String sourcePattern,
			@JsonProperty(TARGET_PATTERN_PROPERTY) String targetPattern) {
		// Null patterns are rejected here so that the regex compilation, hashCode and equals can
		// rely on non-null fields.
		CCSMAssert.isNotNull(sourcePattern);
		CCSMAssert.isNotNull(targetPattern);
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
	}

	/** Returns the source pattern */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the target pattern */
	public String getTargetPattern() {
		return targetPattern;
	}

	/**
	 * Assesses this constraint on the given set of type dependencies. Updates the
	 * field {@link #violatingDependencies} accordingly, so it can be queried via
	 * {@link #getViolatingDependencies()}. Hence any call to
	 * {@link #getViolatingDependencies()} is guaranteed to never return {@code null}.
	 */
	public void assess(SetMap<String, String> typeDependencies) {
		// Reset before matching, so each call replaces the previous result rather than adding to
		// it.
		violatingDependencies = new ArrayList<>();

		Set<String> sourceTypes = new HashSet<>();
		Set<String> targetTypes = new HashSet<>();

		// Patterns are compiled on every call, so an invalid regex from the YAML only fails here,
		// with a PatternSyntaxException, not at construction.
		Pattern compiledSourcePattern = Pattern.compile(sourcePattern);
		Pattern compiledTargetPattern = Pattern.compile(targetPattern);

		for (String type : typeDependencies.getKeys()) {
			// matches() requires the whole type name to match, so a pattern without wildcards
			// selects only that exact name.
			if (compiledSourcePattern.matcher(type).matches()) {
				sourceTypes.add(type);
			}
		} 
		// Targets are taken only from types that appear as dependencies, since a type nobody
		// depends on can never be a violation.
		for (String type : typeDependencies.getValues()) {
			if (compiledTargetPattern.matcher(type).matches()) {
				targetTypes.add(type);
			}
		} 

		for (String sourceType : sourceTypes) {
			Set<String> dependencies = typeDependencies.getCollection(sourceType);
			// Every source type came from the keys, so this null check only guards against a key
			// with no collection.
			if (dependencies == null) {
				continue;
			}
			// Each pair appears at most once because both sides are sets, so the list holds no
			// duplicates; its order follows HashSet iteration and is not stable.
			Set<String> violations = CollectionUtils.intersectionSet(targetTypes, dependencies);
			for (String violation : violations) {
				violatingDependencies.add(new TypeDependency(sourceType, violation));
			}

		} 
	}

	/**
	 * Returns the list of identified violations of the last call to {@link #assess(SetMap)}.
	 * This method should only be called after calling {@link #assess(SetMap)}.
	 * If this is not the case, an {@link IllegalStateException} will be thrown.
	 */
	public UnmodifiableList<TypeDependency> getViolatingDependencies() {
		if (violatingDependencies == null) {
			throw new IllegalStateException("Must call assess before!");
		}
		return CollectionUtils.asUnmodifiable(violatingDependencies);
	}

	@Override
	public String toString() {
		return getSourcePattern() + " -> " + getTargetPattern();
	}

	@Override
	public int hashCode() {
		// Equality and hash depend only on the two patterns; the last assessment result is
		// ignored, so assessed and unassessed copies compare equal.
		return sourcePattern.hashCode() + 31 * targetPattern.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Constraint) {
			Constraint other = (Constraint) obj;
			return sourcePattern.equals(other.sourcePattern) && targetPattern.equals(other.targetPattern);
		}
		return false;
	}
}
