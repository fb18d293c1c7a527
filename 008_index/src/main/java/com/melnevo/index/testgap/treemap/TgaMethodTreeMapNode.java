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

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Single node in a method-based tree map. Will act as a leaf node in the hierarchy constructed via {@link
 * TgaMethodTreeMapNode#getOrCreateChild}. All information saved here are specific to one particular build.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
@Schema(allOf = MethodTreeMapNodeBase.class)
public class TgaMethodTreeMapNode extends MethodTreeMapNodeBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Marker meaning no coverage count is known; serialization omits the count when it has this
	 * value.
	 */
	public static final long NO_COUNT_AVAILABLE = -1L;
	private static final String STATE_PROPERTY_NAME = "state";

	/**
	 * State of the node, i.e. does it have coverage or is it deleted.
	 *
	 * @see ETestGapState
	 */
	@JsonProperty(STATE_PROPERTY_NAME)
	private final ETestGapState state;

	/**
	 * Associated coverage count (i.e. whether the method was executed and how many times)
	 */
	@JsonProperty("count")
	private long count;

	/**
	 * Id of the issue the method was last changed in
	 */
	@JsonProperty("lastChangedInIssueId")
	@Nullable
	private final MelnevoIssueId lastChangedInIssueId;

	/**
	 * The timestamp when the method was last changed.
	 */
	@JsonProperty("lastChangedTimestamp")
	@Nullable
	private final Long lastChangedTimestamp;

	/**
	 * Timestamp of the last test of the method.
	 */
	@JsonProperty("lastTestTimestamp")
	@Nullable
	private final Long lastTestTimestamp;

	/**
	 * Constructs a root node for this tree, where {@link this#region} is {@value #DUMMY_REGION}, {@link
	 * this#lineBasedRegion} is {@value #DUMMY_LINE_REGION}, {@link this#methodName} is {@code ""} and {@link
	 * this#uniformPath} is {@code ""}
	 */
	@JsonCreator
	public TgaMethodTreeMapNode() {
		this("");
	}

	/**
	 * Constructs root node with uniform path given. Better use no-arg constructor. In case region/methodname... are
	 * not provided, dummy values are used.
	 */
	public TgaMethodTreeMapNode(String uniformPath) {
		// Path and root nodes get state NA, zero area and no count.
		this(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "", 0.0, ETestGapState.NA, null, null, null);
	}

	/**
	 * Constructs new leaf node
	 *
	 * @param uniformPath     uniform path of new node
	 * @param region          offset based region of the associated element in the ASTs file
	 * @param lineBasedRegion line based region of the associated element in the source files
	 * @param methodName      methodName from TS API for displaying on plots
	 * @param area            associated area in recent coverage file
	 * @param state           state of the element, i.e. does it have coverage or is it deleted
	 */
	@VisibleForTesting
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName, double area, ETestGapState state) {
		this(uniformPath, region, lineBasedRegion, methodName, area, state, null, null, null);
	}

	/**
	 * Constructs new leaf node
	 *
	 * @param method data of the associated element in the ASTs file
	 * @param state  state of the element, i.e. does it have coverage or is it deleted
	 */
	public TgaMethodTreeMapNode(AssessedTgaData.AssessedMethodData method, ETestGapState state) {
		// Area is the offset length of the method region, the same value used as the node's
		// region.
		this(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
				method.getLocation().getRegion(), method.getLineBasedRegion(), method.getMethodName(),
				method.getLocation().getRegion().getLength(), state, method.getLastChangedInIssueId(),
				method.getLastChangeTimestamp(), method.getLastTestTimestamp());
	}

	/**
	 * Constructs new leaf node without coverage count ({@link #NO_COUNT_AVAILABLE}).
	 *
	 * @param uniformPath           uniform path of new node
	 * @param region                offset based region of the associated element in the ASTs file
	 * @param lineBasedRegion       line based region of the associated element in the source files
	 * @param methodName            methodName from TS API for displaying on plots
	 * @param area                  associated area in recent coverage file
	 * @param state                 state of the element, i.e. does it have coverage or is it deleted
	 * @param lastChangedInIssueId  the last change issue id for recent build. Might be {@code null} if not
	 *                              applicable
	 * @param lastChangedTimestamp  the last change timestamp for the recent build. Might be {@code null} if not
	 *                              applicable
	 * @param lastTestTimestamp     the timestamp for the most recent test that tested the method. Might be {@code
	 *                              null} or -1 if the method wasn't tested yet in the recent build.
	 */
	private TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region,
			LineBasedRegion lineBasedRegion, String methodName, double area, ETestGapState state, @Nullable MelnevoIssueId lastChangedInIssueId,
			@Nullable Long lastChangedTimestamp, @Nullable Long lastTestTimestamp) {
		super(uniformPath, region, lineBasedRegion, methodName);
		this.area = area;
		this.state = state;
		// Nodes built from a state carry no count; setCount can supply one later.
		this.count = NO_COUNT_AVAILABLE;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.lastChangedInIssueId = lastChangedInIssueId;
		// -1 is treated like null, so a method that was never tested is always stored as a null
		// last-test timestamp and its key is left out of the JSON.
		if (lastTestTimestamp == null || lastTestTimestamp == -1L) {
			this.lastTestTimestamp = null;
		} else {
			this.lastTestTimestamp = lastTestTimestamp;
		}
	}

	/** Constructs a new leaf node whose state is derived from the given coverage count. */
	public TgaMethodTreeMapNode(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName, double area, long count) {
		super(uniformPath, region, lineBasedRegion, methodName);
		this.area = area;
		this.count = count;
		this.lastChangedTimestamp = null;
		this.lastChangedInIssueId = null;
		this.lastTestTimestamp = null;
		// Only a count of exactly 0 means NOT_EXECUTED; any other value, including
		// NO_COUNT_AVAILABLE (-1), yields EXECUTED.
		if (count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		} else {
			this.state = ETestGapState.EXECUTED;
		}
	}

	public void setArea(double area) {
		this.area = area;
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
	 * Returns the x-position
	 */
	public double getX() {
		return x;
	}

	/**
	 * Returns the y-position
	 */
	public double getY() {
		return y;
	}

	/**
	 * Returns the calculated width.
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Returns the calculated height.
	 */
	public double getHeight() {
		return height;
	}

	/**
	 * Returns the test gap state of the method in the recent build.
	 */
	public ETestGapState getState() {
		return state;
	}

	/**
	 * Returns the last change issue id for recent build. Might be {@code null} if not applicable
	 */
	@Nullable
	public MelnevoIssueId getLastChangedInIssueId() {
		return lastChangedInIssueId;
	}

	/**
	 * Returns the last change timestamp for the recent build. Might be {@code null} if not applicable.
	 */
	@Nullable
	public Long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/**
	 * Returns the last test timestamp for the recent build. Might be {@code null} if not applicable.
	 */
	@Nullable
	public Long getLastTestTimestamp() {
		return lastTestTimestamp;
	}

	/**
	 * Coverage count for recent build. Might be {@link #NO_COUNT_AVAILABLE} if not applicable.
	 */
	public long getCount() {
		return count;
	}

	@VisibleForTesting
	@Nullable
	public TgaMethodTreeMapNode getChildByMethodName(String methodName) {
		// Returns null when no child has this name and throws IllegalArgumentException when more
		// than one does; each child must be a TgaMethodTreeMapNode or the cast throws.
		return (TgaMethodTreeMapNode) Iterables.getOnlyElement(
				CollectionUtils.filter(getChildren(), child -> methodName.equals(((TgaMethodTreeMapNode) child).getMethodName())), null);
	}

	/**
	 * Adds new child to given tree node. May create nodes on the way, giving it no attributes at all.
	 */
	public static TgaMethodTreeMapNode findOrCreateNode(TgaMethodTreeMapNode root, String uniformPath) {
		// Missing nodes along the path are created with the single-argument constructor, so they
		// have state NA and dummy regions.
		return (TgaMethodTreeMapNode) root.getOrCreateChild(uniformPath, TgaMethodTreeMapNode::new);
	}

	/**
	 * Constructs a new {@link TgaMethodTreeMapNode} for a {@link UsageInfo}. The method name and the line based region
	 * are taken from the method info of the {@link UsageInfo}, if present.
	 */
	public static TgaMethodTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		LineBasedRegion lineBasedRegion = DUMMY_LINE_REGION;
		// Without method info the node keeps an empty name and the dummy line region, so its
		// displayed name falls back to the element name.
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
			lineBasedRegion = usageInfo.getMethodInfo().getLineBasedRegion();
		}
		return new TgaMethodTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), lineBasedRegion,
				methodName, usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}

	/**
	 * Changing the count later does not update the state, which was fixed at construction.
	 */
	public void setCount(long count) {
		this.count = count;
	}
}
