package com.melnevo.index.simulink.signal_type;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/** Class representing a Simulink block connection used for propagating resolved information. */
public class SimulinkTypeLink {

	/** The block referenced. */
	private final SimulinkBlock sender;

	/** The block referencing. */
	private final SimulinkBlock receiver;

	/** The port index of the receiving block. */
	private final String receiverPortIndex;

	/** The port index of the sender block. */
	private final String senderPortIndex;

	/** Constructor to use if both ports are relevant. */
	SimulinkTypeLink(SimulinkBlock sender, SimulinkBlock receiver, String senderPortIndex, String receiverPortIndex) {
		this.sender = sender;
		this.receiver = receiver;
		this.senderPortIndex = senderPortIndex;
		this.receiverPortIndex = receiverPortIndex;
	}

	/** Constructor if no port index is relevant. */
	SimulinkTypeLink(SimulinkBlock sender, SimulinkBlock receiver) {
		// Empty port indexes mean whole-block links; updaters treat an empty sender index as port
		// "1".
		this(sender, receiver, "", "");
	}

	public SimulinkBlock getReceiver() {
		return receiver;
	}

	public SimulinkBlock getSender() {
		return sender;
	}

	public String getReceiverPortIndex() {
		return receiverPortIndex;
	}

	public String getSenderPortIndex() {
		return senderPortIndex;
	}

	@Override
	public String toString() {
		// Output shape is "senderSID -> receiverSID", with ":port" appended only when a receiver
		// port is set.
		String message = sender.getParameter("SID") + " -> " + receiver.getParameter("SID");
		if (!receiverPortIndex.isEmpty()) {
			message += ":" + receiverPortIndex;
		}
		return message;
	}
}
