package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for working with the {@link MatlabActionAstNode} trees of MATLAB action code. */
public class MatlabActionAstUtils {

	/** Constructor. */
	private MatlabActionAstUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the 1-based line of the first token of the node (the node must have tokens). */
	public static int getLineNumberForAstNode(MatlabActionAstNode node) {
		return node.getTokens().get(0).getLineNumber() + 1;
	}

	/** Returns all {@link EMatlabActionEntityType#COMPARISON} nodes in the tree, depth-first, parents first. */
	public static List<MatlabActionAstNode> listComparisonNodes(MatlabActionAstNode rootNode) {
		return listNodesOfEntityTypeRecursively(rootNode, EMatlabActionEntityType.COMPARISON);
	}

	/**
	 * Returns the nodes of the tree (the root included) having one of the given types, depth-first with parents
	 * before their children.
	 */
	public static List<MatlabActionAstNode> listNodesOfEntityTypeRecursively(MatlabActionAstNode rootNode,
			EMatlabActionEntityType... types) {
		List<MatlabActionAstNode> result = new ArrayList<>();
		// an EnumSet, since callers may pass a type more than once
		Set<EMatlabActionEntityType> typeSet = EnumSet.noneOf(EMatlabActionEntityType.class);
		typeSet.addAll(Arrays.asList(types));
		collectNodesOfEntityType(rootNode, typeSet, result);
		return result;
	}

	/** Adds the matching nodes of the subtree to the result. */
	private static void collectNodesOfEntityType(MatlabActionAstNode node, Set<EMatlabActionEntityType> types,
			List<MatlabActionAstNode> result) {
		if (types.contains(node.getType())) {
			result.add(node);
		}
		for (MatlabActionAstNode child : node.getChildren()) {
			collectNodesOfEntityType(child, types, result);
		}
	}

	/**
	 * Returns the tokens of the node that belong to none of its children: for a binary operation the operator
	 * token(s), e.g. {@code ==} for {@code a == b}.
	 */
	public static List<IToken> extractBinaryOperatorTokens(MatlabActionAstNode node) {
		Set<IToken> childTokens = Collections.newSetFromMap(new IdentityHashMap<>());
		for (MatlabActionAstNode child : node.getChildren()) {
			childTokens.addAll(child.getTokens());
		}
		return node.getTokens().stream().filter(token -> !childTokens.contains(token)).toList();
	}
}
