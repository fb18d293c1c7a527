package com.melnevo.index.architecture.assessment;

import com.melnevo.index.architecture.assessment.shared.Dependency;
import com.melnevo.index.architecture.assessment.shared.TypeDependency;
import com.melnevo.index.architecture.commons.EAssessmentType;
import com.melnevo.index.architecture.commons.EPolicyType;
import com.melnevo.index.architecture.incremental.TypeComponentMapping;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.architecture.scope.DependencyPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Assesses the type (or file) dependencies in the scope of an architecture: each dependency between types mapped to
 * two different components is governed by the most specific policy between the components or their ancestors. If
 * there is none, a dependency into a sub component of the source is allowed implicitly and any other is denied
 * implicitly.
 */
public class ArchitectureAssessor {

	/** The assessed architecture. */
	private final ArchitectureDefinition architecture;

	/** The dependencies to assess, from source type to target types. */
	private final SetMap<String, String> dependencies;

	/** The mapping of types to components. */
	private final TypeComponentMapping mapping;

	/** Constructor. */
	public ArchitectureAssessor(ArchitectureDefinition architecture, SetMap<String, String> dependencies,
			TypeComponentMapping mapping) {
		this.architecture = architecture;
		this.dependencies = dependencies;
		this.mapping = mapping;
	}

	/**
	 * Returns the assessed dependencies between components, one per pair of source and target component, sorted by
	 * source and then target component name.
	 */
	public UnmodifiableList<Dependency> getAllDependencies() {
		Map<String, ComponentNode> componentsByName = new HashMap<>();
		componentsByName.put(architecture.getName(), architecture);
		for (ComponentNode component : architecture.getAllComponents()) {
			componentsByName.put(component.getName(), component);
		}

		Map<Pair<ComponentNode, ComponentNode>, Set<TypeDependency>> typeDependenciesByComponents = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
			String sourceType = entry.getKey();
			ComponentNode source = getComponent(sourceType, componentsByName);
			if (source == null) {
				continue;
			}
			for (String targetType : entry.getValue()) {
				ComponentNode target = getComponent(targetType, componentsByName);
				if (target == null || target == source) {
					continue;
				}
				typeDependenciesByComponents.computeIfAbsent(new Pair<>(source, target), key -> new LinkedHashSet<>())
						.add(new TypeDependency(sourceType, targetType));
			}
		}

		List<Dependency> result = new ArrayList<>();
		typeDependenciesByComponents.forEach((components, typeDependencies) -> result
				.add(assess(components.getFirst(), components.getSecond(), typeDependencies)));
		result.sort(Comparator.comparing((Dependency dependency) -> dependency.getSource().getName())
				.thenComparing(dependency -> dependency.getTarget().getName()));
		return CollectionUtils.asUnmodifiable(result);
	}

	/** Returns the component the type is mapped to, or {@code null} if it is unmapped or out of scope. */
	private @Nullable ComponentNode getComponent(String type, Map<String, ComponentNode> componentsByName) {
		if (!architecture.isIncludedInScope(type)) {
			return null;
		}
		String componentName = mapping.getMappedComponentForType(type);
		if (componentName == null) {
			return null;
		}
		return componentsByName.get(componentName);
	}

	/** Assesses the type dependencies from the source to the target component against the governing policy. */
	private static Dependency assess(ComponentNode source, ComponentNode target, Set<TypeDependency> typeDependencies) {
		DependencyPolicy policy = findMostSpecificPolicy(source, target);
		EPolicyType policyType;
		Set<TypeDependency> tolerated = new LinkedHashSet<>();
		if (policy != null) {
			policyType = policy.getType();
			if (policyType == EPolicyType.TOLERATE_EXPLICIT) {
				tolerated.addAll(CollectionUtils.intersectionSet(policy.getToleratedDependencies(), typeDependencies));
			}
		} else if (target.isDescendant(source)) {
			policyType = EPolicyType.ALLOW_IMPLICIT;
		} else {
			policyType = EPolicyType.DENY_IMPLICIT;
		}

		boolean violated = switch (policyType) {
			case ALLOW_EXPLICIT, ALLOW_IMPLICIT -> false;
			case DENY_EXPLICIT, DENY_IMPLICIT -> true;
			case TOLERATE_EXPLICIT -> !tolerated.containsAll(typeDependencies);
		};
		EAssessmentType assessment = violated ? EAssessmentType.INVALID : EAssessmentType.VALID;
		return new Dependency(source, target, policyType, assessment, typeDependencies, tolerated);
	}

	/**
	 * Returns the policy between the source (or its nearest ancestor) and the target (or its nearest ancestor), or
	 * {@code null} if there is none. Nearer sources take precedence over nearer targets.
	 */
	private static @Nullable DependencyPolicy findMostSpecificPolicy(ComponentNode source, ComponentNode target) {
		for (ComponentNode policySource : selfAndAncestors(source)) {
			for (ComponentNode policyTarget : selfAndAncestors(target)) {
				DependencyPolicy policy = policySource.getPolicyTo(policyTarget);
				if (policy != null) {
					return policy;
				}
			}
		}
		return null;
	}

	private static List<ComponentNode> selfAndAncestors(ComponentNode component) {
		List<ComponentNode> result = new ArrayList<>();
		result.add(component);
		result.addAll(component.getAncestors());
		return result;
	}
}
