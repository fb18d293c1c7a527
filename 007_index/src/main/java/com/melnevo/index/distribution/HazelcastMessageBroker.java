/*
 * Publishes and receives string messages on named Hazelcast topics and maintains named CP atomic
 * counters. Each topic and counter proxy is cached by name, so later calls reuse it, and every
 * remote call runs through HazelcastRetryUtils, which repeats it after retryable Hazelcast
 * failures.
 */
package com.melnevo.index.distribution;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.MessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.IMessageListener;

/**
 * Hazelcast implementation of {@link IMessageBroker}.
 */
public class HazelcastMessageBroker implements IMessageBroker {

	private final HazelcastInstance hazelcastInstance;

	/**
	 * computeIfAbsent on a synchronized map runs under the map's lock, so concurrent callers store
	 * only one proxy per name; the same holds for counters.
	 */
	private final Map<String, ITopic<String>> topicsByName = Collections.synchronizedMap(new HashMap<>());

	private final Map<String, IAtomicLong> counters = Collections.synchronizedMap(new HashMap<>());

	public HazelcastMessageBroker(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	@Override
	public void sendMessage(String channel, String message) {
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> getOrCreateTopic(channel).publish(message));
	}

	@Override
	public void registerListener(String channel, IMessageListener listener) {
		// Adapts the Hazelcast listener to IMessageListener by passing on just the message
		// payload.
		MessageListener<String> messageListener = message -> listener.receive(message.getMessageObject());

		HazelcastRetryUtils
				.runHazelCastOperationWithRetry(() -> getOrCreateTopic(channel).addMessageListener(messageListener));
	}

	private ITopic<String> getOrCreateTopic(String channel) {
		return topicsByName.computeIfAbsent(channel, hazelcastInstance::getTopic);
	}

	public long getCounterValue(String key) {
		// A counter that was never set reads as 0.
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(() -> getOrCreateCounter(key).get());
	}

	public long getAndIncrementCounterValue(String key) {
		// Returns the value before the increment: a fresh counter yields 0 and then holds 1.
		return HazelcastRetryUtils.runHazelCastOperationWithRetryAndResult(() -> getOrCreateCounter(key).getAndIncrement());
	}

	public void resetCounterValue(String key) {
		// Resets the counter to 0 but keeps it in the cache and the cluster.
		HazelcastRetryUtils.runHazelCastOperationWithRetry(() -> getOrCreateCounter(key).set(0));
	}

	private IAtomicLong getOrCreateCounter(String key) {
		return counters.computeIfAbsent(key, hazelcastInstance.getCPSubsystem()::getAtomicLong);
	}
}
