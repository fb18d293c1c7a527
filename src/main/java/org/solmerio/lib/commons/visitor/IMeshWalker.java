package org.solmerio.lib.commons.visitor;

import java.util.Collection;

/**
 * Walks a mesh (a graph that may contain cycles) by returning the elements adjacent to an element, e.g. the
 * successors of a node.
 *
 * @param <T>
 *            the type of the elements.
 * @param <X>
 *            the exception that may be thrown while determining adjacent elements.
 */
@FunctionalInterface
public interface IMeshWalker<T, X extends Exception> {

	/** Returns the elements adjacent to the given element. */
	Collection<T> getAdjacentElements(T element) throws X;
}
