package com.melnevo.index.dependencies.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a type with possible supertypes and attributes. A type MUST show the same name as its stored key of the
 * {@link TypeIndex}.
 */
@IndexValueClass
public class Type implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Name of the type. */
	private final String name;

	/** Attributes of the type. */
	private final List<AttributeDefinition> attributes;

	/** {@link List} of supertypes for this type. */
	private final List<String> superTypes;

	/** Methods in this type */
	private final List<MethodSignature> methods;

	/** @see Type#Type(String, List, List, List) */
	public Type(String name) {
		this(name, null);
	}

	/** @see Type#Type(String, List, List, List) */
	public Type(String name, List<String> superTypes) {
		this(name, null, superTypes, null);
	}

	/**
	 * @param name
	 *            Name of the type.
	 * @param attributes
	 *            attributes of the type. I.e. TypescriptImport.ts#ABC
	 * @param superTypes
	 *            {@link List} of supertypes for this type.
	 * @param methods
	 *            methods of the type.
	 */
	public Type(String name, List<AttributeDefinition> attributes, List<String> superTypes,
			List<MethodSignature> methods) {
		this.name = name;
		// Copies the lists so the caller's later changes do not affect this type; null stays null
		// and means "none".
		this.attributes = Optional.ofNullable(attributes).map(ArrayList::new).orElse(null);
		this.superTypes = Optional.ofNullable(superTypes).map(ArrayList::new).orElse(null);
		this.methods = Optional.ofNullable(methods).map(ArrayList::new).orElse(null);
	}

	/** Returns name of the type. */
	public String getName() {
		return name;
	}

	/**
	 * Returns a list of attributes for this type. I.e. TypescriptImport.ts#ABC. Can be null if no attributes are
	 * present.
	 */
	public List<AttributeDefinition> getAttributes() {
		if (attributes == null) {
			return null;
		}
		// Returns a read-only view, so callers cannot change the stored list.
		return CollectionUtils.asUnmodifiable(attributes);
	}

	/** Returns a list of supertypes for this type. Can be null if no supertypes are present. */
	public List<String> getSuperTypes() {
		if (superTypes == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(superTypes);
	}

	/** Returns a list of methods for this type. Can be null if no methods are present. */
	public List<MethodSignature> getMethods() {
		if (methods == null) {
			return null;
		}
		return CollectionUtils.asUnmodifiable(methods);
	}

	/**
	 * Merges a type into a new one by merging attributes, methods and supertypes and returning the new merged type.
	 *
	 * @param type
	 *            to merge into a new one.
	 * @param caseInsensitive
	 *            whether to perform case insensitively or not.
	 */
	public Type merge(Type type, boolean caseInsensitive) {
		boolean nameMatches;
		if (caseInsensitive) {
			// The kept name is always this type's name, even when the other differs in case.
			nameMatches = name.equalsIgnoreCase(type.getName());
		} else {
			nameMatches = name.equals(type.getName());
		}
		CCSMAssert.isTrue(nameMatches, "Names of types do not match: " + name + " vs. " + type.getName());

		// The union drops duplicates and does not keep list order; the results are never null, so
		// a merge turns missing lists into empty ones.
		List<AttributeDefinition> mergedAttributes = new ArrayList<>(
				CollectionUtils.unionSet(attributes, type.getAttributes()));
		List<String> mergedSuperTypes = new ArrayList<>(
				CollectionUtils.unionSet(superTypes, type.getSuperTypes()));
		List<MethodSignature> mergedMethods = new ArrayList<>(CollectionUtils.unionSet(methods, type.getMethods()));

		return new Type(name, mergedAttributes, mergedSuperTypes, mergedMethods);
	}

	/** Returns the attribute with the given name in this type. Returns empty if no attribute is found. */
	public Optional<AttributeDefinition> getAttributeByName(String name) {
		if (attributes == null) {
			return Optional.empty();
		}

		for (AttributeDefinition attribute : attributes) {
			// Returns the first attribute with the name when there are several.
			if (attribute.name.equals(name)) {
				return Optional.of(attribute);
			}
		}
		return Optional.empty();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		Type that = (Type) other;
		// A null list and an empty list are not equal, so merged types can differ from unmerged
		// ones with no entries.
		return Objects.equals(name, that.name) && Objects.equals(attributes, that.attributes)
				&& Objects.equals(superTypes, that.superTypes) && Objects.equals(methods, that.methods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, attributes, superTypes, methods);
	}

	@Override
	public String toString() {
		return name;
	}
}
