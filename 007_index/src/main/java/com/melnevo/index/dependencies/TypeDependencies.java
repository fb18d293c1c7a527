package com.melnevo.index.dependencies;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Info about a type regarding its dependency relations. */
@IndexValueClass
public class TypeDependencies implements Serializable {

	/** Required for serialization. */
	private static final long serialVersionUID = 1L;

	/** The assesses type of the dependencies. */
	@JsonProperty("type")
	private final String type;

	/** Set of dependencies of the assessed type. */
	@JsonProperty("dependencies")
	private final Map<String, List<ElementLocation>> dependencies;

	/** Constructor. */
	public TypeDependencies(String type, ListMap<String, ElementLocation> dependencies) {
		// A null or empty type name is rejected at construction.
		CCSMAssert.isFalse(StringUtils.isEmpty(type), "type must not be empty");
		// The dependency map must be given, but it may be empty.
		CCSMAssert.isNotNull(dependencies);
		this.type = type;
		// Copied into a plain HashMap so the stored form does not depend on ListMap.
		this.dependencies = new HashMap<>();
		for (String dependency : dependencies.getKeys()) {
			// Each key keeps the location list held by the given ListMap, which is not copied.
			this.dependencies.put(dependency, dependencies.getCollection(dependency));
		}
	}

	/** Returns the type. */
	public String getType() {
		return type;
	}

	/** Returns the dependencies of the type. */
	public UnmodifiableSet<String> getDependencies() {
		// Read-only view of the dependency names.
		return CollectionUtils.asUnmodifiable(dependencies.keySet());
	}

	/** Returns the dependencies of the type with their locations. */
	public Map<String, List<ElementLocation>> getDependencyLocations() {
		// Shallow copy: the map can be changed freely, but the location lists are shared.
		return new HashMap<>(dependencies);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return type + " -> " + dependencies;
	}
}
