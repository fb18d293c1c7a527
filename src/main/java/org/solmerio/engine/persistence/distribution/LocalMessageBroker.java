package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IMessageBroker} for a single node: messages are delivered synchronously to the listeners of this JVM.
 */
public class LocalMessageBroker implements IMessageBroker {

	/** The registered listeners by channel. */
	private final Map<String, List<IMessageListener>> listenersByChannel = new ConcurrentHashMap<>();

	/** The counters by key. */
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public void sendMessage(String channel, String message) {
		for (IMessageListener listener : listenersByChannel.getOrDefault(channel, List.of())) {
			listener.receive(message);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerListener(String channel, IMessageListener listener) {
		listenersByChannel.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** {@inheritDoc} */
	@Override
	public long getCounterValue(String key) {
		return getCounter(key).get();
	}

	/** {@inheritDoc} */
	@Override
	public long getAndIncrementCounterValue(String key) {
		return getCounter(key).getAndIncrement();
	}

	/** {@inheritDoc} */
	@Override
	public void resetCounterValue(String key) {
		getCounter(key).set(0);
	}

	private AtomicLong getCounter(String key) {
		return counters.computeIfAbsent(key, name -> new AtomicLong());
	}
}
