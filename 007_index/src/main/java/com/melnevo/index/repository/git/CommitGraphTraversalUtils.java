/*
 * Walks back from a commit through single-parent ancestors, collecting the chain until reaching a
 * root, a merge or a commit with several successors.
 */
package com.melnevo.index.repository.git;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Contains utilities for computing complex commit graph traversals. */
public final class CommitGraphTraversalUtils {

	/** Computes the longest linear history leading up to a given node. */
	public static @NonNull List<CommitGraphNode> getLongestLinearHistory(@NonNull CommitGraphNode startNode) {
		List<CommitGraphNode> nodes = new ArrayList<>();
		UnmodifiableList<CommitGraphNode> parents = startNode.getParents();
		// A start node that is a root or a merge yields an empty list.
		if (parents.size() != 1) {
			return nodes;
		}

		CommitGraphNode currentNode = Iterables.getOnlyElement(parents);
		// Neither the start node nor the node that stops the loop is included, so the chain
		// A<-B<-C<-start, with A a root, gives [C, B].
		while ((parents = currentNode.getParents()).size() == 1 && currentNode.getSuccessors().size() <= 1) {
			nodes.add(currentNode);
			currentNode = Iterables.getOnlyElement(parents);
		}
		return nodes;
	}

	/**
	 * Blocks instantiation, since the class offers only static methods.
	 */
	private CommitGraphTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
