package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Contains some functionality, might be required when calculating classical metrics */
public class ConditionTreeUtils {
	
	/**
	 * Counts the amount of literals in this node.
	 * A literal is a distinct instance of a {@link ConditionTreeNodeLeaf}.
	 * This method does not detect, if a negative or a positive instance exists. 
	 * This function is a BFS and counts the number of distinct leaves of the tree.
	 * The search is stopped if maxLiterals is found.
	 *
	 * @param treeNode tree to count the literals
	 * @param maxLiterals threshold to abort
	 * @return count of literal in tree, but at maximum {@code maxLiterals}
	 */
	public static int countLiterals(IConditionTreeNode treeNode, int maxLiterals) {
		Set<IConditionTreeNode> literals = new HashSet<>();
		List<IConditionTreeNode> nodes = new ArrayList<>();
		nodes.addAll(treeNode.getChildren());

		for (int i = 0; i < nodes.size(); i++){
			// The limit is checked before each node, so the search stops as soon as maxLiterals
			// distinct leaves have been seen. maxLiterals <= 0 therefore returns it at once.
			if (literals.size() >= maxLiterals) return maxLiterals;

			IConditionTreeNode node = nodes.get(i);
			// Equal leaves found in different places count as one literal. The root itself is
			// never counted, so a single leaf gives 0.
			if (node instanceof ConditionTreeNodeLeaf) {
				literals.add(node);
			} else {
				// Appending to the list that is being iterated turns the loop into a breadth-first
				// queue without removing anything.
				nodes.addAll(node.getChildren());
			}
		}
		return literals.size();
	}
}
