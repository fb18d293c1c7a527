package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Single node in a method-based tree map visualizing overlap of coverage from two arbitrary builds. Will act as a leaf
 * node in the hierarchy constructed via {@link CoverageOverlapMethodTreeMapNode#getOrCreateChild}. No coverage count
 * is stored, only the kind of overlap.
 */
@NoIndexValueClass
@Schema(allOf = MethodTreeMapNodeBase.class)
public class CoverageOverlapMethodTreeMapNode extends MethodTreeMapNodeBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty("overlapStates")
	private final CounterSet<EOverlapState> overlapStates = new CounterSet<>();

	/**
	 * Constructs a root node for this tree, where {@link this#region} is {@value #DUMMY_REGION}, {@link
	 * this#lineBasedRegion} is {@value #DUMMY_LINE_REGION}, {@link this#methodName} is {@code ""} and {@link
	 * this#uniformPath} is {@code ""}
	 */
	public CoverageOverlapMethodTreeMapNode() {
		this("");
	}

	/**
	 * Constructs root node with uniform path given. Better use no-arg constructor. In case region/methodname... are
	 * not provided, dummy values are used.
	 */
	public CoverageOverlapMethodTreeMapNode(String uniformPath) {
		// Root and intermediate nodes start with zero area and an empty overlap counter;
		// aggregateValues fills the counter from the leaves.
		super(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "");
		this.area = 0;
	}

	/**
	 * Constructs new leaf node
	 *
	 * @param uniformPath      uniform path of new node
	 * @param region           offset based region of the associated element in the ASTs file
	 * @param lineBasedRegion  line based region of the associated element in the source files
	 * @param methodName       methodName from TS API for displaying on plots
	 * @param overlapState     kind of overlap in covered method shown in the map.
	 */
	public CoverageOverlapMethodTreeMapNode(String uniformPath, OffsetBasedRegion region,
			LineBasedRegion lineBasedRegion, String methodName, EOverlapState overlapState) {
		super(uniformPath, region, lineBasedRegion, methodName);
		// The area of a leaf is the length of its offset region, e.g. a method spanning offsets
		// 100 to 160 gets area 60 if the region length is end minus start.
		this.area = region.getLength();
		// A leaf holds exactly one overlap state with count 1, so summing upward yields how many
		// methods of each state lie below a node.
		this.overlapStates.inc(overlapState);
	}

	public Color getColor() {
		return null;
	}

	/**
	 * Returns this elements uniform path
	 */
	@Override
	public String getUniformPath() {
		return this.uniformPath;
	}

	/**
	 * Recomputes the overlap states of inner nodes as the sum of their children's overlap states.
	 */
	public void aggregateValues() {
		// Leaves keep the state set in their constructor; clearing them would lose the only source
		// data.
		if (this.getChildren().isEmpty()) {
			return;
		}

		// Inner nodes are recomputed from scratch, so calling this twice does not double the
		// counts.
		overlapStates.clear();

		for (ITreeMapNode<Void> child : getChildren()) {
			// Every child must be a CoverageOverlapMethodTreeMapNode, which holds when the tree is
			// built through findOrCreateNode; any other node type throws ClassCastException here.
			CoverageOverlapMethodTreeMapNode overlapMethodTreeMapNodeChild = (CoverageOverlapMethodTreeMapNode) child;
			// Children are aggregated before their counts are added, so totals propagate bottom-up
			// in one pass.
			overlapMethodTreeMapNodeChild.aggregateValues();
			overlapStates.add(overlapMethodTreeMapNodeChild.overlapStates);
		}
	}

	/**
	 * Adds new child to given tree node. May create nodes on the way, giving it no attributes at all.
	 */
	public static CoverageOverlapMethodTreeMapNode findOrCreateNode(CoverageOverlapMethodTreeMapNode root,
			UniformPath uniformPath) {
		// Intermediate nodes created along the path use the single-argument constructor, so they
		// get dummy regions and zero area.
		return (CoverageOverlapMethodTreeMapNode) root
				.getOrCreateChild(uniformPath.toStringAsMigrationFrontier(), CoverageOverlapMethodTreeMapNode::new);
	}

	/**
	 * Indicates whether a method was covered by a set of test cases and in a previous run by another set of test cases.
	 */
	@ExportToTypeScript
	public enum EOverlapState {
		/** Indicates the method was uncovered in both test runs. */
		NONE,
		/** Indicates the method was covered in the first but not in the second test run. */
		SET_ONE,
		/** Indicates the method was covered in the second but not in the first test run. */
		SET_TWO,
		/** Indicates the method was covered in both the first and second test run. */
		BOTH
	}
}
