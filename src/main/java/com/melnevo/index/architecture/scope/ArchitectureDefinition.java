package com.melnevo.index.architecture.scope;

import com.melnevo.index.architecture.commons.EFindingCreationType;
import com.melnevo.index.architecture.commons.EStereotype;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * An architecture: the root node of the component tree, with the architecture-wide settings, the
 * constraints and, once assessed, the orphans and code mapping statistics. Its name is the
 * architecture's path.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** Whether the architecture maps files instead of types. */
	private final boolean fileBased;

	/** Which findings the analysis creates. */
	private final EFindingCreationType findingCreation;

	/** The regular expression for types in scope; empty means all. */
	private final String scopeIncludePattern;

	/** The regular expression for types out of scope; empty means none. */
	private final String scopeExcludePattern;

	/** The compiled scope patterns. */
	private final IncludeExcludeRegexSupport scope = new IncludeExcludeRegexSupport();

	/** Whether code mappings of sub components ignore those of their parents. */
	private final boolean legacyCodeMapping;

	/** Whether only the component structure is assessed, without policies. */
	private final boolean structureOnly;

	/** Who created and last modified the architecture. */
	private ArchitectureCreationModificationInfo creationAndModificationInfo;

	/** The constraints. */
	private final List<Constraint> constraints = new ArrayList<>();

	/** The types matched by no component, set by the assessment. */
	private List<String> orphans = new ArrayList<>();

	/** Redundant include patterns by component name, set by the assessment. */
	private ListMap<String, String> redundantIncludePatterns = new ListMap<>();

	/** The number of types matched per code mapping by component name, set by the assessment. */
	private ListMap<String, Integer> numberOfMatches = new ListMap<>();

	/**
	 * Constructor.
	 *
	 * @throws SolmeRioException if a scope pattern is not a valid regular expression
	 */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationAndModificationInfo, boolean legacyCodeMapping,
			boolean structureOnly) throws SolmeRioException {
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		this.scopeIncludePattern = scopeIncludePattern;
		this.scopeExcludePattern = scopeExcludePattern;
		this.creationAndModificationInfo = creationAndModificationInfo;
		this.legacyCodeMapping = legacyCodeMapping;
		this.structureOnly = structureOnly;
		try {
			if (scopeIncludePattern.isEmpty()) {
				scope.addMatchAllIncludePattern();
			} else {
				scope.addIncludePattern(scopeIncludePattern);
			}
			if (!scopeExcludePattern.isEmpty()) {
				scope.addExcludePattern(scopeExcludePattern);
			}
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid scope pattern in architecture " + name + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Constructor for an architecture with hierarchical code mapping that assesses policies.
	 *
	 * @throws SolmeRioException if a scope pattern is not a valid regular expression
	 */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationAndModificationInfo) throws SolmeRioException {
		this(name, fileBased, findingCreation, scopeIncludePattern, scopeExcludePattern, creationAndModificationInfo,
				false, false);
	}

	/** Returns whether the architecture maps files instead of types. */
	public boolean isFileBased() {
		return fileBased;
	}

	/** Returns which findings the analysis creates. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the scope include pattern (empty for all). */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** Returns the scope exclude pattern (empty for none). */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** Returns whether the given type (or file) is in the scope of the architecture. */
	public boolean isIncludedInScope(String type) {
		return scope.isIncluded(type);
	}

	/** Returns whether code mappings of sub components ignore those of their parents. */
	public boolean isLegacyCodeMapping() {
		return legacyCodeMapping;
	}

	/** Returns whether only the component structure is assessed. */
	public boolean isStructureOnly() {
		return structureOnly;
	}

	/** Returns who created and last modified the architecture. */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Sets who created and last modified the architecture. */
	public void setCreationAndModificationInfo(ArchitectureCreationModificationInfo creationAndModificationInfo) {
		this.creationAndModificationInfo = creationAndModificationInfo;
	}

	/** Returns the constraints. */
	public List<Constraint> getConstraints() {
		return constraints;
	}

	/** Adds the given constraints. */
	public void addConstraints(Collection<Constraint> constraints) {
		this.constraints.addAll(constraints);
	}

	/** Returns all components of the architecture (without the architecture itself). */
	public Set<ComponentNode> getAllComponents() {
		return new LinkedHashSet<>(getAllSubComponents());
	}

	/** Returns the component with the given name, or {@code null} if there is none. */
	public @Nullable ComponentNode getComponentByName(String name) {
		if (getName().equals(name)) {
			return this;
		}
		for (ComponentNode component : getAllSubComponents()) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns the policies of the architecture and of all its components. */
	public List<DependencyPolicy> getAllPolicies() {
		List<DependencyPolicy> result = new ArrayList<>(getPolicies());
		for (ComponentNode component : getAllSubComponents()) {
			result.addAll(component.getPolicies());
		}
		return result;
	}

	/**
	 * Returns the policies of the architecture and of all its components, sorted by source and then
	 * target component name, so that they are always in the same order.
	 */
	public List<DependencyPolicy> getSortedPolicies() {
		List<DependencyPolicy> result = getAllPolicies();
		result.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return result;
	}

	/** Returns the types matched by no component. */
	public List<String> getOrphans() {
		return orphans;
	}

	/** Sets the types matched by no component. */
	public void setOrphans(List<String> orphans) {
		this.orphans = orphans;
	}

	/** Sets the redundant include patterns by component name. */
	public void setRedundantIncludePatterns(ListMap<String, String> redundantIncludePatterns) {
		this.redundantIncludePatterns = redundantIncludePatterns;
	}

	/** Returns the redundant include patterns of the given component (empty if none). */
	public List<String> getRedundantIncludePatterns(ComponentNode component) {
		return new ArrayList<>(redundantIncludePatterns.getCollectionOrEmpty(component.getName()));
	}

	/** Sets the number of types matched per code mapping by component name. */
	public void setNumberOfMatches(ListMap<String, Integer> numberOfMatches) {
		this.numberOfMatches = numberOfMatches;
	}

	/** Returns the number of types matched by each code mapping of the given component (empty if unknown). */
	public List<Integer> getNumberOfMatches(ComponentNode component) {
		return new ArrayList<>(numberOfMatches.getCollectionOrEmpty(component.getName()));
	}
}
