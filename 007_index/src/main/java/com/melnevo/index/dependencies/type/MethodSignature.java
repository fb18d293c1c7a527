package com.melnevo.index.dependencies.type;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class for method signatures. */
@IndexValueClass
public class MethodSignature implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** Enum differentiating Method signatures from Function signatures and Form Calls. */
	@IndexValueClass
	public enum EMethodType {
		/** Default method type. */
		METHOD,
		/** Specifies a method signature as a function declaration. */
		FUNCTION,
		/** Specifies a form call/calling signature. */
		FORM;
	}

	/**
	 * Together with the type, this decides equality and hash.
	 */
	public final String methodName;

	public final EMethodType type;

	/** Creates Method signature of type method. */
	public MethodSignature(String methodName) {
		this.methodName = methodName;
		type = EMethodType.METHOD;
	}

	/** Creates Method signature with the given type. */
	public MethodSignature(String methodName, EMethodType methodType) {
		this.methodName = methodName;
		type = methodType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MethodSignature other = (MethodSignature) obj;
		// Signatures of different classes are never equal, even with the same name and type.
		return Objects.equals(methodName, other.methodName) && Objects.equals(type, other.type);
	}

	@Override
	public String toString() {
		// E.g. "METHOD foo".
		return type + " " + methodName;
	}
}
