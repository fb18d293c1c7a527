package org.solmerio.engine.persistence.index.collections;

import java.util.Base64;
import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * A list filled by messages from any node of a cluster and drained by the node owning it. Each message on the channel
 * of the list carries one element (Base64 of its Java serialization); received elements are appended to the store of
 * the {@link DurableCollectionIndex}, so they survive restarts until they are taken with {@link #getAllAndClear()}.
 */
public class DurableDistributedList<T> {

	/** The index persisting the elements. */
	private final DurableCollectionIndex<T> index;

	/** The name of the list within the index, also the message channel. */
	private final String name;

	/** The broker carrying the elements to the node owning the list. */
	private final IMessageBroker messageBroker;

	/** Constructor; registers the list for the messages on its channel. */
	/* package */ DurableDistributedList(DurableCollectionIndex<T> index, String name, IMessageBroker messageBroker) {
		this.index = index;
		this.name = name;
		this.messageBroker = messageBroker;
		messageBroker.registerListener(name, this::receive);
	}

	/**
	 * Adds the element to the list: it is sent as a message on the channel of the list and stored when it is received.
	 */
	public void add(T element) throws StorageException {
		messageBroker.sendMessage(name, Base64.getEncoder().encodeToString(StorageUtils.serialize(element)));
	}

	/** Stores the element carried by the message. */
	private void receive(String message) {
		try {
			index.appendToList(name, index.deserializeElement(Base64.getDecoder().decode(message)));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not store element of durable list " + name, e);
		}
	}

	/** Returns all elements received so far, in order of arrival, and removes them. */
	public List<T> getAllAndClear() throws StorageException {
		return index.takeList(name);
	}
}
