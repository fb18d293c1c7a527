package com.melnevo.index.testgap;

import java.util.Objects;

/**
 * A base-feature that can be identified by a single field by which equality and hashing is based on.
 */
public abstract class UniqueSingleKeyFeatureBase {

	protected final String methodKey;

	public UniqueSingleKeyFeatureBase(String methodKey) {
		this.methodKey = methodKey;
	}

	public String getMethodKey() {
		return methodKey;
	}

	/**
	 * Two features are equal exactly when their method keys are equal, whatever the concrete
	 * subclass.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof UniqueSingleKeyFeatureBase)) {
			return false;
		}

		// A null method key is equal only to another null key.
		return Objects.equals(this.getMethodKey(), ((UniqueSingleKeyFeatureBase)obj).getMethodKey());
	}

	@Override
	public int hashCode() {
		// Matches equals, and gives 0 for a null key.
		return Objects.hashCode(getMethodKey());
	}

	@Override
	public String toString() {
		return getMethodKey();
	}
}
