package org.solmerio.lib.simulink.model;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

/** The signal labels propagated to the out-ports of the blocks of a model. */
public class SimulinkPropagatedSignalLabels extends SimulinkResolvedInformation {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns the label propagated to an out-port of the block or {@code null}. */
	public @Nullable String getPropagatedOutputSignalLabelsForBlock(SimulinkBlock block, String portIndex) {
		return getResolvedOutputInformationForBlock(block, portIndex);
	}
}
