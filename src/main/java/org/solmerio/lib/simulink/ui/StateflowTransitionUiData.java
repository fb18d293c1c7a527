package org.solmerio.lib.simulink.ui;

import java.awt.geom.Point2D;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.TransitionLayoutData;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** The UI data of a Stateflow transition: its end nodes, the points it is drawn through, its label and color. */
public class StateflowTransitionUiData extends SimulinkUiDataBase {

	/** The Stateflow ID of the source node, or {@code null} for a default transition. */
	private final @Nullable String sourceId;

	/** The Stateflow ID of the destination node, or {@code null}. */
	private final @Nullable String destinationId;

	/** The source point, midpoint and destination point as {@code [x, y]} pairs. */
	private final double[][] points;

	/** The label text. */
	private final String label;

	/** The position of the upper left corner of the label as {@code [x, y]}. */
	private final int[] labelPosition;

	/** The color as {@code #rrggbb}. */
	private final String color;

	/** Constructor. */
	public StateflowTransitionUiData(StateflowTransition transition) {
		super(transition.getStateflowId(), transition.buildQualifiedName());
		sourceId = idOf(transition.getSrc());
		destinationId = idOf(transition.getDst());
		TransitionLayoutData layout = transition.obtainLayoutData();
		points = new double[][] { toPair(layout.getSourcePoint()), toPair(layout.getMidPoint()),
				toPair(layout.getDestinationPoint()) };
		LabelLayoutData labelData = transition.obtainLabelData();
		label = labelData.getText();
		labelPosition = new int[] { labelData.getPosition().x, labelData.getPosition().y };
		color = toHex(layout.getColor());
	}

	/** Returns the Stateflow ID of the node or {@code null} if there is none. */
	private static @Nullable String idOf(@Nullable StateflowNodeBase node) {
		if (node == null) {
			return null;
		}
		return node.getStateflowId();
	}

	/** Converts a point to {@code [x, y]}. */
	private static double[] toPair(Point2D point) {
		return new double[] { point.getX(), point.getY() };
	}

	/** Returns the Stateflow ID of the source node, or {@code null} for a default transition. */
	public @Nullable String getSourceId() {
		return sourceId;
	}

	/** Returns the Stateflow ID of the destination node, or {@code null}. */
	public @Nullable String getDestinationId() {
		return destinationId;
	}

	/** Returns the source point, midpoint and destination point as {@code [x, y]} pairs. */
	public double[][] getPoints() {
		return points;
	}

	/** Returns the label text. */
	public String getLabel() {
		return label;
	}

	/** Returns the position of the label as {@code [x, y]}. */
	public int[] getLabelPosition() {
		return labelPosition;
	}

	/** Returns the color as {@code #rrggbb}. */
	public String getColor() {
		return color;
	}
}
