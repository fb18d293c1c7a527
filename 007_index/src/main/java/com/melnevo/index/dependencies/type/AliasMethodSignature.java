package com.melnevo.index.dependencies.type;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Method signature of an alias method that should result in calls to the referenced method of the referenced type.
 */
@IndexValueClass
public class AliasMethodSignature extends MethodSignature {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Type whose method is called in place of this alias.
	 */
	public final String referencedType;

	/**
	 * Name of the method in the referenced type that calls to this alias resolve to.
	 */
	public final String referencedMethod;

	/** Creates Method signature corresponding to an alias method to another type's method. */
	public AliasMethodSignature(String methodName, String referencedType, String referencedMethod) {
		super(methodName);
		this.referencedType = referencedType;
		this.referencedMethod = referencedMethod;
	}

	@Override
	public int hashCode() {
		// Adds the alias targets to the base hash, so aliases with equal names but different
		// targets usually hash apart.
		return super.hashCode() + Objects.hash(referencedType, referencedMethod);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Checked first so the base class handles null and class mismatch before the cast below.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AliasMethodSignature other = (AliasMethodSignature) obj;
		return Objects.equals(referencedType, other.referencedType)
				&& Objects.equals(referencedMethod, other.referencedMethod);
	}

}
