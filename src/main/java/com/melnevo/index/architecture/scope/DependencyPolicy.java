package com.melnevo.index.architecture.scope;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EPolicyType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A policy of an architecture that governs the dependencies from a source component to a target
 * component. It is kept at its source component once registered, collects the type dependencies
 * found between the two components and assesses them against its type.
 */
public class DependencyPolicy extends Dependency {

	/** The points of the drawn policy edge. */
	private final List<Point> points;

	/**
	 * Constructor.
	 *
	 * @param points the points of the drawn edge; {@code null} for none. The list is copied.
	 */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type,
			@Nullable List<Point> points) {
		super(source, target, type, null, List.of(), List.of());
		this.points = new ArrayList<>();
		if (points != null) {
			this.points.addAll(points);
		}
	}

	/**
	 * Adds this policy to its source component, so that the component (and the architecture) finds
	 * it. A policy registered earlier between the same components is replaced.
	 */
	public void registerWithComponents() {
		getSource().addPolicy(this);
	}

	/** Adds a type dependency found from the source to the target component. */
	public void addTypeDependency(TypeDependency typeDependency) {
		getTypeDependencies().add(typeDependency);
	}

	/** Adds a type dependency that is tolerated despite the policy. */
	public void addToleratedTypeDependency(TypeDependency typeDependency) {
		getToleratedDependencies().add(typeDependency);
	}

	/** Returns the points of the drawn edge. */
	public List<Point> getPoints() {
		return points;
	}

	/**
	 * Returns the assessment of the type dependencies: allowing policies are always valid, denying
	 * ones are invalid as soon as there is a type dependency, and tolerating ones are invalid as soon
	 * as there is a type dependency that is not tolerated.
	 */
	@Override
	public EAssessmentType getAssessment() {
		boolean violated = switch (getType()) {
			case ALLOW_EXPLICIT, ALLOW_IMPLICIT -> false;
			case DENY_EXPLICIT, DENY_IMPLICIT -> !getTypeDependencies().isEmpty();
			case TOLERATE_EXPLICIT -> !getToleratedDependencies().containsAll(getTypeDependencies());
		};
		if (violated) {
			return EAssessmentType.INVALID;
		}
		return EAssessmentType.VALID;
	}
}
