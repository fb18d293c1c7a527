package org.solmerio.lib.simulink.model;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.datahandler.LineLayoutData;
import org.solmerio.lib.simulink.model.datahandler.simulink.SimulinkLineLayoutUtils;

/**
 * A line (signal) from an out-port to an in-port. Each branch of a branched line in the model file becomes a line of
 * its own with the same source port; either end may be unconnected.
 */
public class SimulinkLine extends SimulinkElementBase {

	/** The source port or {@code null}. */
	private final @Nullable SimulinkOutPort srcPort;

	/** The destination port or {@code null}. */
	private final @Nullable SimulinkInPort dstPort;

	/** The system the line is drawn in. */
	private final SimulinkBlock container;

	/** Constructor. The line registers itself at both ports and at the containing system. */
	public SimulinkLine(@Nullable SimulinkOutPort srcPort, @Nullable SimulinkInPort dstPort, SimulinkBlock container) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.container = container;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
		container.addContainedLine(this);
	}

	/** Removes the line from the ports and the containing system. */
	public void remove() {
		if (srcPort != null) {
			srcPort.removeLine(this);
		}
		if (dstPort != null && dstPort.getLine() == this) {
			dstPort.setLine(null);
		}
		container.removeContainedLine(this);
	}

	/** Returns the source port or {@code null}. */
	public @Nullable SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port or {@code null}. */
	public @Nullable SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns the system the line is drawn in. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns whether the source or the destination of the line is not connected. */
	public boolean hasUnconnectedEndpoint() {
		return srcPort == null || dstPort == null;
	}

	/** Returns the signal name (label) of the line if it has a non-empty one. */
	public Optional<String> getName() {
		return Optional.ofNullable(getDeclaredParameter("Name")).filter(name -> !name.isEmpty());
	}

	/** Returns the layout data (points, colors) of the line. */
	public LineLayoutData obtainLayoutData() {
		return SimulinkLineLayoutUtils.extractLineLayoutData(this);
	}

	@Override
	public SimulinkModel getModel() {
		return container.getModel();
	}

	@Override
	protected @Nullable String getDefaultParameter(String name) {
		return getModel().getLineDefaultParameter(name);
	}

	@Override
	public String toString() {
		return srcPort + " -> " + dstPort;
	}
}
