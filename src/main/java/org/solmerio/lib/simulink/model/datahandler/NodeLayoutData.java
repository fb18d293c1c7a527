package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.Rectangle;

/** The layout data of a Stateflow node: its bounds (for junctions the square around the circle) and color. */
public class NodeLayoutData {

	/** The bounds. */
	private final Rectangle position;

	/** The color. */
	private final Color color;

	/** Constructor. */
	public NodeLayoutData(Rectangle position, Color color) {
		this.position = position;
		this.color = color;
	}

	/** Returns the bounds of the node. */
	public Rectangle getPosition() {
		return position;
	}

	/** Returns the color. */
	public Color getColor() {
		return color;
	}
}
