package org.solmerio.lib.simulink.util;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;

/** Utility methods for sample times of blocks. */
public class SimulinkSampleTimeUtils {

	/** The sample time value meaning "inherited". */
	public static final String INHERITED_SAMPLE_TIME = "-1";

	private SimulinkSampleTimeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the sample time of the block; an inherited one ({@code -1} or not set) is taken from the block driving
	 * the first connected input, else from the enclosing subsystems' {@code SystemSampleTime}. Returns {@code -1} if
	 * nothing explicit is found.
	 */
	public static String getInheritedSampleTime(SimulinkBlock block) {
		Set<SimulinkBlock> visited = new HashSet<>();
		SimulinkBlock current = block;
		while (current != null && visited.add(current)) {
			String sampleTime = current.getParameter("SampleTime");
			if (isExplicit(sampleTime)) {
				return sampleTime;
			}
			current = getDrivingBlock(current);
		}
		for (SimulinkBlock parent = block.getParent(); parent != null; parent = parent.getParent()) {
			String systemSampleTime = parent.getParameter("SystemSampleTime");
			if (isExplicit(systemSampleTime)) {
				return systemSampleTime;
			}
		}
		return INHERITED_SAMPLE_TIME;
	}

	/** Returns whether the sample time is set and not inherited. */
	private static boolean isExplicit(@Nullable String sampleTime) {
		return sampleTime != null && !sampleTime.isBlank() && !INHERITED_SAMPLE_TIME.equals(sampleTime.trim());
	}

	/** Returns the block driving the first connected input of the block, or {@code null}. */
	private static @Nullable SimulinkBlock getDrivingBlock(SimulinkBlock block) {
		for (SimulinkInPort inPort : block.getInPorts()) {
			SimulinkBlock connected = SimulinkUtils.getConnectedBlock(inPort);
			if (connected != null) {
				return connected;
			}
		}
		return null;
	}
}
