/*
 * Holds a serializable form of a component-to-component dependency for the index: the source and
 * target component names, the policy and assessment types, and two sets of type dependencies, one
 * of them for tolerated ones. Values are built either from a Dependency or field by field in
 * tests, are read back through getters, and only the dependencies set changes later, through
 * removeTypeDependencies.
 */
package com.melnevo.index.architecture.incremental;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EPolicyType;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Value class for {@link Dependency} to store in the index.
 */
@IndexValueClass
public class DependencyValueClass implements Serializable {

	/**
	 * Stored values are deserialized against this version number, so field changes affect reading
	 * values already in the index.
	 */
	@Serial
	private static final long serialVersionUID = 1;

	private final String sourceComponentName;

	private final String targetComponentName;

	private final EPolicyType policyType;

	private final EAssessmentType assessmentType;

	private final Set<TypeDependency> dependencies;

	private final Set<TypeDependency> toleratedDependencies;

	/**
	 * Construct a value class from a {@link Dependency}.
	 */
	public DependencyValueClass(Dependency dependency) {
		// Only the component names are kept, not the component objects, so the stored value holds
		// plain strings.
		this.sourceComponentName = dependency.getSource().getName();
		this.targetComponentName = dependency.getTarget().getName();
		this.policyType = dependency.getType();
		this.assessmentType = dependency.getAssessment();
		// Both sets are stored exactly as the Dependency's getters return them, without a new set
		// being built here.
		this.dependencies = dependency.getTypeDependencies();
		this.toleratedDependencies = dependency.getToleratedDependencies();
	}

	/**
	 * Used by testing
	 */
	@TestOnly
	public DependencyValueClass(String sourceComponentName, String targetComponentName, EPolicyType policyType,
								EAssessmentType assessmentType, Set<TypeDependency> dependencies,
								Set<TypeDependency> toleratedDependencies) {
		this.sourceComponentName = sourceComponentName;
		this.targetComponentName = targetComponentName;
		this.policyType = policyType;
		this.assessmentType = assessmentType;
		this.dependencies = dependencies;
		this.toleratedDependencies = toleratedDependencies;
	}

	public String getSourceComponentName() {
		return sourceComponentName;
	}

	public String getTargetComponentName() {
		return targetComponentName;
	}

	public EPolicyType getPolicyType() {
		return policyType;
	}

	public EAssessmentType getAssessmentType() {
		return assessmentType;
	}

	public Set<TypeDependency> getDependencies() {
		return dependencies;
	}

	public Set<TypeDependency> getToleratedDependencies() {
		return toleratedDependencies;
	}

	public void removeTypeDependencies(List<TypeDependency> dependenciesToRemove) {
		// Removes each given entry from the dependencies set in place; entries not in the set are
		// ignored, and toleratedDependencies is left unchanged.
		dependenciesToRemove.forEach(dependencies::remove);
	}
}
