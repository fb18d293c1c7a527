package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.treemap.MethodTreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builds a TreeMap for changed methods that are either modified (orange color code) or added methods (cyan color
 * code), if they are unchanged, the method is colored in green.
 */
public class ChangeMethodsTreeMapBuilder {
	/**
	 * Replaced by a filtered copy when unchanged methods are excluded, so the list passed in is
	 * only sorted in place otherwise.
	 */
	private List<AssociatedMethodInfo> allMethods;
	private final Set<AssociatedMethodInfo> addedMethods;
	private final long lastPassedTestTimestamp;

	private static final Color UNCHANGED_COLOR = Color.decode(ETrafficLightColor.GREEN.getHexValue());
	private static final Color UNCHANGED_METHOD_COVER_CHANGED_COLOR = Color.decode("#17becf");
	private static final Color MODIFIED_COLOR = Color.decode(ETrafficLightColor.ORANGE.getHexValue());

	/** Represents the state of a method. */
	public enum State {

		/** Unchanged method */
		UNCHANGED("Unchanged since the last run passed", UNCHANGED_COLOR),

		/** Unchanged method with changed method coverage */
		UNCHANGED_METHOD_COVER_CHANGED("Unchanged method but method coverage changed since the last run passed",
				UNCHANGED_METHOD_COVER_CHANGED_COLOR),

		/** Modified method */
		MODIFIED("Modified since the last run passed", MODIFIED_COLOR);

		/** Tooltip description. */
		public final String description;

		/** Color of the method. */
		public final Color color;

		State(String description, Color color) {
			this.description = description;
			this.color = color;
		}

	}

	/**
	 * @param allMethods              all methods that are included in the changed files, not only changed methods
	 * @param addedMethods            added methods - these are, on the one hand, new methods within changed classes,
	 *                                but on the other hand, existing methods that didn't exist under the same name
	 *                                in the previous commit
	 * @param lastPassedTestTimestamp end of the last passed test run
	 * @param excludeUnchangedMethods if true, unchanged methods won't be included in the treemap
	 */
	public ChangeMethodsTreeMapBuilder(List<AssociatedMethodInfo> allMethods, Set<AssociatedMethodInfo> addedMethods,
									   long lastPassedTestTimestamp, boolean excludeUnchangedMethods) {
		this.lastPassedTestTimestamp = lastPassedTestTimestamp;
		this.addedMethods = addedMethods;
		this.allMethods = allMethods;
		if (excludeUnchangedMethods) {
			// Filtering happens after addedMethods and lastPassedTestTimestamp are set because
			// getState reads both.
			this.allMethods = allMethods.stream().filter(
				m -> getState(m) != State.UNCHANGED).collect(Collectors.toList());
		}
		// Sorting by location groups methods of the same file and keeps children in source order;
		// the sort mutates the caller's list unless it was replaced by the filtered copy.
		this.allMethods.sort(Comparator.comparing(AssociatedMethodInfo::getLocation));
	}

	/** Builds the TreeMap. */
	public MethodTreeMapNode buildTreeMap() throws StorageException, TreeMapBuilderException {
		// Synthetic root with empty path and zero area; its area becomes the sum of all method
		// regions after recalculateAreaAggregates.
		MethodTreeMapNode root = new MethodTreeMapNode("", "", 0, 0, 0, "", null);

		for (AssociatedMethodInfo method : allMethods) {
			String path = method.getLocation().getUniformPath();
			TreeMapNode rootNode = findOrCreateNode(root, path);
			rootNode.addChild(createMethodNode(method));
		}

		// Must run after every method node is attached, since directory and file nodes are created
		// with area 0.
		root.recalculateAreaAggregates();
		return root;
	}

	private MethodTreeMapNode createMethodNode(AssociatedMethodInfo method) {
		State state = getState(method);
		OffsetBasedRegion region = method.getAssociatedRegion();
		int start = region.getStart();
		int end = region.getEnd();
		return new MethodTreeMapNode(method.getUniformPath(), method.getMethodName(), start, end, region.getLength(),
				state.description, state.color);
	}

	/**
	 * Membership in addedMethods wins over the timestamp check, so an added method is never
	 * reported as MODIFIED even if its change is newer than the last passed run.
	 */
	private State getState(AssociatedMethodInfo method) {
		if (addedMethods.contains(method)) {
			return State.UNCHANGED_METHOD_COVER_CHANGED;
		} else if (method.getLastChangedTimestamp() > lastPassedTestTimestamp) {
			return State.MODIFIED;
		}

		return State.UNCHANGED;
	}

	/**
	 * Looks up the {@link TreeMapNode} for the given {@code uniformPath} below {@code root}. Nodes missing along the
	 * path are created and added to their parent.
	 */
	private static TreeMapNode findOrCreateNode(TreeMapNode root, String uniformPath) {
		// Each path segment becomes one level; for "src/a/B.java" the nodes "src", "src/a" and
		// "src/a/B.java" are created as needed.
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		TreeMapNode currentNode = root;
		for (String part : parts) {
			TreeMapNode child = (TreeMapNode) currentNode.getChild(part);
			if (child == null) {
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new TreeMapNode(childUniformPath, 0, "", null);
				currentNode.addChild(child);
			}
			currentNode = child;
		}

		return currentNode;
	}

}
