package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for traversing trees and meshes (e.g. given by an {@link IMeshWalker}). */
public class VisitorUtils {

	private VisitorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns all elements reachable from the start element (including it) in depth-first pre-order. Each
	 * element is listed once, even if the mesh contains cycles.
	 */
	public static <T, X extends Exception> List<T> listAllDepthFirst(T start, IMeshWalker<T, X> walker) throws X {
		List<T> result = new ArrayList<>();
		Set<T> visited = new HashSet<>();
		Deque<T> stack = new ArrayDeque<>();
		stack.push(start);
		while (!stack.isEmpty()) {
			T element = stack.pop();
			if (!visited.add(element)) {
				continue;
			}
			result.add(element);
			List<T> adjacent = new ArrayList<>(walker.getAdjacentElements(element));
			// pushed in reverse order, so that the first adjacent element is visited first
			for (int i = adjacent.size() - 1; i >= 0; i--) {
				stack.push(adjacent.get(i));
			}
		}
		return result;
	}

	/**
	 * Passes all leaves (nodes without children) of the tree below the root (which is a leaf itself if it has
	 * no children) to the visitor, in depth-first order. The children function may be declared for a
	 * supertype of the root (e.g. a node interface); all nodes of the tree are assumed to be of the root's
	 * type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<?>> childrenFunction,
			Consumer<? super T> visitor) {
		Collection<?> children = childrenFunction.apply(root);
		if (children.isEmpty()) {
			visitor.accept(root);
			return;
		}
		for (Object child : children) {
			visitLeaves((T) child, childrenFunction, visitor);
		}
	}
}
