package org.solmerio.lib.simulink.builder;

import java.util.Locale;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;

/**
 * Creates the ports of blocks: from the port counts of the {@code Ports} parameter ({@code [in out enable trigger
 * state lconn rconn ifaction reset]}) and on demand for the ports lines refer to.
 */
public class SimulinkPortBuilder {

	/** The kinds of ports and the names of the special ones as used in line endpoints. */
	public enum EPortType {

		/** A data in-port. */
		INPORT,

		/** A data out-port. */
		OUTPORT,

		/** The enable port. */
		ENABLE,

		/** The trigger port. */
		TRIGGER,

		/** The state port. */
		STATE,

		/** A physical connection port on the left. */
		LCONN,

		/** A physical connection port on the right. */
		RCONN,

		/** The action port of an action subsystem. */
		IFACTION,

		/** The reset port. */
		RESET;

		/** Returns the name of the port as used in line endpoints (e.g. "enable"). */
		public String getPortName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/** The kinds of ports in the order of the {@code Ports} parameter. */
	private static final EPortType[] PORTS_PARAMETER_ORDER = { EPortType.INPORT, EPortType.OUTPORT,
			EPortType.ENABLE, EPortType.TRIGGER, EPortType.STATE, EPortType.LCONN, EPortType.RCONN,
			EPortType.IFACTION, EPortType.RESET };

	private SimulinkPortBuilder() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Creates the ports given by the {@code Ports} parameter of the block. */
	public static void createPorts(SimulinkBlock block, double[] portCounts) {
		for (int i = 0; i < portCounts.length && i < PORTS_PARAMETER_ORDER.length; i++) {
			EPortType type = PORTS_PARAMETER_ORDER[i];
			for (int n = 1; n <= (int) portCounts[i]; n++) {
				getOrCreatePort(block, portIndex(type, n, (int) portCounts[i]), type != EPortType.OUTPORT
						&& type != EPortType.STATE && type != EPortType.RCONN);
			}
		}
	}

	/** Returns the index of the n-th port of the type: the number for data ports, the port name otherwise. */
	private static String portIndex(EPortType type, int n, int count) {
		if (type == EPortType.INPORT || type == EPortType.OUTPORT) {
			return String.valueOf(n);
		}
		if (count > 1 || type == EPortType.LCONN || type == EPortType.RCONN) {
			return type.getPortName() + n;
		}
		return type.getPortName();
	}

	/** Returns the type of a port from its index ("1" is a data port, "enable" the enable port ...). */
	public static EPortType determinePortType(String index, boolean isInPort) {
		String lower = index.toLowerCase(Locale.ROOT).replaceAll("\\d+$", "");
		for (EPortType type : EPortType.values()) {
			if (type != EPortType.INPORT && type != EPortType.OUTPORT && type.getPortName().equals(lower)) {
				return type;
			}
		}
		return isInPort ? EPortType.INPORT : EPortType.OUTPORT;
	}

	/** Returns the existing port with the index or creates it. */
	public static SimulinkPortBase getOrCreatePort(SimulinkBlock block, String index, boolean isInPort) {
		if (isInPort) {
			SimulinkInPort port = block.getInPort(index);
			if (port == null) {
				port = new SimulinkInPort(block, index, determinePortType(index, true));
			}
			return port;
		}
		SimulinkOutPort port = block.getOutPort(index);
		if (port == null) {
			port = new SimulinkOutPort(block, index, determinePortType(index, false));
		}
		return port;
	}
}
