package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tracks preferences of a user concerning Melnevo event announcements, e.g., which event announcements are hidden.
 */
@Index(name = UserEventAnnouncementPreferencesIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = TimestampedInteraction.class)
public class UserEventAnnouncementPreferencesIndex implements IGlobalIndex {

	public static final String INDEX_NAME = "user-event-announcement-preferences";

	private final UserRecentInteractionIndex delegate;

	public UserEventAnnouncementPreferencesIndex(IStore store) {
		// Uses the default limit, so only the 15 most recently hidden events remain hidden. Older
		// ones reappear.
		this.delegate = new UserRecentInteractionIndex(store);
	}

	/**
	 * Checks which event announcements are marked as hidden for the given user.
	 *
	 * @param userName The user.
	 * @return A set of MelnevoEvent ids.
	 */
	public Set<String> getHiddenEventsForUser(String userName) throws StorageException {
		// Returns an empty set for users with no stored entry.
		return new HashSet<>(delegate.getRecentItems(userName));
	}

	/**
	 * Marks the given Melnevo event as hidden for the given user.
	 *
	 * @param userName The user.
	 * @param eventId  The event id.
	 */
	public void hideEventForUser(String userName, String eventId) throws StorageException {
		delegate.registerItemInteraction(userName, eventId);
	}

}
