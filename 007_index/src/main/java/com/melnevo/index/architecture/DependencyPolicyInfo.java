package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EPolicyType;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Serializable information about a dependency policy and its dependencies. */
@IndexValueClass
public class DependencyPolicyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These names are shared by the field annotations and the creator parameters, so serialized
	 * and deserialized property names stay the same.
	 */
	private static final String TO_PROPERTY = "to";
	private static final String FROM_PROPERTY = "from";
	private static final String POLICY_TYPE_PROPERTY = "policyType";
	private static final String POINTS_PROPERTY = "points";
	private static final String ASSESSMENT_TYPE_PROPERTY = "assessmentType";

	@JsonProperty(FROM_PROPERTY)
	private final String from;
	@JsonProperty(TO_PROPERTY)
	private final String to;
	/**
	 * A polyline for defining the drawed path of the dependency policy edge, can contain intermediate points, points
	 * can be all points of the polyline
	 */
	@JsonProperty(POINTS_PROPERTY)
	private final List<Point> points;
	/** for example deny / allow */
	@JsonProperty(POLICY_TYPE_PROPERTY)
	private final @Nullable EPolicyType policyType;
	@JsonProperty(ASSESSMENT_TYPE_PROPERTY)
	private final @Nullable EAssessmentType assessmentType;
	/** List of all actual, concrete dependencies */
	@JsonProperty("dependencies")
	private final List<TypeDependencyInfo> dependencies = new ArrayList<>();
	/** List of dependencies that are allowed although a violation existed */
	@JsonProperty("toleratedDependencies")
	private final Collection<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public DependencyPolicyInfo(
			@JsonProperty(FROM_PROPERTY) String from,
			@JsonProperty(TO_PROPERTY) String to,
			@JsonProperty(POLICY_TYPE_PROPERTY) @Nullable EPolicyType policyType,
			@JsonProperty(ASSESSMENT_TYPE_PROPERTY) @Nullable EAssessmentType assessmentType,
			@JsonProperty(POINTS_PROPERTY) List<Point> points) {
		// A null from, to or points fails the assertion, while policyType and assessmentType may
		// be null.
		CCSMAssert.isNotNull(from);
		CCSMAssert.isNotNull(to);
		CCSMAssert.isNotNull(points);

		this.from = from;
		this.to = to;
		this.policyType = policyType;
		this.assessmentType = assessmentType;
		// The given list is stored as is and is not copied.
		this.points = points;
	}

	/** Adds a TypeDependencyInfo to the list of dependencies */
	public void addDependency(TypeDependencyInfo dependency) {
		dependencies.add(dependency);
	}

	/** {@link EAssessmentType} */
	public @Nullable EAssessmentType getAssessmentType() {
		return this.assessmentType;
	}

	/** {@link EPolicyType} */
	public @Nullable EPolicyType getPolicyType() {
		return this.policyType;
	}

	/** Returns the name of the source component */
	public String getFrom() {
		return from;
	}

	/** Returns the name of the target component */
	public String getTo() {
		return to;
	}

	/** Adds the dependency to the list of tolerated dependencies */
	public void addToleratedDependency(TypeDependencyInfo dependency) {
		toleratedDependencies.add(dependency);
	}

	/** Getter for the list of tolerated dependencies */
	public Collection<TypeDependencyInfo> getToleratedDependencies() {
		// The mutable collection is returned as is, so callers can change it. Dependencies, by
		// contrast, are returned read-only.
		return toleratedDependencies;
	}

	/** returns all dependencies */
	public List<TypeDependencyInfo> getDependencies() {
		return CollectionUtils.asUnmodifiable(dependencies);
	}

	/** Adds the finding Id to the given dependency */
	public void addFindingIdToDependency(TypeDependencyInfo dependency, String findingId) {
		// Looks the entry up with equals. When it is not found the call does nothing.
		int index = this.dependencies.indexOf(dependency);
		if (index == -1) {
			return;
		}
		// The first equal entry is replaced in place by a wrapper carrying the finding id, which
		// keeps list order and size unchanged. Equality and hash code then depend on that wrapper.
		this.dependencies
				.set(index, new ArchitectureAssessmentInfo.TypeDependencyInfoWithFindings(dependency, findingId));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DependencyPolicyInfo that = (DependencyPolicyInfo) o;
		// Both dependency collections take part in equality, so adding dependencies or finding ids
		// changes equals and hashCode; such an object should not be used as a key while it is
		// still being filled.
		return Objects.equals(from, that.from) &&
				Objects.equals(to, that.to) &&
				Objects.equals(points, that.points) &&
				policyType == that.policyType &&
				assessmentType == that.assessmentType &&
				Objects.equals(dependencies, that.dependencies) &&
				Objects.equals(toleratedDependencies, that.toleratedDependencies);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to, points, policyType, assessmentType, dependencies, toleratedDependencies);
	}
}
