package org.solmerio.engine.persistence.distribution;

/**
 * Listener for the messages of a channel of an {@link IMessageBroker}.
 */
@FunctionalInterface
public interface IMessageListener {

	/** Called for each message sent to the channel the listener is registered for. */
	void receive(String message);
}
