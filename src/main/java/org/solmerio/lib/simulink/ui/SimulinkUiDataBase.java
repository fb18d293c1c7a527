package org.solmerio.lib.simulink.ui;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Base class of the data sent to the UI to draw a view of a model (a subsystem, a Stateflow chart, a Stateflow node
 * ...): the name and qualified name of the shown element, plus helpers turning layout data into plain values.
 */
public abstract class SimulinkUiDataBase {

	/** The name of the shown element. */
	private final String name;

	/** The qualified name of the shown element (as used in the sub-system parameter of the service). */
	private final String qualifiedName;

	/** Constructor. */
	protected SimulinkUiDataBase(String name, String qualifiedName) {
		this.name = name;
		this.qualifiedName = qualifiedName;
	}

	/** Returns the name of the shown element. */
	public String getName() {
		return name;
	}

	/** Returns the qualified name of the shown element. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/** Converts a color to its {@code #rrggbb} form. */
	protected static String toHex(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** Converts bounds to {@code [x, y, width, height]}. */
	protected static int[] toBounds(Rectangle rectangle) {
		return new int[] { rectangle.x, rectangle.y, rectangle.width, rectangle.height };
	}
}
