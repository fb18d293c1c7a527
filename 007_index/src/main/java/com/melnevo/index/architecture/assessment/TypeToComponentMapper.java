/*
 * Assigns each in-scope type name to the architecture components whose include patterns match it
 * and whose exclude rules do not. It also collects diagnostics: overlap warnings, redundant
 * include patterns and per-mapping match counts. map drives a fixed sequence: the component
 * patterns are indexed into hash buckets, then type batches are matched in parallel against those
 * buckets, and the resulting maps feed the redundancy check and the counts. Worker threads write
 * to the shared maps under a lock on each map's own instance, and all results stay in instance
 * fields read through the getters.
 */
package com.melnevo.index.architecture.assessment;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

public class TypeToComponentMapper {

	private final ArchitectureDefinition architecture;
	private final IParallelTaskExecutor parallelTaskExecutor;

	/**
	 * Holds in-scope types that no component kept after inclusion and exclusion; types outside the
	 * architecture scope appear neither here nor in typesToComponents.
	 */
	private final List<String> unmatchedTypes = new ArrayList<>();
	/**
	 * Keyed by component name, with one message per overlapping component per type; a pair of
	 * overlapping components produces a message under each of the two names.
	 */
	private final ListMap<String, String> componentOverlapWarnings = new ListMap<>();
	private final ListMap<String, String> redundantIncludePatterns = new ListMap<>();

	/** Number of types that match a certain code mapping by component name */
	private final ListMap<String, Integer> numberOfMatches = new ListMap<>();

	/**
	 * Filled together with componentsToTypes under the lock on this map, so both directions always
	 * change in step.
	 */
	private final SetMap<String, ComponentNode> typesToComponents = new SetMap<>();
	private final SetMap<ComponentNode, String> componentsToTypes = new SetMap<>();

	/**
	 * Keyed by pattern text; a pattern records every type it matched whose ancestors also allow
	 * it, even when that component is later excluded for the type.
	 */
	private final SetMap<String, String> includePatternsToTypes = new SetMap<>();
	private final SetMap<String, String> excludePatternsToTypes = new SetMap<>();

	/** Include patterns of each component */
	private final ListMap<ComponentNode, QuickCheckPattern> quickCheckIncludePatternsByComponent = new ListMap<>();

	/** Cache for compiled patterns to avoid recompilation */
	private final ConcurrentMap<String, Pattern> compiledPatterns = new ConcurrentHashMap<>();

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructs a new {@link TypeToComponentMapper} that maps types to components
	 * of the given architecture.
	 */
	public TypeToComponentMapper(ArchitectureDefinition architecture, IParallelTaskExecutor parallelTaskExecutor) {
		this.architecture = architecture;
		this.parallelTaskExecutor = parallelTaskExecutor;
	}

	/** Maps all types to components and determines overlaps within components. */
	public void map(Collection<String> types) {
		// Resets the per-run type mappings so that a repeated call does not mix in types from an
		// earlier collection.
		componentsToTypes.clear();
		typesToComponents.clear();
		unmatchedTypes.clear();

		numberOfMatches.clear();

		mapTypes(types);
		// In structure-only mode a type may map to several components, so redundant include
		// patterns are not reported there.
		if (!architecture.isStructureOnly()) {
			checkForRedundantIncludePatterns();
		}
		// Must run after mapTypes, because the counts are read from the pattern-to-type and
		// component-to-type maps that it fills.
		setNumberOfMatches();
	}

	private void setNumberOfMatches() {
		Set<ComponentNode> components = architecture.getAllComponents();
		for (ComponentNode component : components) {
			setNumberOfMatchesForComponent(components, component);
		}
	}

	/**
	 * Appends one count per code mapping, in mapping order, under the component's name. INCLUDE
	 * and EXCLUDE count the types recorded for the pattern text. EXCLUDE_COMPONENT counts the
	 * types mapped to the named component, and gives 0 when no component has that name. Any other
	 * mapping type adds 0, which keeps positions aligned with the mapping list.
	 */
	private void setNumberOfMatchesForComponent(Set<ComponentNode> components, ComponentNode component) {
		for (CodeMapping mapping : component.getCodeMappings()) {
			int numberMatches = 0;
			if (mapping.getType() == ECodeMappingType.INCLUDE) {
				numberMatches = includePatternsToTypes.getCollectionOrEmpty(mapping.getPattern()).size();
			} else if (mapping.getType() == ECodeMappingType.EXCLUDE) {
				numberMatches = excludePatternsToTypes.getCollectionOrEmpty(mapping.getPattern()).size();
			} else if (mapping.getType() == ECodeMappingType.EXCLUDE_COMPONENT) {
				Optional<ComponentNode> node = components.stream()
						.filter(comp -> comp.getName().equals(mapping.getPattern())).findAny();
				if (node.isPresent()) {
					numberMatches = componentsToTypes.getCollectionOrEmpty(node.get()).size();
				}
			}

			numberOfMatches.add(component.getName(), numberMatches);
		}
	}

	private void checkForRedundantIncludePatterns() {
		for (ComponentNode component : componentsToTypes.getKeys()) {
			checkForRedundantIncludePatterns(component);
		}
	}

	/**
	 * A pattern is redundant when the other patterns together already cover every type the
	 * component's patterns match. Example: A matches {x, y} and B matches {y}. The union of all
	 * patterns is {x, y}. Without B the union is still {x, y}, size 2 = 2, so B is flagged.
	 * Without A it is {y}, so A is kept. Two patterns with identical matches are both flagged, and
	 * so is a pattern that matched nothing.
	 */
	private void checkForRedundantIncludePatterns(ComponentNode component) {
		PatternList includePatterns = component.getIncludePatterns();
		// A lone pattern cannot be covered by others, so it is skipped.
		if (includePatterns.size() == 1) {
			return;
		}
		Set<String> allTypes = new HashSet<>();
		for (Pattern includePattern : includePatterns) {
			allTypes.addAll(includePatternsToTypes.getCollectionOrEmpty(includePattern.pattern()));
		}

		for (int i = 0; i < includePatterns.size(); i++) {
			Set<String> types = new HashSet<>();
			for (int j = 0; j < includePatterns.size(); j++) {
				if (i != j) {
					types.addAll(includePatternsToTypes.getCollectionOrEmpty(includePatterns.get(j).pattern()));
				}
			}
			// The union of the others is a subset of allTypes, so equal sizes mean equal sets.
			if (allTypes.size() == types.size()) {
				redundantIncludePatterns.add(component.getName(), includePatterns.get(i).pattern());
			}
		}
	}

	/**
	 * The hash buckets are built once here and then only read by the parallel batches, so they
	 * need no synchronization.
	 */
	private void mapTypes(Collection<String> types) {
		ListMap<Long, QuickCheckPattern> hashToIncludeLink = new ListMap<>();
		ListMap<Long, QuickCheckPattern> hashToExcludeLink = new ListMap<>();

		processComponents(architecture.getAllComponents(), hashToIncludeLink, hashToExcludeLink);

		try {
			parallelTaskExecutor.processInParallelBatches(new ArrayList<>(types), typeBatch -> {
				processTypes(typeBatch, hashToIncludeLink, hashToExcludeLink);
			});
		} catch (ExecutionException e) {
			// A failed batch is rethrown unchecked and ends the run.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			// On interruption the flag is restored and map continues with whatever the batches had
			// stored so far.
			Thread.currentThread().interrupt();
		}
	}

	private void processTypes(Collection<String> types, ListMap<Long, QuickCheckPattern> hashToIncludeLink,
			ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		for (String type : types) {
			if (!architecture.isIncludedInScope(type)) {
				continue;
			}

			// Exclude matches are recorded for counting only; the actual exclusion decision is
			// made separately in getMatchingComponents.
			computeMatchingExcludePatternsForType(type, hashToExcludeLink);
			computeComponentToTypeMapping(hashToIncludeLink, type);
		}
	}

	private void computeComponentToTypeMapping(ListMap<Long, QuickCheckPattern> hashToIncludeLink, String type) {
		List<ComponentNode> matchingComponents = getMatchingComponents(type, hashToIncludeLink);

		if (matchingComponents.isEmpty()) {
			synchronized (unmatchedTypes) {
				unmatchedTypes.add(type);
			}
		} else {
			// This one lock covers both direction maps written in addComponentsToTypes.
			synchronized (typesToComponents) {
				addComponentsToTypes(type, matchingComponents);
			}
		}
	}

	private void addComponentsToTypes(String type, List<ComponentNode> matchingComponents) {
		for (ComponentNode node : matchingComponents) {
			typesToComponents.add(type, node);
			componentsToTypes.add(node, type);
		}
	}

	/**
	 * Each INCLUDE and EXCLUDE mapping is bucketed by its QuickCheckPattern hash so that a type is
	 * tested only against the patterns in the buckets of its own prefix hashes. EXCLUDE_COMPONENT
	 * mappings are not indexed; they are resolved by component name during exclusion.
	 */
	private void processComponents(Collection<ComponentNode> components,
								   ListMap<Long, QuickCheckPattern> hashToIncludeLink,
								   ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		for (ComponentNode component : components) {
			for (CodeMapping pattern : component.getCodeMappings()) {
				QuickCheckPattern quickCheckPattern = new QuickCheckPattern(pattern.getPattern(), component);

				if (pattern.getType() == ECodeMappingType.INCLUDE) {
					quickCheckIncludePatternsByComponent.add(component, quickCheckPattern);
					hashToIncludeLink.add(quickCheckPattern.calculateHash(), quickCheckPattern);
				} else if (pattern.getType() == ECodeMappingType.EXCLUDE) {
					hashToExcludeLink.add(quickCheckPattern.calculateHash(), quickCheckPattern);
				}
			}
		}
	}

	/**
	 * Looks up the buckets for each prefix hash of the type, keeps the patterns that fully match
	 * it and records their pattern text.
	 */
	private void computeMatchingExcludePatternsForType(String type, ListMap<Long, QuickCheckPattern> hashToExcludeLink) {
		List<String> matchingPatterns = QuickCheckPattern.determinePrefixHashes(type).stream()
				.map(hashToExcludeLink::getCollectionOrEmpty)
				.flatMap(Collection::stream)
				.filter(pattern -> matches(type, pattern))
				.map(QuickCheckPattern::getPattern)
				.toList();

		synchronized (excludePatternsToTypes) {
			for (String matchingPattern : matchingPatterns) {
				excludePatternsToTypes.add(matchingPattern, type);
			}
		}
	}

	/** Returns architecture-wide list of unmatched types */
	public UnmodifiableList<String> getUnmatchedTypes() {
		return CollectionUtils.asUnmodifiable(unmatchedTypes);
	}

	/** Returns any component mapped to the given type or {@code null} */
	public @Nullable ComponentNode getMappedComponentForType(String type) {
		// When several components are mapped, which one is returned is unspecified; outside
		// structure-only mode each type has at most one.
		return CollectionUtils
				.getAny(typesToComponents.getCollectionOrElse(type, CollectionUtils.emptySet()));
	}

	/** Returns components mapped to the given type or empty set if unmatched */
	public @NonNull UnmodifiableSet<ComponentNode> getMappedComponentsForType(String type) {
		return CollectionUtils.asUnmodifiable(typesToComponents.getCollectionOrElse(type, CollectionUtils.emptySet()));
	}

	/**
	 * Returns the live internal map, so changes made by callers alter the mapper's state.
	 */
	public SetMap<ComponentNode, String> getComponentsToTypes() {
		return componentsToTypes;
	}

	public SetMap<String, ComponentNode> getTypesToComponents() {
		return typesToComponents;
	}

	/**
	 * Maps the given type to all matching components.
	 * <p>
	 * This includes all matching components in all parts of the graph which must be
	 * resolved to obtain the most-fitting matching component, if such exists.
	 */
	private List<ComponentNode> getMatchingComponents(String type,
													  ListMap<Long, QuickCheckPattern> hashToIncludeLink) {
		// Candidates are held by identity, while exclusion by component name later compares names.
		IdentityHashSet<ComponentNode> componentCandidates = getComponentsIncludingType(type, hashToIncludeLink);
		List<ComponentNode> matchingComponents = new ArrayList<>();

		// Filtered by explicit and global exclude matches
		for (ComponentNode component : ComponentNode.sortByDepthDescending(componentCandidates)) {
			// A fresh seen-set per candidate keeps cycle detection separate for each candidate.
			if (!isExplicitlyExcluded(type, component, componentCandidates, new IdentityHashSet<>())) {
				matchingComponents.add(component);
			}
		}

		// Quit early if already determined to not match, or if in structure only mode
		if (matchingComponents.isEmpty()) {
			return new ArrayList<>();
		} else if (architecture.isStructureOnly()) {
			return matchingComponents;
		}

		// Outside structure-only mode only this deepest component is returned; the remaining
		// matches serve only to produce warnings.
		ComponentNode matchingComponent = matchingComponents.getFirst();

		// Early return if matching component and none others
		if (matchingComponents.size() == 1) {
			return List.of(matchingComponent);
		}

		// Checks every ordered pair, so an overlap between A and B is recorded under both names.
		// Example: unrelated components A and B both keep type t, giving one message under A
		// naming B and one under B naming A. Pairs where one is an ancestor of the other are
		// nested mappings and are not warned about.
		for (ComponentNode component1 : matchingComponents) {
			for (ComponentNode component2 : matchingComponents) {
				if (component1 == component2) {
					continue;
				}
				// sub mapping
				if (component1.getAncestors().contains(component2) || component2.getAncestors().contains(component1)) {
					continue;
				}
				synchronized (componentOverlapWarnings) {
					componentOverlapWarnings.add(component1.getName(), "Mappings overlap with those from component '"
							+ component2.getName() + "'. Type '" + type + "' would be mapped to both.");
				}
			}
		}
		return List.of(matchingComponent);
	}

	private IdentityHashSet<ComponentNode> getComponentsIncludingType(String type,
																	  ListMap<Long, QuickCheckPattern> hashToIncludeLink) {
		IdentityHashSet<ComponentNode> componentCandidates = new IdentityHashSet<>();
		// The same component may be found through several buckets; the identity set keeps it once.
		for (long hash : QuickCheckPattern.determinePrefixHashes(type)) {
			List<QuickCheckPattern> quickCheckPatterns = hashToIncludeLink.getCollectionOrEmpty(hash);
			componentCandidates.addAll(getComponentsIncludingType(type, quickCheckPatterns));
		}
		return componentCandidates;
	}

	private IdentityHashSet<ComponentNode> getComponentsIncludingType(String type,
																	  List<QuickCheckPattern> quickCheckPatterns) {
		IdentityHashSet<ComponentNode> componentCandidates = new IdentityHashSet<>();
		for (QuickCheckPattern quickCheckPattern : quickCheckPatterns) {
			if (!matches(type, quickCheckPattern)) {
				continue;
			}
			ComponentNode component = quickCheckPattern.getComponent();
			// the type must also be included by every ancestor that defines include patterns
			if (!architecture.isLegacyCodeMapping() && !isIncludedInHierarchy(type, component)) {
				continue;
			}
			synchronized (includePatternsToTypes) {
				includePatternsToTypes.add(quickCheckPattern.getPattern(), type);
			}
			componentCandidates.add(component);
		}
		return componentCandidates;
	}

	/**
	 * Compiles the text through the shared cache and requires the whole type to match, not just a
	 * part of it; a null from the cache raises a NullPointerException.
	 */
	private boolean matches(String type, String pattern) {
		if (!QuickCheckPattern.extractTypesIfSimplePattern(pattern).isEmpty()) {
			return Objects.requireNonNull(QuickCheckPattern.compileAndCachePattern(pattern, compiledPatterns))
					.matcher(type).matches();
		}
		return Objects.requireNonNull(QuickCheckPattern.compileAndCachePattern(pattern, compiledPatterns)).matcher(type)
				.matches();
	}


	private boolean matches(String type, QuickCheckPattern pattern) {
		if (pattern.hasPrecalculatedTypes()) {
			return pattern.matchesType(type, compiledPatterns);
		}
		return pattern.matchesType(type, compiledPatterns);
	}

	/**
	 * Checks if {@link ComponentNode component} includes the given type through its
	 * hierarchy.
	 */
	private boolean isIncludedInHierarchy(String type, ComponentNode component) {
		// Starts at the parent because the component's own pattern has already matched. An
		// ancestor without include patterns places no limit on the type, but one that has them
		// must match the type with at least one of them.
		ComponentNode parent = component.getParent();
		while (parent != null) {
			List<QuickCheckPattern> includePatterns = quickCheckIncludePatternsByComponent.getCollectionOrEmpty(parent);

			if (!includePatterns.isEmpty() && includePatterns.stream()
					.noneMatch(includePattern -> matches(type, includePattern))) {
				return false;
			}
			parent = parent.getParent();
		}
		return true;
	}

	/** Checks if a type is excluded via the component's code mappings or those of its ancestors. */
	private boolean isExplicitlyExcluded(String type, ComponentNode component,
			IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents) {
		// Seeing a component again means the exclusion chain loops back. The loop is logged and
		// treated as not excluded, which ends the recursion.
		boolean componentAlreadySeen = !seenComponents.add(component);
		if (componentAlreadySeen) {
			logCircularComponentExclusion(seenComponents);
			return false;
		}
		for (CodeMapping mapping : component.getCodeMappings()) {
			ECodeMappingType mappingType = mapping.getType();
			// A plain exclude pattern on this component or, through the recursion, on an ancestor
			// removes the type.
			if (mappingType == ECodeMappingType.EXCLUDE && matches(type, mapping.getPattern())) {
				return true;
			}
			if (mappingType == ECodeMappingType.EXCLUDE_COMPONENT) {
				String excludedComponentName = mapping.getPattern();
				ComponentNode excludedComponent = architecture.getComponentByName(excludedComponentName);
				if (excludedComponent == null) {
					LOGGER.warn("Component {} excluded in component {} does not exist in architecture {}",
							excludedComponentName, component.getId(), architecture.getName());
					continue;
				}
				// The type leaves this component when the excluded component or one of its
				// subcomponents also keeps the type.
				if (isExplicitlyExcludedViaExcludedComponent(type, includingComponents, seenComponents, excludedComponent)) {
					return true;
				}
			}
		}
		// After its own mappings, each ancestor's exclusions also apply, up to the root.
		return isExcludedViaHierarchy(type, component, includingComponents, seenComponents);
	}

	private boolean isExcludedViaHierarchy(String type, ComponentNode component,
										   IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents) {
		// Legacy mode ignores ancestor exclusions, and a root has no parent to check.
		return !architecture.isLegacyCodeMapping() && component.getParent() != null && isExplicitlyExcluded(type, component.getParent(), includingComponents, seenComponents);
	}

	private boolean isExplicitlyExcludedViaExcludedComponent(String type,
															 IdentityHashSet<ComponentNode> includingComponents, IdentityHashSet<ComponentNode> seenComponents,
															 ComponentNode excludedComponent) {
		// The excluded component is checked first, followed by all its subcomponents.
		List<ComponentNode> componentsToCheck = new ArrayList<>();
		componentsToCheck.add(excludedComponent);
		componentsToCheck.addAll(excludedComponent.getAllSubComponents());
		for (ComponentNode componentToCheck : componentsToCheck) {
			// Membership is by name among the type's candidates. Each branch gets a copy of the
			// seen set, so sibling branches do not falsely report a cycle for each other.
			if (containsComponentWithName(includingComponents, componentToCheck.getName())
					&& !isExplicitlyExcluded(type, componentToCheck, includingComponents, new IdentityHashSet<>(seenComponents))) {
				return true;
			}
		}
		return false;
	}

	private void logCircularComponentExclusion(IdentityHashSet<ComponentNode> seenComponents) {
		LOGGER.error("Circular component exclusion for components: {} in architecture {}",
				CollectionUtils.map(seenComponents, ComponentNode::getName), architecture.getName());
	}

	/**
	 * Matches by name rather than identity, so any component object with an equal name counts.
	 */
	private static boolean containsComponentWithName(Collection<ComponentNode> components, String name) {
		return components.stream().anyMatch(component -> name.equals(component.getName()));
	}

	public ListMap<String, String> getComponentOverlapWarnings() {
		return componentOverlapWarnings;
	}

	public ListMap<String, String> getRedundantIncludePatterns() {
		return redundantIncludePatterns;
	}

	/**
	 * Keyed by component name, one count per code mapping in mapping order; counts accumulate
	 * under the name if several components share it.
	 */
	public ListMap<String, Integer> getNumberOfMatches() {
		return numberOfMatches;
	}
}
