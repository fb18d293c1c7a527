package org.solmerio.lib.simulink.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.builder.SimulinkPortBuilder.EPortType;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkPortLabelUtils;

/** An in-port of a block. At most one line ends in an in-port. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending in this port or {@code null}. */
	private @Nullable SimulinkLine line;

	/** Constructor. */
	public SimulinkInPort(SimulinkBlock block, String index, EPortType portType) {
		super(block, index, portType);
	}

	/** Constructor for a normal data in-port. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		this(block, index, EPortType.INPORT);
	}

	/** Returns the line ending in this port or {@code null}. */
	public @Nullable SimulinkLine getLine() {
		return line;
	}

	/** Sets the line (called by the line). */
	void setLine(@Nullable SimulinkLine line) {
		this.line = line;
	}

	@Override
	public boolean isConnected() {
		return line != null;
	}

	/** Returns the name of the signal entering this port (the name of the connected line), if any. */
	public Optional<String> getSignalName() {
		if (line == null) {
			return Optional.empty();
		}
		return line.getName();
	}

	/** Returns the label data (text and position) of the port label drawn inside the block. */
	public LabelLayoutData obtainLabelData() {
		return SimulinkPortLabelUtils.obtainPortLabelData(this);
	}

	/** Returns whether this is the enable port of the block. */
	public boolean isEnablePort() {
		return getPortType() == EPortType.ENABLE;
	}

	/** Returns whether this is the trigger port of the block. */
	public boolean isTriggerPort() {
		return getPortType() == EPortType.TRIGGER;
	}
}
