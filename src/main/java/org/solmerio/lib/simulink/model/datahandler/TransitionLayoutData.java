package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.geom.Point2D;

/** The layout data of a Stateflow transition: where it leaves the source, its midpoint and where it enters the destination. */
public class TransitionLayoutData {

	/** The source point. */
	private final Point2D sourcePoint;

	/** The midpoint. */
	private final Point2D midPoint;

	/** The destination point. */
	private final Point2D destinationPoint;

	/** The color. */
	private final Color color;

	/** Constructor. */
	public TransitionLayoutData(Point2D sourcePoint, Point2D midPoint, Point2D destinationPoint, Color color) {
		this.sourcePoint = sourcePoint;
		this.midPoint = midPoint;
		this.destinationPoint = destinationPoint;
		this.color = color;
	}

	/** Returns the point where the transition leaves the source. */
	public Point2D getSourcePoint() {
		return sourcePoint;
	}

	/** Returns the midpoint of the transition. */
	public Point2D getMidPoint() {
		return midPoint;
	}

	/** Returns the point where the transition enters the destination. */
	public Point2D getDestinationPoint() {
		return destinationPoint;
	}

	/** Returns the color. */
	public Color getColor() {
		return color;
	}
}
