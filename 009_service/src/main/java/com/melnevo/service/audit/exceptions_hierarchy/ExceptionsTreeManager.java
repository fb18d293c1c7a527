package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Creates and updates an exceptions hierarchy tree by continuous insertion of new exception edges.
 */
public class ExceptionsTreeManager {

	/**
	 * Root name to be used when creating a synthetic exception for all root
	 * exception with unknown root.
	 */
	protected static final String NAME_FOR_EXCEPTIONS_WITHOUT_KNOWN_ROOT = "<Unknown root exception>";

	private final ILanguageSpecificExceptionSupport languageSupport;

	public ExceptionsTreeManager(ILanguageSpecificExceptionSupport languageSupport) {
		this.languageSupport = languageSupport;
	}

	/**
	 * Creates a tree of parent-children exception relations from exception edges.
	 * @return returns the list of root nodes: the root exceptions of the
	 *         language and, if there are exceptions without a known root, a
	 *         synthetic node collecting them.
	 */
	public List<ExceptionsTree> createExceptionsTree(List<ExceptionsTreeEdge> exceptionTreeEdgesFromProject) {
		List<ExceptionsTreeEdge> allExceptionEdges = new ArrayList<>();
		// Language edges come first, so for an exception also found in the project the language
		// edge fixes its source and parent.
		allExceptionEdges.addAll(languageSupport.getLanguageSpecificExceptions());
		allExceptionEdges.addAll(exceptionTreeEdgesFromProject);

		Map<String, ExceptionsTree> exceptionsTreeByExceptionName = new HashMap<>();
		insertExceptionEdgesIntoTree(allExceptionEdges, exceptionsTreeByExceptionName);

		List<ExceptionsTree> rootNodes = getRootNodes(exceptionsTreeByExceptionName);
		// Pruning runs before counting so the counts describe only the nodes that remain.
		rootNodes.forEach(ExceptionsTree::pruneChildren);
		rootNodes.removeIf(ExceptionsTree::shouldBePruned);

		rootNodes.forEach(ExceptionsTree::updateCountValues);

		return rootNodes;
	}

	/**
	 * Inserts the exceptions tree edges into an exceptions tree.
	 */
	protected void insertExceptionEdgesIntoTree(List<ExceptionsTreeEdge> exceptionTreeEdges,
			Map<String, ExceptionsTree> exceptionsTreeByExceptionName) {
		for (ExceptionsTreeEdge edge : exceptionTreeEdges) {
			ExceptionsTree exceptionsChild = getOrCreateExceptionsTreeForChildException(exceptionsTreeByExceptionName,
					edge);
			ExceptionsTree exceptionsParent = getOrCreateExceptionsTreeForParentException(
					exceptionsTreeByExceptionName, edge);
			exceptionsParent.addChild(exceptionsChild);
		}
	}

	private static ExceptionsTree getOrCreateExceptionsTreeForChildException(
			Map<String, ExceptionsTree> exceptionsTreeByExceptionName, ExceptionsTreeEdge edge) {
		if (exceptionsTreeByExceptionName.containsKey(edge.getExceptionName())) {
			// If exception exists in map set its parent id only if its parent id
			// was unknown.
			// Maybe its parent id was undefined because it was inserted before
			// as a parent Id
			ExceptionsTree exceptionNode = exceptionsTreeByExceptionName.get(edge.getExceptionName());
			// An earlier parent id is kept; a second edge for the same exception does not move it,
			// but the node is still added under the new parent as well.
			if (exceptionNode.isParentExceptionUnknown()) {
				exceptionNode.setParentId(edge.getParentExceptionName());
			}
			return exceptionNode;
		}
		return createAndInsertExceptionsTree(edge.getExceptionName(), edge.getParentExceptionName(),
				edge.getExceptionSource(), exceptionsTreeByExceptionName);
	}

	private static ExceptionsTree getOrCreateExceptionsTreeForParentException(
			Map<String, ExceptionsTree> exceptionsTreeByException, ExceptionsTreeEdge edge) {
		ExceptionsTree exceptionsTree = exceptionsTreeByException
				.get(edge.getParentExceptionName());
		if (exceptionsTree == null) {
			// If the parent doesn't exist in the set of exceptions yet, add it
			// but with unknown parentId (represented by null as parentId).
			createAndInsertExceptionsTree(edge.getParentExceptionName(), null,
					edge.getExceptionSource(), exceptionsTreeByException);
		}
		return exceptionsTreeByException.get(edge.getParentExceptionName());
	}

	private static ExceptionsTree createAndInsertExceptionsTree(String exceptionName, @Nullable String parentExceptionName,
			EExceptionSource exceptionSource, Map<String, ExceptionsTree> exceptionsTreeByException) {
		ExceptionsTree exceptionNode = new ExceptionsTree();
		exceptionNode.setName(exceptionName);
		exceptionNode.setExceptionSource(exceptionSource);
		if (parentExceptionName == null) {
			exceptionNode.setParentIdIsUnknown();
		} else {
			exceptionNode.setParentId(parentExceptionName);
		}
		exceptionsTreeByException.put(exceptionName, exceptionNode);
		return exceptionNode;
	}

	private List<ExceptionsTree> getRootNodes(Map<String, ExceptionsTree> exceptionsTreeByExceptionName) {
		// The synthetic node is put into the map that is iterated below; the identity check skips
		// it, and it is kept only if it gets children.
		ExceptionsTree exceptionsWithUnknownRoot = createAndInsertExceptionsTree(
				NAME_FOR_EXCEPTIONS_WITHOUT_KNOWN_ROOT, null, EExceptionSource.SYNTHETIC_EXCEPTION,
				exceptionsTreeByExceptionName);

		List<ExceptionsTree> exceptionsTrees = new ArrayList<>();
		for (ExceptionsTree exceptionsSubTree : exceptionsTreeByExceptionName.values()) {
			// Nodes with a known parent were already attached below it by
			// insertExceptionEdgesIntoTree and are not roots.
			if (exceptionsSubTree == exceptionsWithUnknownRoot || !exceptionsSubTree.isParentExceptionUnknown()) {
				continue;
			}

			if (languageSupport.isRootException(exceptionsSubTree.getName())) {
				exceptionsTrees.add(exceptionsSubTree);
			} else {
				exceptionsWithUnknownRoot.addChild(exceptionsSubTree);
				// The new parent id stops this node from being taken for a root again.
				exceptionsSubTree.setParentId(exceptionsWithUnknownRoot.getName());
			}
		}

		if (!exceptionsWithUnknownRoot.getChildren().isEmpty()) {
			exceptionsTrees.add(exceptionsWithUnknownRoot);
		}

		return exceptionsTrees;
	}

}
