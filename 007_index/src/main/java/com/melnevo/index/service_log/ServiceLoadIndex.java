package com.melnevo.index.service_log;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Stores the load of the service, aggregated per hour. */
@Index(name = ServiceLoadIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = ServiceLoadIndex.ServiceLoadEntry.class)
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	public static final String INDEX_NAME = "service-load";

	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/** Lists all {@link ServiceLoadEntry}s since the given timestamp. */
	public List<ServiceLoadEntry> getLoadEntriesSince(long timestamp) throws StorageException {
		ResultListCallback<ServiceLoadEntry> scanner = new ResultListCallback<>();
		// The scan starts at the key of the hour containing the timestamp, so that whole hour is
		// included even if it began before the timestamp; a null end key scans to the end.
		store.scan(makeHourKey(timestamp), null, scanner);
		return scanner.getResultOrThrowException();
	}

	/**
	 * Updates the {@link ServiceLoadEntry} for the hour including the given time.
	 * 
	 * @param callsInLastMinute
	 *            the number of requests that happened in the minute before the
	 *            timestamp.
	 */
	public void updateServiceCalls(long timestamp, int callsInLastMinute) throws StorageException {
		byte[] key = makeHourKey(timestamp);

		// The read-modify-write of an hour entry is done under one lock so concurrent updates to
		// the same hour do not overwrite each other's counts.
		Lock lock = store.obtainLock("update");
		try {
			lock.lock();
			byte[] bytes = store.get(key);

			ServiceLoadEntry entry;
			if (bytes == null) {
				// The first minute of an hour creates the entry; the constructor rounds the
				// timestamp down to the hour start.
				entry = new ServiceLoadEntry(timestamp);
			} else {
				entry = (ServiceLoadEntry) StorageUtils.deserialize(bytes);
			}
			entry.addServiceCallsForMinute(callsInLastMinute);
			store.put(key, StorageUtils.serialize(entry));
		} finally {
			lock.unlock();
		}
	}

	/** Returns the key for the hour interval of the given timestamp. */
	private static byte[] makeHourKey(long timestamp) {
		// Integer division truncates to the whole hour since the epoch, so every timestamp within
		// the same hour maps to the same key; e.g. 7,200,000 and 10,799,999 both give hour 2.
		long hours = timestamp / 3600000L;
		return ByteArrayUtils.longToByteArray(hours);
	}

	/** The load of the service in one hour interval starting from the {@link #timestamp}. */
	@IndexValueClass(containedInBackup = true)
	public static class ServiceLoadEntry implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The start timestamp of this interval. */
		private final long timestamp;

		/** The sum of all service calls over the minute entries. */
		private int sumServiceCalls = 0;

		/** The number of minutes this entry has aggregated. */
		private int numMinuteIntervals;

		/** The maximum number of service calls for one minute. */
		private int maxServiceCalls = 0;

		/** Constructor. Start timestamp will be cut to the beginning of the hour interval. */
		public ServiceLoadEntry(long timestamp) {
			// Rounds down to a multiple of one hour, e.g. 5,400,000 becomes 3,600,000.
			this.timestamp = timestamp / 3600000L * 3600000L;
		}

		/** Add a new minute interval to this entry. */
		private void addServiceCallsForMinute(int serviceCalls) {
			// The sum is an int and is not checked for overflow.
			sumServiceCalls += serviceCalls;
			numMinuteIntervals++;
			maxServiceCalls = Math.max(maxServiceCalls, serviceCalls);
		}

		/** Returns {@link #timestamp}. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns {@link #sumServiceCalls}. */
		public int getSumServiceCalls() {
			return sumServiceCalls;
		}

		/** Returns {@link #numMinuteIntervals}. */
		public int getNumMinuteIntervals() {
			return numMinuteIntervals;
		}

		/** Returns {@link #maxServiceCalls}. */
		public int getMaxServiceCalls() {
			return maxServiceCalls;
		}

	}

}
