package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

/** The layout data of a line: its points (from source to destination) and color. */
public class LineLayoutData {

	/** The points of the line. */
	private final List<Point> points;

	/** The color of the line. */
	private final Color color;

	/** Constructor. */
	public LineLayoutData(List<Point> points, Color color) {
		this.points = points;
		this.color = color;
	}

	/** Returns the points of the line, from source to destination. */
	public List<Point> getPoints() {
		return points;
	}

	/** Returns the color of the line. */
	public Color getColor() {
		return color;
	}
}
