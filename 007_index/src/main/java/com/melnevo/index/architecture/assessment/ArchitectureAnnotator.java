package com.melnevo.index.architecture.assessment;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.Constraint;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Takes the components, their mapped types, and the type-level dependencies between them and merges that information
 * together in the {@link ArchitectureDefinition}.
 */
public class ArchitectureAnnotator {

	/** The backing architecture. */
	private final ArchitectureDefinition architecture;

	/** The list of type-level dependencies between components. */
	private final List<Dependency> dependencies;

	/** The mapping from types to component nodes. */
	private final TypeComponentMapping mapping;
	/**
	 * Edges from source type to target type that constraints are assessed against; filled once per
	 * instance and never changed afterwards.
	 */
	private final SetMap<String, String> scope = new SetMap<>();

	/**
	 * Creates and initializes the annotator.
	 *
	 * @param architecture The embedded architecture.
	 * @param mapping      The mapping of types to components.
	 */
	public ArchitectureAnnotator(ArchitectureDefinition architecture, TypeComponentMapping mapping,
								 List<Dependency> dependencyList, SetMap<String, String> scope) {
		this.architecture = architecture;
		this.mapping = mapping;
		this.dependencies = dependencyList;
		// Copied so that later changes to the caller's map do not alter what assess() sees.
		this.scope.addAll(scope);
	}

	/**
	 * Derives the scope from the given dependencies, so every type edge of every dependency is in
	 * scope, with each pair kept once by the set map.
	 */
	public ArchitectureAnnotator(ArchitectureDefinition architecture, TypeComponentMapping mapping,
								 List<Dependency> dependencyList) {
		this.architecture = architecture;
		this.mapping = mapping;
		this.dependencies = dependencyList;
		// An empty dependency list leaves the scope empty, so constraints are assessed against no
		// edges.
		for (Dependency dependency : dependencyList) {
			for (TypeDependency typeDependency : dependency.getTypeDependencies()) {
				this.scope.add(typeDependency.getSource(), typeDependency.getTarget());
			}
		}
	}

	/**
	 * Assess constraints within the architecture. In particular, determines the constraint violations.
	 */
	public void assess() {
		for (Constraint constraint : architecture.getConstraints()) {
			constraint.assess(scope);
		}
	}

	/**
	 * All type-related information gets inserted into the architecture to be output together.
	 */
	public void annotateArchitectureWithResult() throws SolmeRioException {
		// Every component gets its matched types set here, including components that the mapping
		// assigns no types.
		for (ComponentNode component : architecture.getAllComponents()) {
			component.setMatchedTypes(mapping.getMappedTypes(component));
		}
		architecture.setOrphans(mapping.getUnmatchedTypes());
		architecture.setRedundantIncludePatterns(mapping.getRedundantIncludePatterns());
		architecture.setNumberOfMatches(mapping.getNumberOfMatches());
		// Runs after the type data is set, so policies created here attach to components that
		// already carry their matched types.
		insertDependenciesToArchitecture(dependencies);
	}

	/** Insert the found type-level dependencies into the architecture. */
	private static void insertDependenciesToArchitecture(List<Dependency> dependencies) throws SolmeRioException {
		for (Dependency dependency : dependencies) {
			insert(dependency);
		}
	}

	/**
	 * Inserts a found {@link Dependency} into the architecture tree by adding it into the respective policy between
	 * the involved components. If there is no such policy yet, a new one is created and registered.
	 */
	private static void insert(Dependency dependency) throws SolmeRioException {
		ComponentNode source = dependency.getSource();
		ComponentNode target = dependency.getTarget();
		// Dependencies that share the same source and target reuse one policy, so their type
		// dependencies accumulate on it.
		DependencyPolicy policy = source.getPolicyTo(target);
		if (policy == null) {
			policy = new DependencyPolicy(source, target, dependency.getType(), null);
			// Without registering, the next dependency between the same pair would not find this
			// policy and would create a second one.
			policy.registerWithComponents();
		}
		for (TypeDependency typeDependency : dependency.getTypeDependencies()) {
			policy.addTypeDependency(typeDependency);
		}
	}
}
