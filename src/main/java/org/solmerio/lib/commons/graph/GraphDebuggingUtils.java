package org.solmerio.lib.commons.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.visitor.IMeshWalker;

/** Helpers for debugging graph structures, e.g. by rendering them with Graphviz. */
public class GraphDebuggingUtils {

	/** No instances, only static methods. */
	private GraphDebuggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the graph reachable from the root via the walker in the DOT language, with one node per reached element
	 * (labelled with its id) and an edge to each of its adjacent elements.
	 *
	 * @param idFunction
	 *            returns the id of a node, which is used (as string) as its DOT node name and must be unique.
	 */
	public static <T, X extends Exception> String getDotString(T root, Function<? super T, ?> idFunction,
			IMeshWalker<T, X> walker) throws X {
		return getDotString(root, idFunction, walker, walker);
	}

	/**
	 * Returns the graph reachable from the root via the walker in the DOT language, with one node per reached element
	 * (labelled with its id). The edges are given separately by the edge walker, e.g. to draw edges in a direction
	 * other than the one used for finding the nodes. Only edges between reached nodes are drawn.
	 *
	 * @param idFunction
	 *            returns the id of a node, which is used (as string) as its DOT node name and must be unique.
	 */
	public static <T, X extends Exception> String getDotString(T root, Function<? super T, ?> idFunction,
			IMeshWalker<T, X> walker, IMeshWalker<T, X> edgeWalker) throws X {
		Set<T> nodes = new LinkedHashSet<>();
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (nodes.add(node)) {
				// Pushed in reverse, so that adjacent elements are visited in their given order.
				List<T> adjacentElements = new ArrayList<>(walker.getAdjacentElements(node));
				for (T adjacent : adjacentElements.reversed()) {
					stack.push(adjacent);
				}
			}
		}

		StringBuilder dot = new StringBuilder("digraph {\n");
		for (T node : nodes) {
			dot.append('\t').append(quote(idFunction.apply(node))).append(";\n");
		}
		for (T node : nodes) {
			for (T adjacent : edgeWalker.getAdjacentElements(node)) {
				if (nodes.contains(adjacent)) {
					dot.append('\t').append(quote(idFunction.apply(node))).append(" -> ")
							.append(quote(idFunction.apply(adjacent))).append(";\n");
				}
			}
		}
		return dot.append("}\n").toString();
	}

	/** Returns the string value of the id as quoted DOT identifier. */
	private static String quote(Object id) {
		return '"' + String.valueOf(id).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
