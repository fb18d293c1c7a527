package org.solmerio.engine.persistence.distribution;

/**
 * Sends messages between the nodes of a cluster and holds cluster-wide counters.
 */
public interface IMessageBroker {

	/** Sends the message to all listeners registered for the channel. */
	void sendMessage(String channel, String message);

	/** Registers a listener for the messages of the channel. */
	void registerListener(String channel, IMessageListener listener);

	/** Returns the value of the counter with the given key; a new counter starts at 0. */
	long getCounterValue(String key);

	/** Increments the counter with the given key and returns its value before the increment. */
	long getAndIncrementCounterValue(String key);

	/** Sets the counter with the given key back to 0. */
	void resetCounterValue(String key);
}
