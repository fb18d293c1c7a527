package com.melnevo.index.code_clones.suffixtree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Suffix tree over a word of units (compared with {@link Object#equals(Object)}) that finds the repeated substrings
 * of the word. The tree is built with Ukkonen's algorithm; {@link #findClones(int, ICloneReporter)} reports each
 * maximal repeat, i.e. each substring that occurs at least twice and can be extended neither to the left nor to the
 * right without losing an occurrence, as one clone class.
 * <p>
 * A unit that is equal only to itself (for instance a sentinel between two parts of the word) can never be part of a
 * repeat, so no reported clone spans it.
 */
public class CloneDetectingSuffixTree {

	/** Marks a node whose occurrences are preceded by different units (or that starts the word). */
	private static final int LEFT_DIVERSE = -1;

	/** The word as unit ids, followed by a terminal id that occurs nowhere else. */
	private final int[] word;

	/** Start index (in {@link #word}) of the edge leading to each node. */
	private final int[] edgeStart;

	/** End index (exclusive) of the edge leading to each node. */
	private final int[] edgeEnd;

	/** Suffix link of each inner node (0, the root, if none). */
	private final int[] suffixLink;

	/** Children of each inner node by the first unit id of their edge; <code>null</code> for leaves. */
	private final List<Map<Integer, Integer>> children;

	/** The number of nodes created so far. */
	private int nodeCount;

	/** Builds the suffix tree of the given word. */
	public CloneDetectingSuffixTree(List<?> word) {
		Map<Object, Integer> unitIds = new HashMap<>();
		this.word = new int[word.size() + 1];
		for (int i = 0; i < word.size(); i++) {
			this.word[i] = unitIds.computeIfAbsent(word.get(i), unit -> unitIds.size());
		}
		this.word[word.size()] = unitIds.size();

		int maxNodes = 2 * this.word.length + 1;
		edgeStart = new int[maxNodes];
		edgeEnd = new int[maxNodes];
		suffixLink = new int[maxNodes];
		children = new ArrayList<>(maxNodes);
		createInnerNode(0, 0);
		build();
	}

	/** Runs Ukkonen's algorithm over the whole word (including the terminal). */
	private void build() {
		int activeNode = 0;
		int activeEdge = 0;
		int activeLength = 0;
		int remainder = 0;
		for (int i = 0; i < word.length; i++) {
			remainder++;
			int lastNewInnerNode = 0;
			while (remainder > 0) {
				if (activeLength == 0) {
					activeEdge = i;
				}
				Integer child = children.get(activeNode).get(word[activeEdge]);
				if (child == null) {
					children.get(activeNode).put(word[activeEdge], createLeaf(i));
					if (lastNewInnerNode != 0) {
						suffixLink[lastNewInnerNode] = activeNode;
						lastNewInnerNode = 0;
					}
				} else {
					int edgeLength = Math.min(edgeEnd[child], i + 1) - edgeStart[child];
					if (activeLength >= edgeLength) {
						// walk down to the child and continue from there
						activeEdge += edgeLength;
						activeLength -= edgeLength;
						activeNode = child;
						continue;
					}
					if (word[edgeStart[child] + activeLength] == word[i]) {
						// the current suffix is already in the tree (implicitly)
						if (lastNewInnerNode != 0 && activeNode != 0) {
							suffixLink[lastNewInnerNode] = activeNode;
						}
						activeLength++;
						break;
					}
					int split = createInnerNode(edgeStart[child], edgeStart[child] + activeLength);
					children.get(activeNode).put(word[activeEdge], split);
					children.get(split).put(word[i], createLeaf(i));
					edgeStart[child] += activeLength;
					children.get(split).put(word[edgeStart[child]], child);
					if (lastNewInnerNode != 0) {
						suffixLink[lastNewInnerNode] = split;
					}
					lastNewInnerNode = split;
				}
				remainder--;
				if (activeNode == 0 && activeLength > 0) {
					activeLength--;
					activeEdge = i - remainder + 1;
				} else if (activeNode != 0) {
					activeNode = suffixLink[activeNode];
				}
			}
		}
	}

	/** Creates an inner node whose edge spans the given range of the word. */
	private int createInnerNode(int start, int end) {
		int node = nodeCount++;
		edgeStart[node] = start;
		edgeEnd[node] = end;
		children.add(new HashMap<>());
		return node;
	}

	/** Creates a leaf whose edge starts at the given index and runs to the end of the word. */
	private int createLeaf(int start) {
		int node = nodeCount++;
		edgeStart[node] = start;
		edgeEnd[node] = word.length;
		children.add(null);
		return node;
	}

	/**
	 * Reports all maximal repeats of at least the given length (in units) to the reporter: for each, the clone class
	 * is started with the length and the number of occurrences, the occurrences are added in ascending order of their
	 * start index, and the class is completed.
	 */
	public void findClones(int minLength, ICloneReporter reporter) throws StorageException {
		int[] depth = new int[nodeCount];
		int[] leftUnit = new int[nodeCount];
		int[] firstLeaf = new int[nodeCount];
		int[] leafCount = new int[nodeCount];
		// start indexes of the suffixes in the order the leaves are visited, so that the leaves below each node
		// form a contiguous range
		int[] leafStarts = new int[word.length];
		int visitedLeaves = 0;

		Deque<int[]> stack = new ArrayDeque<>();
		stack.push(new int[] {0, 0});
		List<Integer> innerNodesInPostOrder = new ArrayList<>();
		while (!stack.isEmpty()) {
			int[] entry = stack.pop();
			int node = entry[0];
			if (entry[1] == 1) {
				finishInnerNode(node, leftUnit, leafCount, firstLeaf, visitedLeaves);
				innerNodesInPostOrder.add(node);
				continue;
			}
			if (children.get(node) == null) {
				int start = word.length - depth[node];
				leafStarts[visitedLeaves] = start;
				firstLeaf[node] = visitedLeaves++;
				leafCount[node] = 1;
				leftUnit[node] = start == 0 ? LEFT_DIVERSE : word[start - 1];
				continue;
			}
			firstLeaf[node] = visitedLeaves;
			stack.push(new int[] {node, 1});
			for (int child : children.get(node).values()) {
				depth[child] = depth[node] + edgeEnd[child] - edgeStart[child];
				stack.push(new int[] {child, 0});
			}
		}

		for (int node : innerNodesInPostOrder) {
			if (node == 0 || depth[node] < minLength || leftUnit[node] != LEFT_DIVERSE) {
				continue;
			}
			int[] starts = Arrays.copyOfRange(leafStarts, firstLeaf[node], firstLeaf[node] + leafCount[node]);
			Arrays.sort(starts);
			if (!reporter.startCloneClass(depth[node], starts.length)) {
				continue;
			}
			for (int start : starts) {
				reporter.addClone(start, depth[node]);
			}
			reporter.completeCloneClass();
		}
	}

	/**
	 * Completes an inner node after all its children were visited: its leaves are those visited since it was entered,
	 * and its left unit is the common left unit of its children, or {@link #LEFT_DIVERSE}.
	 */
	private void finishInnerNode(int node, int[] leftUnit, int[] leafCount, int[] firstLeaf, int visitedLeaves) {
		leafCount[node] = visitedLeaves - firstLeaf[node];
		Integer commonLeftUnit = null;
		for (int child : children.get(node).values()) {
			if (commonLeftUnit == null) {
				commonLeftUnit = leftUnit[child];
			} else if (commonLeftUnit != leftUnit[child]) {
				commonLeftUnit = LEFT_DIVERSE;
			}
		}
		leftUnit[node] = commonLeftUnit == null ? LEFT_DIVERSE : commonLeftUnit;
	}
}
