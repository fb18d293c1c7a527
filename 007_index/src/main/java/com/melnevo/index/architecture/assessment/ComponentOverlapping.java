/*
 * Records which named types two components share, keyed by component name, in two maps kept in
 * step: a nested map of component to component to shared types, written in both directions, and a
 * reverse index of type to the components that share it. addOverlap writes both maps, addAll
 * merges another instance into both, and getOverlaps reads one component's row of the nested map.
 * removeType uses the reverse index to find the pairs to prune.
 */
package com.melnevo.index.architecture.assessment;

import com.melnevo.index.architecture.scope.ComponentNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents overlaps between remapped {@link ComponentNode}. Internal data
 * structure is symmetric as the overlap is the same regardless of whether
 * checked from component 1's perspective or component2's
 */
@IndexValueClass
public final class ComponentOverlapping implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Component -> Component -> all overlapping types
	 */
	private final Map<String, Map<String, Set<String>>> componentToTypeOverlaps = new HashMap<>();

	/**
	 * type -> all overlapping components
	 */
	private final Map<String, Set<String>> typeToComponentOverlaps = new HashMap<>();

	/**
	 * Merges by union, creating any missing levels; the other instance is only read.
	 */
	public void addAll(ComponentOverlapping other) {
		other.componentToTypeOverlaps.forEach((component1, componentOverlaps) -> {
			Map<String, Set<String>> typeOverlaps = componentToTypeOverlaps.computeIfAbsent(component1, k -> new HashMap<>());
			componentOverlaps.forEach((component2, types) ->
				typeOverlaps.computeIfAbsent(component2, ignored -> new HashSet<>())
						.addAll(types)
			);
		});
		other.typeToComponentOverlaps.forEach((type, components) ->
				typeToComponentOverlaps.computeIfAbsent(type, ignored -> new HashSet<>()).addAll(components));
	}

	/**
	 * @param component1 must be non-null
	 * @param component2 must be non-null
	 */
	public void addOverlap(ComponentNode component1, ComponentNode component2, String type) {
		// Fails with the parameter name before either map is changed.
		Objects.requireNonNull(component1, "component1");
		Objects.requireNonNull(component2, "component2");

		// Writing both directions keeps the nested map symmetric, e.g. addOverlap(A, B, "T")
		// stores A->B->{T} and B->A->{T}.
		addOverlapForComponent(component1, component2, type);
		addOverlapForComponent(component2, component1, type);
	}

	private void addOverlapForComponent(ComponentNode component1, ComponentNode component2, String type) {
		componentToTypeOverlaps
				.computeIfAbsent(component1.getName(), s -> new HashMap<>())
				.computeIfAbsent(component2.getName(), ignored -> new HashSet<>())
				.add(type);

		// The second direction adds the same two names, so the set union leaves "T"->{A, B}
		// unchanged.
		typeToComponentOverlaps.computeIfAbsent(type, ignored -> new HashSet<>())
				.addAll(List.of(component1.getName(), component2.getName()));
	}

	/**
	 * @return true if nothing is indexed in this overlap map
	 */
	public boolean isEmpty() {
		// Only the nested map is checked, since addOverlapForComponent writes both maps in the
		// same step.
		return componentToTypeOverlaps.isEmpty();
	}

	/** Returns the names of all components with overlaps as keys and all overlapping types as values */
	public @NonNull
	SetMap<String, String> getOverlaps(ComponentNode componentNode) {
		// A fresh SetMap is returned even for an unknown component, so callers never get null.
		SetMap<String, String> result = new SetMap<>();
		Map<String, Set<String>> value = componentToTypeOverlaps.get(componentNode.getName());
		if (value != null) {
			value.forEach(result::addAll);
		}
		return result;
	}

	public void removeType(String type) {
		// The removed set names the components to prune; an unknown type leaves both maps
		// unchanged.
		Set<String> overlappingComponents = typeToComponentOverlaps.remove(type);
		if (overlappingComponents == null || overlappingComponents.isEmpty()) {
			return;
		}
		for (String firstComponent : overlappingComponents) {
			Map<String, Set<String>> firstComponentOverlaps = componentToTypeOverlaps.get(firstComponent);
			// Visiting every ordered pair of distinct names clears the type from both directions
			// of the symmetric map.
			for (String secondComponent : overlappingComponents) {
				if (firstComponent.equals(secondComponent)) {
					continue;
				}
				// The default covers names that share the type only with others, e.g. after A-B
				// and C-D both share "T", A has no entry for C.
				Set<String> secondComponentOverlaps = firstComponentOverlaps.getOrDefault(secondComponent, new HashSet<>());
				secondComponentOverlaps.remove(type);
				// Empty sets and then empty rows are dropped so they do not affect isEmpty or
				// equals.
				if (secondComponentOverlaps.isEmpty()) {
					firstComponentOverlaps.remove(secondComponent);
				}
			}
			if (firstComponentOverlaps.isEmpty()) {
				componentToTypeOverlaps.remove(firstComponent);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ComponentOverlapping that) {
			return Objects.equals(componentToTypeOverlaps, that.componentToTypeOverlaps) &&
					Objects.equals(typeToComponentOverlaps, that.typeToComponentOverlaps);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(componentToTypeOverlaps, typeToComponentOverlaps);
	}

	@Override
	public String toString() {
		// Shows only the reverse index.
		return typeToComponentOverlaps.toString();
	}
}
