package com.melnevo.index.architecture.assessment.shared;

import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.scope.ComponentNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The type dependencies from one component to another, with the type of the policy that governs
 * them and the result of their assessment.
 */
public class Dependency {

	/** The depending component. */
	private final ComponentNode source;

	/** The component depended on. */
	private final ComponentNode target;

	/** The type of the policy between {@link #source} and {@link #target}. */
	private final EPolicyType type;

	/** The assessment of the dependencies, {@code null} if not assessed. */
	private final @Nullable EAssessmentType assessment;

	/** The type dependencies from types of {@link #source} to types of {@link #target}. */
	private final HashSet<TypeDependency> typeDependencies;

	/** The type dependencies tolerated despite the policy. */
	private final HashSet<TypeDependency> toleratedDependencies;

	/** Constructor. The given collections are copied. */
	public Dependency(ComponentNode source, ComponentNode target, EPolicyType type,
			@Nullable EAssessmentType assessment, Collection<TypeDependency> typeDependencies,
			Collection<TypeDependency> toleratedDependencies) {
		this.source = source;
		this.target = target;
		this.type = type;
		this.assessment = assessment;
		this.typeDependencies = new HashSet<>(typeDependencies);
		this.toleratedDependencies = new HashSet<>(toleratedDependencies);
	}

	/** Returns the depending component. */
	public ComponentNode getSource() {
		return source;
	}

	/** Returns the component depended on. */
	public ComponentNode getTarget() {
		return target;
	}

	/** Returns the type of the governing policy. */
	public EPolicyType getType() {
		return type;
	}

	/** Returns the assessment of the dependencies, {@code null} if not assessed. */
	public @Nullable EAssessmentType getAssessment() {
		return assessment;
	}

	/** Returns the (modifiable) set of type dependencies. */
	public Set<TypeDependency> getTypeDependencies() {
		return typeDependencies;
	}

	/** Returns the (modifiable) set of tolerated type dependencies. */
	public Set<TypeDependency> getToleratedDependencies() {
		return toleratedDependencies;
	}

	@Override
	public String toString() {
		return source.getName() + " -> " + target.getName() + " (" + type + ")";
	}
}
