package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Iterables;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import java.awt.Color;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * One node representing a method of the method treemap, displayed in TestGap
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
@Schema(allOf = MethodTreeMapNodeBase.class)
public class TgaMethodTreeMapNode extends MethodTreeMapNodeBase {

	/** Serialization version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * This is a sentinel for "no execution count"; the serializer compares against it to leave out
	 * the count field.
	 */
	public static final long NO_COUNT_AVAILABLE = -1;

	private static final String STATE_PROPERTY_NAME = "state";

	/** Test Gap State of Method Node */
	@JsonProperty(STATE_PROPERTY_NAME)
	private final ETestGapState state;

	/** Execution count of the method, or {@link #NO_COUNT_AVAILABLE}. */
	@JsonProperty("count")
	private long count;

	/**
	 * Related issue on the ALM if the method is modified at a system profile commit with exactly one related issue.
	 */
	@Nullable
	@JsonProperty("lastChangedInIssueId")
	private final MelnevoIssueId lastChangedInIssueId;

	/** The time method was last changed */
	@Nullable
	@JsonProperty("lastChangedTimestamp")
	private final Long lastChangedTimestamp;

	/** The last time test coverage of this method was recorded. */
	@Nullable
	@JsonProperty("lastTestTimestamp")
	private final Long lastTestTimestamp;

	/**
	 * Default constructor, necessary for jackson serialization and type script export.
	 */
	@JsonCreator
	public TgaMethodTreeMapNode() {
		this("");
	}

	/**
	 * Creates a new node for the given uniform path. Only to be used for intermediate nodes of the tree map.
	 */
	public TgaMethodTreeMapNode(String uniformPath) {
		// Intermediate nodes get state NA, zero area, and no issue or timestamp data.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0.0, ETestGapState.NA, null, null, null);
	}

	/**
	 * More flexible constructor for testing.
	 */
	@VisibleForTesting
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								ETestGapState state) {
		this(uniformPath, region, methodName, area, state, null, null, null);
	}

	/**
	 * Creates a new treemap node from detailed method data and the computed Test Gap state
	 */
	public TgaMethodTreeMapNode(AssessedTgaData.AssessedMethodData method, ETestGapState state) {
		this(
			method.getLocation().getUniformPath(),
			method.getLocation().getRegion(),
			method.getMethodName(),
			method.getLocation().getRegion().getLength(),
			state,
			method.getLastChangedInIssueId(),
			method.getLastChangeTimestamp(),
			method.getLastTestTimestamp()
		);
	}

	private TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								 ETestGapState state,
								 @Nullable MelnevoIssueId lastChangedInIssueId,
								 @Nullable Long lastChangedTimestamp,
								 @Nullable Long lastTestTimestamp) {
		super(uniformPath, region, methodName);
		this.area = area;
		this.state = state;
		this.count = NO_COUNT_AVAILABLE;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.lastChangedInIssueId = lastChangedInIssueId;
		// A test timestamp of -1 denotes a missing timestamp and is stored as null
		if (lastTestTimestamp == null || lastTestTimestamp == -1L) {
			this.lastTestTimestamp = null;
		} else {
			this.lastTestTimestamp = lastTestTimestamp;
		}
	}

	/**
	 * Creates a new node for the given uniform path.
	 *
	 * @param uniformPath uniform path of the node.
	 */
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								long count) {
		super(uniformPath, region, methodName);
		this.area = area;
		this.count = count;
		this.lastChangedTimestamp = null;
		this.lastChangedInIssueId = null;
		this.lastTestTimestamp = null;
		// Only a count of exactly zero means not executed; any other value, including
		// NO_COUNT_AVAILABLE (-1), yields EXECUTED.
		if (count == 0) {
			state = ETestGapState.NOT_EXECUTED;
		} else {
			state = ETestGapState.EXECUTED;
		}
	}

	/**
	 * Sets the area of this node.
	 */
	public void setArea(double area) {
		this.area = area;
	}

	public Color getColor() {
		return null;
	}

	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns the x-coordinate in the treemap.
	 */
	public double getX() {
		return x;
	}

	/**
	 * Returns the y-coordinate in the treemap.
	 */
	public double getY() {
		return y;
	}

	/**
	 * Returns the width in the treemap.
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Returns the height in the treemap.
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Returns the Test Gap state of the method.
	 */
	public ETestGapState getState() {
		return state;
	}

	/**
	 * Related issue on the ALM if the method is modified at a system profile commit with exactly one related issue.
	 */
	@Nullable
	public MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	/**
	 * Returns the timestamp when the node was last changed. <code>null</code> if this is an intermediate node or the
	 * timestamp is unknown.
	 */
	@Nullable
	public Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/**
	 * Returns the timestamp when the node was last covered by a test.
	 */
	@Nullable
	public Long getLastTestTimestamp() {
		return lastTestTimestamp;
	}

	public long getCount() {
		return count;
	}

	/**
	 * Returns the child node of this tree map node with the given method name. <code>null</code> if no such child
	 * exists.
	 */
	@VisibleForTesting
	@Nullable
	public TgaMethodTreeMapNode getChildByMethodName(String methodName) {
		// If more than one child has this method name, getOnlyElement throws
		// IllegalArgumentException instead of picking one.
		return (TgaMethodTreeMapNode) Iterables.getOnlyElement(
			CollectionUtils.filter(getChildren(),
				(child -> methodName.equals(((TgaMethodTreeMapNode) child).getMethodName()))), null);
	}

	/**
	 * Finds the node for the path by searching downward. The created nodes are empty intermediate nodes.
	 */
	public static TgaMethodTreeMapNode findOrCreateNode(TgaMethodTreeMapNode root, String uniformPath) {
		// Missing nodes on the path are created through the one-argument constructor as NA
		// intermediate nodes.
		return (TgaMethodTreeMapNode) root.getOrCreateChild(uniformPath, TgaMethodTreeMapNode::new);
	}

	/**
	 * Creates a test gap method TreeMapNode from the given information.
	 *
	 * @param usageInfo the method information
	 * @return returns the related method treemap node
	 */
	public static TgaMethodTreeMapNode createMethodNode(UsageInfo usageInfo) {
		// A usage without method info gets an empty name, so it is displayed like an intermediate
		// node.
		String methodName = "";
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}

		// The node's state follows from the execution count through the count constructor.
		return new TgaMethodTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(),
			methodName, usageInfo.getAssociatedRegion().getLength(),
			usageInfo.getExecutionCount());
	}

	/** Sets the count. */
	public void setCount(long count) {
		this.count = count;
	}

}
