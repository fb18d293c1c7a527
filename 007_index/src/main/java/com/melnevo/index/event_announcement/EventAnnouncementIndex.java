package com.melnevo.index.event_announcement;

import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Index that stores all event announcements
 */
@Index(name = "event-announcement-index", options = EStorageOption.BACKUP)
public class EventAnnouncementIndex implements IGlobalIndex {

	private final ValueIndex<EventAnnouncement> delegate;
	private final IStore store;

	public EventAnnouncementIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
		this.store = store;
	}

	/**
	 * Retrieves all saved event announcements ordered by their start time.
	 */
	public List<EventAnnouncement> getEventAnnouncements() throws StorageException {
		// Sorted using EventAnnouncement's natural order, i.e. by start instant.
		return CollectionUtils.sort(delegate.getAllEntries().getSecondList());
	}

	/**
	 * Retrieve all event announcements in ascending order that have not ended yet.
	 */
	public List<EventAnnouncement> getCurrentEvents() throws StorageException {
		// Keeps events whose end is still in the future; an event ending exactly now is dropped.
		return CollectionUtils.filter(getEventAnnouncements(),
				event -> DateTimeUtils.zonedNow().isBefore(event.getEndTime()));
	}

	/**
	 * Saves the provided event announcement.
	 */
	public void storeEventAnnouncement(EventAnnouncement eventAnnouncement) throws StorageException {
		// Keyed by event ID, so storing an announcement with an existing ID replaces it.
		delegate.setValue(eventAnnouncement.eventId(), eventAnnouncement);
	}

	/**
	 * Removes an event from the store
	 */
	public void removeEvent(String eventId) throws StorageException {
		delegate.removeValue(eventId);
	}

	/**
	 * Wipes the index by deleting all previously saved event announcements.
	 */
	public void wipeIndex() throws StorageException {
		// Clears the entire underlying store, not only entries written through the delegate.
		StorageUtils.clearStore(store);
	}

	/**
	 * Generates a random UUID that is guaranteed to not be present in this index
	 * yet. Throws an exception if no unused ID was found after 15 tries.
	 *
	 * @return The unused ID as a string
	 */
	public String generateUnusedEventId() throws StorageException {
		// Collisions of random UUIDs are practically impossible, so 15 attempts are a loose upper
		// bound rather than an expected count.
		int fuse = 15;
		while (fuse-- > 0) {
			UUID uuid = UUID.randomUUID();
			if (delegate.getValue(String.valueOf(uuid)) == null) {
				return uuid.toString();
			}
		}
		throw new IllegalStateException("Something went wrong trying to generate a new event ID");
	}
}
