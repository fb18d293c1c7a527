package org.solmerio.lib.simulink.model.datahandler.simulink;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.datahandler.LineLayoutData;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Extracts the layout of lines. */
public class SimulinkLineLayoutUtils {

	private SimulinkLineLayoutUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Extracts the points of a line: the position of the source port, then the points given relative to the
	 * previous point in the {@code Points} parameter (trunk and branch), then the position of the destination port.
	 */
	public static LineLayoutData extractLineLayoutData(SimulinkLine line) {
		List<Point> points = new ArrayList<>();
		Point current = new Point();
		if (line.getSrcPort() != null) {
			current = line.getSrcPort().obtainLayoutData().getPosition();
			points.add(current);
		}
		double[] offsets = SimulinkUtils.getDoubleParameterArray(line.getDeclaredParameter("Points"));
		for (int i = 0; i + 1 < offsets.length; i += 2) {
			current = new Point(current.x + (int) offsets[i], current.y + (int) offsets[i + 1]);
			points.add(current);
		}
		if (line.getDstPort() != null) {
			points.add(line.getDstPort().obtainLayoutData().getPosition());
		}
		return new LineLayoutData(points, ModelDataHandler.parseColor(line.getParameter("ForegroundColor"), Color.BLACK));
	}
}
