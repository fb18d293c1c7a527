/*
 * Stores, per username, the set of calendar dates on which that user was active, as serialized
 * HashSet<LocalDate> values in a ValueIndex. updateUserActivity reads the current sets for all
 * given users in one batch, adds the date of each timestamp in the zone from
 * DateTimeUtils.getZone(), and writes back only users whose set grew. getUserActivity returns the
 * stored dates as a sorted copy.
 */
package com.melnevo.core.user;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * {@link Index} that stores, for each user, by which dates they were active in the system.
 */
@Index(name = "user-activity", options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class UserActivityIndex implements IGlobalIndex {

	private final ValueIndex<HashSet<LocalDate>> delegate;

	/** Constructor. */
	public UserActivityIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Record activity for users. Will store the date, not the full timestamp.
	 */
	public void updateUserActivity(PairList<String, Long> usernamesAndLastActivity) throws StorageException {
		List<String> usernames = usernamesAndLastActivity.extractFirstList();

		// Values are read by position, so entry i belongs to usernames.get(i); a null entry means
		// the user has no dates stored yet.
		List<HashSet<LocalDate>> existingValues = delegate.getValues(usernames);

		PairList<@NonNull String, HashSet<LocalDate>> updatedValues = new PairList<>();
		for (int i = 0; i < usernames.size(); i++) {
			String username = usernames.get(i);
			HashSet<LocalDate> updatedDates = new HashSet<>();

			if (existingValues.get(i) != null) {
				updatedDates.addAll(existingValues.get(i));
			}

			// add returns false when that date is already present, for example a second timestamp
			// on the same day, and such users are left out of the write.
			boolean updated = updatedDates.add(LocalDate.ofInstant(
					Instant.ofEpochMilli(usernamesAndLastActivity.getSecond(i)), DateTimeUtils.getZone()));
			if (updated) {
				updatedValues.add(username, updatedDates);
			}
		}

		delegate.setValues(updatedValues);
	}

	/** Returns a set of dates on which the given user has had activity. */
	public NavigableSet<LocalDate> getUserActivity(String username) throws StorageException {
		HashSet<LocalDate> value = delegate.getValue(username);
		if (value == null) {
			// A user with no stored dates gets an empty set rather than null.
			return new TreeSet<>();
		}
		// The TreeSet orders dates ascending, so first() gives the earliest active date.
		return new TreeSet<>(value);
	}

}
