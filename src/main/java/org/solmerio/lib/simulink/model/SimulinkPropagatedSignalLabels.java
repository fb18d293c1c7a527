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

	/**
	 * Returns the label arriving at an in-port of the block: the label propagated to the out-port driving it, or
	 * {@code null}.
	 */
	public @Nullable String getInputSignalLabels(SimulinkBlock block, String portIndex) {
		SimulinkInPort inPort = block.getInPort(portIndex);
		if (inPort == null || inPort.getLine() == null || inPort.getLine().getSrcPort() == null) {
			return null;
		}
		SimulinkOutPort srcPort = inPort.getLine().getSrcPort();
		return getPropagatedOutputSignalLabelsForBlock(srcPort.getBlock(), srcPort.getIndex());
	}
}
