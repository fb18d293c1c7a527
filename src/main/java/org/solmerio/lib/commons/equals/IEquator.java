package org.solmerio.lib.commons.equals;

/**
 * Decides whether two objects are to be regarded as equal, independently of their own {@code equals} method.
 */
@FunctionalInterface
public interface IEquator<T> {

	/** Returns whether the two given objects are equal. */
	boolean isEqual(T element1, T element2);
}
