package com.melnevo.index.architecture.incremental;

import com.melnevo.index.architecture.assessment.TypeToComponentMapper;
import com.melnevo.index.architecture.scope.ComponentNode;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index value class for {@link TypeToComponentMapper}.
 */
@IndexValueClass
public class TypeComponentMapping implements Serializable {

	/**
	 * Used to report duplicate component and type pairs while adding types.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Serial
	private static final long serialVersionUID = 1;

	/** List of types where no matching elements were found. */
	private final List<String> unmatchedTypes = new ArrayList<>();

	/** List of include patterns which did not match any element. */
	private final ListMap<String, String> redundantIncludePatterns = new ListMap<>();

	/**
	 * List of number of matches for each include pattern.
	 */
	private final ListMap<String, Integer> numberOfMatches = new ListMap<>();

	/** Types to components mapping */
	private final SetMap<String, String> typesToComponents = new SetMap<>();

	/** Components to types mapping */
	private final SetMap<String, String> componentsToTypes = new SetMap<>();

	/** Usage count of each third party dependency */
	private final CounterSet<String> thirdPartyDependencyUsageCounter = new CounterSet<>();

	/**
	 * Creates mapping for type-component mapper.
	 */
	public TypeComponentMapping(TypeToComponentMapper typeToComponentMapper) {
		unmatchedTypes.addAll(typeToComponentMapper.getUnmatchedTypes());
		redundantIncludePatterns.addAll(typeToComponentMapper.getRedundantIncludePatterns());
		numberOfMatches.addAll(typeToComponentMapper.getNumberOfMatches());

		for (Map.Entry<String, Set<ComponentNode>> entry : typeToComponentMapper.getTypesToComponents().entrySet()) {
			Set<String> componentNames = entry.getValue().stream().map(ComponentNode::getName)
					.collect(Collectors.toSet());
			typesToComponents.addAll(entry.getKey(), componentNames);
		}

		for (Map.Entry<ComponentNode, Set<String>> entry : typeToComponentMapper.getComponentsToTypes().entrySet()) {
			String componentNames = entry.getKey().getName();
			componentsToTypes.addAll(componentNames, entry.getValue());
		}
	}

	/**
	 * List of types that were not matched by any include statement.
	 */
	public List<String> getUnmatchedTypes() {
		return unmatchedTypes;
	}

	/**
	 * Set of all matched types.
	 *
	 * @return set of types matched in the component architecture.
	 */
	public Set<String> getMatchedTypes() {
		// Read-only view; reflects later changes to the mapping.
		return CollectionUtils.asUnmodifiable(typesToComponents.getKeys());
	}

	/**
	 * ListMap of include patterns (keys) which did not match any element (values).
	 */
	public ListMap<String, String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	/**
	 * Maps regular expressions to the number of matches in the code base, analogously to {@link
	 * TypeToComponentMapper#numberOfMatches}.
	 */
	public ListMap<String, Integer> getNumberOfMatches() {
		return numberOfMatches;
	}

	/**
	 * Returns the mapped types for the component or the empty set if there are no types mapped to the component.
	 */
	public Set<String> getMappedTypes(ComponentNode component) {
		return CollectionUtils.asUnmodifiable(componentsToTypes.getCollectionOrEmpty(component.getName()));
	}

	/**
	 * Returns the mapped component for the type. Null if the type was unmapped.
	 */
	public @Nullable String getMappedComponentForType(String typeName) {
		// A type mapped to several components yields an arbitrary one of them.
		return CollectionUtils.getAny(typesToComponents.getCollectionOrEmpty(typeName));
	}

	/**
	 * Removes the deletedTypes from the type component mapping.
	 *
	 * @param deletedTypes The types to remove.
	 */
	public void removeType(List<String> deletedTypes, ListMap<String, Integer> numberOfMatches) {
		unmatchedTypes.removeAll(deletedTypes);
		// Deleted types are also dropped from the usage counter of third party dependencies.
		thirdPartyDependencyUsageCounter.removeAll(deletedTypes);

		for (String deletedType : deletedTypes) {
			// Components are copied before the removal, since the removal clears the set being
			// read.
			List<String> components = typesToComponents.getCollectionOrEmpty(deletedType).stream().toList();
			typesToComponents.removeCollection(deletedType);
			for (String component : components) {
				componentsToTypes.remove(component, deletedType);
			}
		}

		for (Map.Entry<String, List<Integer>> entry : numberOfMatches.entrySet()) {
			List<Integer> oldValues = this.numberOfMatches.getCollectionOrEmpty(entry.getKey());
			List<Integer> newValues = new ArrayList<>();
			for (int i = 0; i < entry.getValue().size(); i++) {
				// Subtracts match counts position by position; e.g. old [5, 2] minus [1, 2] gives
				// [4, 0]. The old list must be at least as long as the given one, otherwise get
				// throws.
				Integer newValue = oldValues.get(i) - entry.getValue().get(i);
				newValues.add(newValue);
			}
			// Replaces the whole list, so positions beyond the given list are dropped.
			this.numberOfMatches.removeCollection(entry.getKey());
			this.numberOfMatches.addAll(entry.getKey(), newValues);
		}

	}

	public void addThirdPartyDependency(Collection<String> types) {
		thirdPartyDependencyUsageCounter.incAll(types);
	}

	public List<String> removeThirdPartyDependency(Collection<String> types) {
		thirdPartyDependencyUsageCounter.decAll(types);
		// Returns only those of the given types whose usage count dropped to zero.
		return types.stream().filter(t -> thirdPartyDependencyUsageCounter.getValue(t) == 0).toList();
	}

	public void addTypes(SetMap<String, ComponentNode> typesToComponentNodes, List<String> unmatchedTypes,
						 ListMap<String, Integer> addedNumberOfMatches, String architectureName) {
		for (Map.Entry<String, Set<ComponentNode>> entry : typesToComponentNodes.entrySet()) {
			String type = entry.getKey();
			List<String> componentNames = entry.getValue().stream().map(ComponentNode::getName).toList();
			typesToComponents.addAll(type, componentNames);
			for (String componentName : componentNames) {
				// Returns false when the pair already existed, which is logged as a duplicate
				// mapping.
				boolean resultChanged = componentsToTypes.add(componentName, type);
				// components and types should be unique.
				if (!resultChanged) {
					LOGGER.warn("Check mappings for component '{}' in {}:\n{}", componentName,
							architectureName, type);
				}
			}
		}

		this.unmatchedTypes.addAll(unmatchedTypes);

		for (Map.Entry<String, List<Integer>> entry : addedNumberOfMatches.entrySet()) {
			List<Integer> oldValues = numberOfMatches.getCollectionOrEmpty(entry.getKey());
			List<Integer> newValues = new ArrayList<>();
			for (int i = 0; i < entry.getValue().size(); i++) {
				// Adds counts position by position; e.g. old [3, 1] plus [1, 2] gives [4, 3]. A
				// new pattern has no old values and makes get throw.
				Integer newValue = oldValues.get(i) + entry.getValue().get(i);
				newValues.add(newValue);
			}
			numberOfMatches.removeCollection(entry.getKey());
			numberOfMatches.addAll(entry.getKey(), newValues);
		}
	}
}
