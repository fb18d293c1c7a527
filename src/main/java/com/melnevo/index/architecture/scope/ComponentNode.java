package com.melnevo.index.architecture.scope;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.commons.EStereotype;
import com.melnevo.index.architecture.format.ECodeMappingType;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternList;

/**
 * A component of an architecture: a named box with code mappings that assign types to it, and sub
 * components. Nodes are compared by identity.
 */
public class ComponentNode {

	/** The name, unique within the architecture. */
	private final String name;

	/** The position in the architecture diagram. */
	private final Point position;

	/** The size in the architecture diagram. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The free-text description (comment). */
	private String description = "";

	/** The spec item query whose spec items belong to this component, or {@code null}. */
	private @Nullable String specItemMapping;

	/** The code mappings, in definition order. */
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** The direct sub components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The parent, {@code null} for the architecture itself. */
	private @Nullable ComponentNode parent;

	/** The types mapped to this component by the last assessment. */
	private Set<String> matchedTypes = new HashSet<>();

	/** The policies from this component, by their target component, in the order added. */
	private final Map<ComponentNode, DependencyPolicy> policies = new LinkedHashMap<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		this.stereotype = stereotype;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the ID, which is the unique name. */
	public String getId() {
		return name;
	}

	/** Returns the position. */
	public Point getPosition() {
		return position;
	}

	/** Returns the dimension. */
	public Dimension getDimension() {
		return dimension;
	}

	/** Returns the stereotype. */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the spec item mapping query, or {@code null}. */
	public @Nullable String getSpecItemMapping() {
		return specItemMapping;
	}

	/** Sets the spec item mapping query. */
	public void setSpecItemMapping(@Nullable String specItemMapping) {
		this.specItemMapping = specItemMapping;
	}

	/** Adds a regular expression for types that belong to this component. */
	public void addIncludePattern(String pattern) {
		codeMappings.add(new CodeMapping(ECodeMappingType.INCLUDE, pattern));
	}

	/** Adds a regular expression for types that do not belong to this component. */
	public void addExcludePattern(String pattern) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE, pattern));
	}

	/** Excludes the types of the component with the given name from this component. */
	public void addExcludedComponent(String componentName) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE_COMPONENT, componentName));
	}

	/** Returns the code mappings in definition order. */
	public List<CodeMapping> getCodeMappings() {
		return codeMappings;
	}

	/** Returns the compiled include patterns. */
	public PatternList getIncludePatterns() {
		return getPatterns(ECodeMappingType.INCLUDE);
	}

	/** Returns the compiled exclude patterns. */
	public PatternList getExcludePatterns() {
		return getPatterns(ECodeMappingType.EXCLUDE);
	}

	/** Returns the compiled patterns of the code mappings of the given type. */
	private PatternList getPatterns(ECodeMappingType type) {
		PatternList patterns = new PatternList();
		for (CodeMapping mapping : codeMappings) {
			if (mapping.getType() == type) {
				patterns.add(Pattern.compile(mapping.getPattern()));
			}
		}
		return patterns;
	}

	/** Adds a sub component and makes this node its parent. */
	public void addSubComponent(ComponentNode component) {
		component.parent = this;
		subComponents.add(component);
	}

	/** Returns whether this node has sub components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** Returns the direct sub components. */
	public List<ComponentNode> getSubComponents() {
		return subComponents;
	}

	/** Returns all sub components, recursively, parents before their children. */
	public List<ComponentNode> getAllSubComponents() {
		List<ComponentNode> result = new ArrayList<>();
		for (ComponentNode child : subComponents) {
			result.add(child);
			result.addAll(child.getAllSubComponents());
		}
		return result;
	}

	/** Returns the parent, or {@code null} for the architecture itself. */
	public @Nullable ComponentNode getParent() {
		return parent;
	}

	/** Returns the ancestors, from the parent up to the architecture. */
	public List<ComponentNode> getAncestors() {
		List<ComponentNode> ancestors = new ArrayList<>();
		for (ComponentNode node = parent; node != null; node = node.parent) {
			ancestors.add(node);
		}
		return ancestors;
	}

	/** Returns whether this node is a (direct or indirect) sub component of the given one. */
	public boolean isDescendant(ComponentNode component) {
		return getAncestors().contains(component);
	}

	/** Returns the number of ancestors. */
	private int getDepth() {
		return getAncestors().size();
	}

	/**
	 * Returns the given components sorted from the most deeply nested to the top-level ones;
	 * components of equal depth are sorted by name.
	 */
	public static List<ComponentNode> sortByDepthDescending(Collection<ComponentNode> components) {
		List<ComponentNode> sorted = new ArrayList<>(components);
		sorted.sort(Comparator.comparingInt(ComponentNode::getDepth).reversed().thenComparing(ComponentNode::getName));
		return sorted;
	}

	/** Returns the types mapped to this component by the last assessment. */
	public Set<String> getMatchedTypes() {
		return matchedTypes;
	}

	/** Sets the types mapped to this component. */
	public void setMatchedTypes(Set<String> matchedTypes) {
		this.matchedTypes = matchedTypes;
	}

	/**
	 * Adds a policy whose source is this component. It replaces a policy added earlier for the same
	 * target.
	 */
	public void addPolicy(DependencyPolicy policy) {
		policies.put(policy.getTarget(), policy);
	}

	/** Returns the policy from this component to the given one, or {@code null} if there is none. */
	public @Nullable DependencyPolicy getPolicyTo(ComponentNode target) {
		return policies.get(target);
	}

	/** Returns whether there is a policy from this component to the given one. */
	public boolean hasPolicyTo(ComponentNode target) {
		return policies.containsKey(target);
	}

	/** Returns the policies from this component, in the order they were added. */
	/* package */ Collection<DependencyPolicy> getPolicies() {
		return policies.values();
	}

	@Override
	public String toString() {
		return name;
	}
}
