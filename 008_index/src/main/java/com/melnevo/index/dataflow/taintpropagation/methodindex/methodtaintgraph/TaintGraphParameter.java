/*
 * Stands for a formal method parameter as a graph vertex, with its position, an optional flag and
 * a set of ABAP modifiers. The public constructors copy the given modifiers into an EnumSet.
 * equals and hashCode add the index and the modifiers to the base rule of name, SSA index and
 * container method. cloneWithNewSSA goes through a private constructor that passes the existing
 * index and modifier set, changing only the SSA index and location.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a parameter in {@link MethodTaintGraph}.
 */
@IndexValueClass
public class TaintGraphParameter extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	private final int parameterIndex;

	/**
	 * Held as an EnumSet so that membership checks and equality are set-based, whatever the order
	 * or repeats in the given modifiers.
	 */
	private final EnumSet<EParameterModifier> modifiers;

	/**
	 * Not part of equals or hashCode, so two parameters that differ only in this flag are equal.
	 */
	private boolean isOptional;

	/**
	 * ABAP parameter modifiers.
	 */
	@IndexValueClass
	public enum EParameterModifier {
		CHANGING,
		USING,
		IMPORTING,
		EXPORTING,
		VALUE,
		TABLES
	}

	/**
	 * Varargs form that wraps the modifiers as a list and delegates; calling it with no modifiers
	 * yields an empty set.
	 */
	public TaintGraphParameter(String formalName, int parameterIndex, boolean isOptional, String ssaIndex,
							   TextRegionLocation location, String referenceContainerMethodId,
							   EParameterModifier... modifiers) {
		this(formalName, parameterIndex, isOptional, ssaIndex, Arrays.asList(modifiers), location,
				referenceContainerMethodId);
	}

	public TaintGraphParameter(String formalName, int parameterIndex, boolean isOptional, String ssaIndex,
							   List<EParameterModifier> modifiers, TextRegionLocation location,
							   String referenceContainerMethodId) {
		super(formalName, ssaIndex, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		this.isOptional = isOptional;
		// EnumSet.copyOf on an empty collection that is not an EnumSet throws
		// IllegalArgumentException, so the empty case is built with noneOf.
		if (modifiers.isEmpty()) {
			this.modifiers = EnumSet.noneOf(EParameterModifier.class);
		} else {
			// Copies the list, so later changes to the caller's list do not reach this vertex.
			this.modifiers = EnumSet.copyOf(modifiers);
		}
	}

	/**
	 * Used only by cloneWithNewSSA; it takes the existing EnumSet instance as it is instead of
	 * copying it.
	 */
	private TaintGraphParameter(String formalName, Integer parameterIndex, String ssaIndex,
								EnumSet<EParameterModifier> modifiers, TextRegionLocation location,
								String referenceContainerMethodId) {
		super(formalName, ssaIndex, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		this.modifiers = modifiers;
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.PARAMETER;
	}

	@Override
	public String toString() {
		// For example, "P_2_IV_NAME^1" for index 2, name IV_NAME and SSA index 1.
		return "P_" + parameterIndex + "_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			// Besides name, SSA index and container method, the index and the modifier set must
			// match.
			return ((TaintGraphParameter) obj).parameterIndex == parameterIndex
					&& ((TaintGraphParameter) obj).modifiers.equals(modifiers);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			// Mixes in the same two values that equals compares, so equal parameters hash alike.
			hashCodeCache = Objects.hash(
					super.hashCode(),
					parameterIndex,
					modifiers);
		}
		return hashCodeCache;
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSAindex, TextRegionLocation location) {
		return new TaintGraphParameter(getReferenceName(), parameterIndex, newSSAindex, modifiers, location,
				referenceContainerMethodId);
	}

	/**
	 * Returns the parameter modifiers (e.g. IMPORTING, EXPORTING, ...).
	 */
	public Set<EParameterModifier> getModifiers() {
		// A read-only view, so callers cannot change the modifiers that equals and hashCode rely
		// on.
		return Collections.unmodifiableSet(modifiers);
	}

	/**
	 * Checks if any of the specified {@link EParameterModifier} is contained in this parameter.
	 *
	 * @param modifiers Modifiers to check for.
	 */
	public boolean hasAnyModifierOf(EParameterModifier... modifiers) {
		// Returns at the first match; with no arguments the result is false.
		for (EParameterModifier modifier : modifiers) {
			if (this.modifiers.contains(modifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the parameter index.
	 */
	public int getParameterIndex() {
		return parameterIndex;
	}

	@Override
	public String toFindingDescription() {
		// Uses the formal name only, without index or SSA index.
		return "Possibly tainted parameter `" + getReferenceName() + "`";
	}

	public boolean isOptional() {
		return isOptional;
	}
}
