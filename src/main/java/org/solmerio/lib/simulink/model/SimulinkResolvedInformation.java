package org.solmerio.lib.simulink.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Information (a string such as a data type, a dimension or a signal label) resolved for the out-ports of the blocks
 * of a model. Keys are built from the block ID ({@link #getKey(SimulinkBlock)}) and, for port-specific information,
 * the port index. Blocks without out-ports store block-level information under the block key.
 */
public class SimulinkResolvedInformation implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Separates the block key and the port index. */
	private static final String PORT_SEPARATOR = "#";

	/** The resolved information by key. */
	private final HashMap<String, String> resolvedInformation = new HashMap<>();

	/** Returns the key for block-level information of the block. */
	public static String getKey(SimulinkBlock block) {
		return block.getId();
	}

	/** Returns the key for the information of an out-port of the block. */
	public static String getKey(SimulinkBlock block, String portIndex) {
		return getKey(block) + PORT_SEPARATOR + portIndex;
	}

	/** Returns the underlying (modifiable) map from keys to information. */
	public Map<String, String> getResolvedInformation() {
		return resolvedInformation;
	}

	/** Sets the information for the given out-port of the block. */
	public void setOutputInformationForBlock(SimulinkBlock block, String portIndex, String information) {
		resolvedInformation.put(getKey(block, portIndex), information);
	}

	/**
	 * Sets the information for all out-ports of the block, or the block-level information if the block has no
	 * out-ports.
	 */
	public void setOutputInformationForBlock(SimulinkBlock block, String information) {
		if (block.getOutPorts().isEmpty()) {
			resolvedInformation.put(getKey(block), information);
			return;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			setOutputInformationForBlock(block, port.getIndex(), information);
		}
	}

	/** Returns the information for an out-port of the block or {@code null}. */
	public @Nullable String getResolvedOutputInformationForBlock(SimulinkBlock block, String portIndex) {
		return resolvedInformation.get(getKey(block, portIndex));
	}

	/**
	 * Returns the information of all out-ports of the block (or the block-level information for blocks without
	 * out-ports).
	 */
	public Set<String> getResolvedInformationForAllOutports(SimulinkBlock block) {
		Set<String> result = new LinkedHashSet<>();
		if (block.getOutPorts().isEmpty()) {
			String information = resolvedInformation.get(getKey(block));
			if (information != null) {
				result.add(information);
			}
			return result;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			String information = getResolvedOutputInformationForBlock(block, port.getIndex());
			if (information != null) {
				result.add(information);
			}
		}
		return result;
	}

	/** Returns whether information is stored for the given out-port of the block. */
	public boolean contains(SimulinkBlock block, String portIndex) {
		return resolvedInformation.containsKey(getKey(block, portIndex));
	}

	/**
	 * Returns whether information is stored for all out-ports of the block (or block-level information for blocks
	 * without out-ports).
	 */
	public boolean contains(SimulinkBlock block) {
		if (block.getOutPorts().isEmpty()) {
			return resolvedInformation.containsKey(getKey(block));
		}
		return block.getOutPorts().stream().allMatch(port -> contains(block, port.getIndex()));
	}

	/** Returns the information of the out-port connected to the given in-port of the block, or {@code null}. */
	protected @Nullable String getInputInformation(SimulinkBlock block, String portIndex) {
		SimulinkInPort inPort = block.getInPort(portIndex);
		if (inPort == null || inPort.getLine() == null || inPort.getLine().getSrcPort() == null) {
			return null;
		}
		SimulinkOutPort srcPort = inPort.getLine().getSrcPort();
		return getResolvedOutputInformationForBlock(srcPort.getBlock(), srcPort.getIndex());
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& ((SimulinkResolvedInformation) other).resolvedInformation.equals(resolvedInformation);
	}

	@Override
	public int hashCode() {
		return resolvedInformation.hashCode();
	}
}
