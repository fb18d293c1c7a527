package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/** A method node that is a part of a method tree map that displays the test task and review task coverage overlapping. */
@NoIndexValueClass
@Schema(allOf = MethodTreeMapNodeBase.class)
public class CoverageOverlapMethodTreeMapNode extends MethodTreeMapNodeBase {

	/** Default serialization version id. */
	private static final long serialVersionUID = 1L;

	/** Possible states a method may be in. */
	@ExportToTypeScript
	public enum EOverlapState {
		/** Method is not covered by either task. */
		NONE,

		/** Method is only covered by the first task. */
		SET_ONE,

		/** Method is only covered by the second task. */
		SET_TWO,

		/** Method is covered by both tasks. */
		BOTH
	}

	/**
	 * Stores the states of the uniform path and its descendants.
	 */
	@JsonProperty("overlapStates")
	private final CounterSet<EOverlapState> overlapStates = new CounterSet<>();

	/**
	 * Creates a new node for the given uniform path. Only to be used for
	 * intermediate nodes of the tree map. For leaf nodes use
	 * {@link #CoverageOverlapMethodTreeMapNode(String, OffsetBasedRegion, String, EOverlapState)}. Serves as default
	 * constructor for serialization.
	 */
	public CoverageOverlapMethodTreeMapNode() {
		// Delegates with an empty uniform path so the serialization framework has a no-argument
		// constructor; the node starts with zero area and no overlap states.
		this("");
	}

	/**
	 * Creates a new node for the given uniform path. Only to be used for
	 * intermediate nodes of the tree map.
	 */
	public CoverageOverlapMethodTreeMapNode(String uniformPath) {
		// Intermediate nodes get an empty region and method name; their extent comes only from
		// their children.
		super(uniformPath, new OffsetBasedRegion(0, 0), "");
		// Zero area keeps intermediate nodes from adding weight of their own before layout.
		this.area = 0;
	}

	/**
	 * Creates a new node for the given uniform path and method displaying the state of the method. Only to be used for
	 * leaf nodes of the tree map.
	 */
	public CoverageOverlapMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName,
											EOverlapState overlapState) {
		super(uniformPath, region, methodName);
		// Leaf area is the method's length in characters, so a method spanning offsets 100 to 160
		// gets area 60.
		area = region.getLength();
		// A leaf holds exactly one count, for its own state, and aggregation later sums these
		// counts upward.
		this.overlapStates.inc(overlapState);
	}

	public Color getColor() {
		return null;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Aggregates the overlap state kinds from the children of this node for weighting of nodes value.
	 */
	public void aggregateValues() {
		// Leaves keep the single state set at construction; clearing them here would lose that
		// state.
		if (getChildren().isEmpty()) {
			return;
		}
		// Clearing before summing lets aggregation run repeatedly without double counting.
		overlapStates.clear();
		for (ITreeMapNode<Void> child : getChildren()) {
			// Assumes every child was created as this type, as findOrCreateNode does; any other
			// child type throws a ClassCastException.
			CoverageOverlapMethodTreeMapNode overlapMethodTreeMapNodeChild = (CoverageOverlapMethodTreeMapNode) child;
			// Recurse first so each child's counts already cover its subtree before they are added
			// here.
			overlapMethodTreeMapNodeChild.aggregateValues();
			overlapStates.add(overlapMethodTreeMapNodeChild.overlapStates);
		}
	}

	/** Finds the node for the path by searching downward. The created nodes are empty intermediate nodes. */
	public static CoverageOverlapMethodTreeMapNode findOrCreateNode(CoverageOverlapMethodTreeMapNode root,
																	String uniformPath) {
		// Missing nodes along the path are created through the one-argument constructor, so they
		// start as empty intermediate nodes.
		return (CoverageOverlapMethodTreeMapNode) root.getOrCreateChild(uniformPath,
				CoverageOverlapMethodTreeMapNode::new);
	}
}
