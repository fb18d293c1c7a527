package com.melnevo.index.notifications;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes for notification rules.
 * 
 * @param <T>
 *            Common type of notification rule.
 */
public abstract class NotificationRuleIndexBase<T extends Serializable> implements IGlobalIndex {

	/** The internal value index to get and set values */
	private final ValueIndex<T> delegate;

	/**
	 * @param store
	 *            Key: user name, value: the notification rules
	 */
	protected NotificationRuleIndexBase(IStore store) {
		// Keys are user names and values are stored through Java serialization, which is why T
		// must be Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Retrieve notification rules for a user */
	@SuppressWarnings("javadoc")
	public @Nullable T getNotificationRules(String username) throws StorageException {
		// This returns null when the user has no stored rules.
		return delegate.getValue(username);
	}

	/** Sets the notification rules for a user */
	@SuppressWarnings("javadoc")
	public void setNotificationRules(String username, T notificationRules) throws StorageException {
		// This replaces any rules previously stored for the user, so callers must pass the
		// complete set.
		delegate.setValue(username, notificationRules);
	}

	/**
	 * Gets all notification rules of all users at once. The key is the user name and the value the notification
	 * rules.
	 */
	public PairList<String, T> getAllNotificationRules() throws StorageException {
		// This returns one pair per user who has stored rules. Users without an entry do not
		// appear.
		return delegate.getAllEntries();
	}
}
