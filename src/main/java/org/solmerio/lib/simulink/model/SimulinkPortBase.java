package org.solmerio.lib.simulink.model;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.builder.SimulinkPortBuilder.EPortType;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.model.datahandler.PortLayoutData;

/** Base class of the in- and out-ports of a block. */
public abstract class SimulinkPortBase extends SimulinkElementBase {

	/** The block the port belongs to. */
	private final SimulinkBlock block;

	/** The index of the port ("1", "2", ... or the name of a special port such as "enable"). */
	private final String index;

	/** The kind of the port. */
	private final EPortType portType;

	/** Constructor. The port is added to the block. */
	protected SimulinkPortBase(SimulinkBlock block, String index, EPortType portType) {
		this.block = block;
		this.index = index;
		this.portType = portType;
		block.addPort(this);
	}

	/** Returns the block the port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of the port. */
	public String getIndex() {
		return index;
	}

	/** Returns the kind of the port. */
	public EPortType getPortType() {
		return portType;
	}

	/** Returns whether a line is connected to the port. */
	public abstract boolean isConnected();

	@Override
	public SimulinkModel getModel() {
		return block.getModel();
	}

	/** Returns the layout data (position, orientation) of the port. */
	public PortLayoutData obtainLayoutData() {
		return ModelDataHandler.extractPortLayoutData(this);
	}

	@Override
	protected @Nullable String getDefaultParameter(String name) {
		return null;
	}

	@Override
	public String toString() {
		return block.getId() + ":" + index;
	}
}
