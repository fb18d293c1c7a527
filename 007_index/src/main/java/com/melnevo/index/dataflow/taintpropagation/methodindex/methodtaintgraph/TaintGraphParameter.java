package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a formal parameter declaration within a method's data-flow.
 * Contains the kind of access and the position in the formal parameter list.
 * {@link #equals(Object)} checks the parameterIndex aditionally to the
 * {@link #getSsaIndex()} and the {@link #getReferenceName()}
 */
@IndexValueClass
public class TaintGraphParameter extends TaintGraphReferenceBase {

	@IndexValueClass
	public enum EParameterModifier {
		/**
		 * Direction of the parameter access is output and input
		 */
		CHANGING,
		/**
		 * Direction of the parameter access is input
		 */
		USING,
		/**
		 * The meaning of these four modifiers is given by their names only; they are compared like
		 * the others in equals.
		 */
		IMPORTING,
		EXPORTING,
		VALUE,
		TABLES
	}

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Part of equality and hashing, together with the modifiers.
	 */
	private final int parameterIndex;

	/**
	 * Modifiers of this parameter
	 */
	private final EnumSet<EParameterModifier> modifiers;

	/**
	 * Not final and not part of equals or hashCode, so two parameters differing only in
	 * optionality are equal. The private clone constructor never sets it, so clones always report
	 * false.
	 */
	private boolean isOptional;

	/**
	 * @see #TaintGraphParameter(String, int, boolean, String, List, ElementLocation, String)
	 */
	public TaintGraphParameter(String formalName, int parameterIndex, boolean isOptional, String ssaIndex,
			ElementLocation location, String referenceContainerMethodId, EParameterModifier... modifiers) {
		// A call with no modifiers gives an empty list, which the main constructor handles.
		this(formalName, parameterIndex, isOptional, ssaIndex, Arrays.asList(modifiers), location,
				referenceContainerMethodId);
	}

	public TaintGraphParameter(String formalName, int parameterIndex, boolean isOptional, String ssaIndex,
			List<EParameterModifier> modifiers, ElementLocation location, String referenceContainerMethodId) {
		super(formalName, ssaIndex, location, referenceContainerMethodId);
		this.parameterIndex = parameterIndex;
		this.isOptional = isOptional;

		// EnumSet.copyOf throws on an empty plain collection because it cannot infer the enum
		// type, hence the explicit empty set.
		if (modifiers.isEmpty()) {
			this.modifiers = EnumSet.noneOf(EParameterModifier.class);
		} else {
			this.modifiers = EnumSet.copyOf(modifiers);
		}
	}

	/**
	 * Used only for cloning; the modifier set is shared with the source object, not copied.
	 */
	private TaintGraphParameter(String formalName, Integer parameterIndex, String ssaIndex,
			EnumSet<EParameterModifier> modifiers, ElementLocation location, String referenceContainerMethodId) {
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
		return "P_" + parameterIndex + "_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj)) {
			// The cast is sound because the base equals has already required the exact same class.
			return ((TaintGraphParameter) obj).parameterIndex == parameterIndex
					&& ((TaintGraphParameter) obj).modifiers.equals(modifiers);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			// Combines the base hash with index and modifiers, matching the extra fields equals
			// compares.
			hashCodeCache = Objects.hash(super.hashCode(), parameterIndex, modifiers);
		}
		return hashCodeCache;
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSAindex, ElementLocation location) {
		return new TaintGraphParameter(this.getReferenceName(), Integer.valueOf(parameterIndex), newSSAindex,
				modifiers, location, referenceContainerMethodId);
	}

	/**
	 * Returns an unmodifiable view of the modifiers of this parameter.
	 */
	public Set<EParameterModifier> getModifiers() {
		// Callers cannot change the set, which takes part in equals and the cached hash code.
		return Collections.unmodifiableSet(modifiers);
	}

	/**
	 * Checks whether this parameter has any of the given modifiers.
	 */
	public boolean hasAnyModifierOf(EParameterModifier... modifiers) {
		// An empty argument list always returns false.
		for (EParameterModifier modifier : modifiers) {
			if (this.modifiers.contains(modifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index of the parameter in the method-signature.
	 */
	public int getParameterIndex() {
		return parameterIndex;
	}

	@Override
	public String toFindingDescription() {
		return "Possibly tainted parameter `" + getReferenceName() + "`";
	}

	public boolean isOptional() {
		return isOptional;
	}
}
