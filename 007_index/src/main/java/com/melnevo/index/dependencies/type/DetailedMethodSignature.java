/*
 * Extends the basic method signature with modifiers, a return type and parameters, and makes
 * equality and hashing cover these on top of name and method kind.
 */
package com.melnevo.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Method signature with modifiers, return type and parameters. */
@IndexValueClass
public class DetailedMethodSignature extends MethodSignature {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	public final UnmodifiableList<ETokenType> modifiers;

	public final String returnType;

	public final UnmodifiableList<TypedVariable> parameters;

	/** Creates Method signature corresponding to a methodName with the given type. */
	public DetailedMethodSignature(String methodName, List<ETokenType> modifiers, String returnType,
			List<TypedVariable> parameters, EMethodType methodType) {
		super(methodName, methodType);
		// Wrapped as unmodifiable so the signature cannot be altered through this field.
		this.modifiers = CollectionUtils.asUnmodifiable(modifiers);
		this.returnType = returnType;
		this.parameters = CollectionUtils.asUnmodifiable(parameters);
	}

	@Override
	public int hashCode() {
		// Builds on the parent's name-and-kind hash, so signatures equal under equals also share a
		// hash.
		return super.hashCode() + Objects.hash(modifiers, parameters, returnType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The parent compares name and method kind and already rejects null and objects of another
		// class.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DetailedMethodSignature other = (DetailedMethodSignature) obj;
		// A null return type only matches another null one, since Objects.equals treats two nulls
		// as equal.
		return Objects.equals(modifiers, other.modifiers) && Objects.equals(returnType, other.returnType)
				&& Objects.equals(parameters, other.parameters);
	}

}
