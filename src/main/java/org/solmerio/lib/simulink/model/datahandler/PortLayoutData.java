package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Point;

/** The layout data of a port: the point where lines attach and the direction the port points to. */
public class PortLayoutData {

	/** The attachment point. */
	private final Point position;

	/** The direction the port points to. */
	private final EOrientation direction;

	/** Constructor. */
	public PortLayoutData(Point position, EOrientation direction) {
		this.position = position;
		this.direction = direction;
	}

	/** Returns the point where lines attach. */
	public Point getPosition() {
		return position;
	}

	/** Returns the direction the port points to. */
	public EOrientation getDirection() {
		return direction;
	}
}
