package org.solmerio.lib.simulink.model.datahandler;

import java.util.Locale;

/** The orientation of a block (the direction its out-ports point to). */
public enum EOrientation {

	/** Signals flow from left to right (the default). */
	RIGHT,

	/** Signals flow from right to left. */
	LEFT,

	/** Signals flow upwards. */
	UP,

	/** Signals flow downwards. */
	DOWN;

	/** Parses the value of the {@code Orientation} parameter; {@code null} or unknown values give {@link #RIGHT}. */
	public static EOrientation fromParameter(String value) {
		if (value == null) {
			return RIGHT;
		}
		try {
			return valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return RIGHT;
		}
	}
}
