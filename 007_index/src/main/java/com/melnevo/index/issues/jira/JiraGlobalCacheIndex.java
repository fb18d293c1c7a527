package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * A global index caching Jira configurations and fetched issue data across commit scans. The data is shared across all
 * projects and all Jira configurations used in these projects.
 */
@Index(
		name = JiraGlobalCacheIndex.INDEX_NAME,
		options = EStorageOption.COMPRESSED,
		valueClasses = String.class
)
public class JiraGlobalCacheIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "jira-global-cache";

	/** Stores the count of known configurations. */
	private static final byte[] CONFIGURATION_COUNT_KEY = new byte[] { 1 };

	/** Prefix for configuration keys. */
	private static final byte[] CONFIGURATION_KEY_PREFIX = new byte[] { 2 };

	/** Prefix for the last update keys. */
	private static final byte[] LAST_UPDATE_TIMESTAMP_KEY_PREFIX = new byte[] { 3 };

	/** Prefix for issue keys. */
	private static final byte[] ISSUE_JSON_KEY_PREFIX = new byte[] { 4 };

	/** Prefix for changed issue entries. */
	private static final byte[] CHANGE_ENTRY_KEY_PREFIX = new byte[] { 5 };

	/** Prefix for the last cleanup keys. */
	private static final byte[] LAST_CLEANUP_TIMESTAMP_KEY_PREFIX = new byte[] { 6 };

	/** Constructor. */
	public JiraGlobalCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Loads a configuration from the global cache. If this configuration is
	 * new, assigns an ID and fills in the missing data from Jira.
	 */
	public JiraConnectionConfiguration resolveConfiguration(JiraConnectionConfiguration configuration) throws StorageException, BugTrackerException, ServiceCallException {
		// The key is derived from the configuration hash, so equal configurations share one cached
		// entry and ID.
		byte[] key = makeConfigurationKey(configuration);
		byte[] value = store.get(key);
		if (value != null) {
			return (JiraConnectionConfiguration) StorageUtils.deserialize(value);
		}

		// Double-check locking pattern.
		Lock lock = store.obtainLock("config");
		lock.lock();
		try {
			// Re-read under the lock: another thread may have stored this configuration since the
			// unlocked read.
			value = store.get(key);
			if (value != null) {
				return (JiraConnectionConfiguration) StorageUtils.deserialize(value);
			}

			// Jira is contacted only for new configurations, while holding the lock, so concurrent
			// callers wait instead of fetching twice.
			configuration.fillMissingDataFromJira(new JiraClient(configuration.getUrl(),
					configuration.getUsername(), configuration.getPassword(), configuration.getCookies()));

			// IDs start at 1 and increase by one from the stored count, e.g. a stored count of 4
			// gives ID 5. IDs are not reused after a configuration is cleared.
			int configurationId = 1;
			byte[] storedCount = store.get(CONFIGURATION_COUNT_KEY);
			if (storedCount != null) {
				configurationId = ByteArrayUtils.byteArrayToInt(storedCount) + 1;
			}
			configuration.setConfigurationId(configurationId);

			// The count is written before the configuration; both happen under the lock so no two
			// configurations get the same ID.
			store.put(CONFIGURATION_COUNT_KEY, ByteArrayUtils.intToByteArray(configurationId));
			store.put(key, StorageUtils.serialize(configuration));

			return configuration;
		} finally {
			lock.unlock();
		}
	}

	/** Creates the key for storing a configuration. */
	private static byte[] makeConfigurationKey(JiraConnectionConfiguration configuration) {
		return ByteArrayUtils
				.concat(CONFIGURATION_KEY_PREFIX, ByteArrayUtils.longToByteArray(configuration.getConfigurationHash()));
	}

	/** Returns all stored configurations. */
	public List<JiraConnectionConfiguration> getAllConfigurations() throws StorageException {
		List<JiraConnectionConfiguration> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add((JiraConnectionConfiguration) StorageUtils.deserialize(value));
			}
		};
		store.scan(CONFIGURATION_KEY_PREFIX, callback);

		// Scan callbacks cannot throw checked exceptions, so a stored failure is rethrown here
		// after the scan.
		callback.throwCaughtException();
		return result;
	}

	/** Returns the last update timestamp for the given configuration, or 0 if none is stored. */
	public long getLastUpdateTimestamp(int configurationId) throws StorageException {
		return getLastTimestampFor(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationId);
	}

	/** Stores the last update timestamp for the given configuration. */
	public void setLastUpdateTimestamp(int configurationId, long timestamp) throws StorageException {
		setLastTimestampFor(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationId, timestamp);
	}

	/** Returns the last cleanup timestamp for the given configuration, or 0 if none is stored. */
	public long getLastCleanupTimestamp(int configurationId) throws StorageException {
		return getLastTimestampFor(LAST_CLEANUP_TIMESTAMP_KEY_PREFIX, configurationId);
	}

	/** Stores the last cleanup timestamp for the given configuration. */
	public void setLastCleanupTimestamp(int configurationId, long timestamp) throws StorageException {
		setLastTimestampFor(LAST_CLEANUP_TIMESTAMP_KEY_PREFIX, configurationId, timestamp);
	}

	private long getLastTimestampFor(byte[] keyPrefix, int configurationId)
			throws StorageException {
		byte[] value = store.get(makeTimestampKey(keyPrefix, configurationId));
		if (value == null) {
			// 0 means no timestamp has been stored for this configuration.
			return 0;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}

	private void setLastTimestampFor(byte[] keyPrefix, int configurationId, long timestamp)
			throws StorageException {
		store.put(makeTimestampKey(keyPrefix, configurationId),
				ByteArrayUtils.longToByteArray(timestamp));
	}

	private static byte[] makeTimestampKey(byte[] keyPrefix, int configurationId) {
		// Key layout: one prefix byte followed by the integer configuration ID.
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray(configurationId));
	}

	/**
	 * Provides a global {@link Lock} for keeping cache updates sequential.
	 */
	public Lock obtainCacheUpdateLock() {
		return store.obtainLock("cache-update");
	}

	/**
	 * Stores the set of Jira issue keys together with their JSON data and timestamps of the downloaded update. This
	 * enables retrieving issue updates (see {@link #getIssueIdsChangedSince(int, long)}) and their most recent JSON
	 * (see {@link #getIssueJsonContent(int, List)}) efficiently!
	 */
	public void updateIssueData(int configurationId, PairList<String, String> issueKeyToJson,
			long submissionTimestamp) throws StorageException {
		PairList<byte[], byte[]> keysValues = issueKeyToJson.map(
				key -> makeIssueJsonKey(configurationId, key), StringUtils::stringToBytes);

		// Write a change entry. Since we may create multiple change entries at the same time (even for the same
		// timestamp), add a semi-random suffix (hash of the data).
		byte[] serializedChangedIds = StorageUtils.serialize(new ArrayList<>(issueKeyToJson.extractFirstList()));
		// Two change entries with the same configuration and timestamp get distinct keys only if
		// their issue key lists differ; identical lists collide and overwrite each other, which
		// loses nothing.
		byte[] semiRandomBytes = ByteArrayUtils.longToByteArray(XXHashUtils.xxhash64(serializedChangedIds));
		byte[] changeKey = makeIssueChangeKey(configurationId, submissionTimestamp, semiRandomBytes);
		keysValues.add(changeKey, serializedChangedIds);

		// Issue JSON and the change entry are written in a single put.
		store.put(keysValues);
	}

	private static byte[] makeIssueChangeKey(int configurationId, long submissionTimestamp, byte[] uniqueSuffix) {
		return ByteArrayUtils
				.concat(CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
						ByteArrayUtils.longToByteArray(submissionTimestamp), uniqueSuffix);
	}

	/**
	 * Scans for issue IDs that have changed since the last scan for the given configuration ({@code lastScanTimestamp}).
	 */
	public List<String> getIssueIdsChangedSince(int configurationId, long lastScanTimestamp) throws StorageException {
		// A negative timestamp means there was no prior scan, so all stored issue IDs are returned.
		if (lastScanTimestamp < 0) {
			return getAllStoredIssueIds(configurationId);
		}

		// Change keys sort by configuration then timestamp, so this range holds every entry of
		// this configuration with a timestamp from lastScanTimestamp on, including the boundary.
		byte[] beginKey = makeChangeEntryScanKey(configurationId, lastScanTimestamp);
		byte[] endKey = makeChangeEntryScanKey(configurationId, Long.MAX_VALUE);
		// A set removes issues that changed in several entries; the order of the result is not
		// defined.
		Set<String> issueIds = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				issueIds.addAll(StorageUtils.deserializeStringList(value));
			}
		};
		store.scan(beginKey, endKey, callback);

		callback.throwCaughtException();
		return new ArrayList<>(issueIds);
	}

	/** See {@link #makeIssueChangeKey(int, long, byte[])}. */
	private static byte[] makeChangeEntryScanKey(int configurationId, long timestamp) {
		return ByteArrayUtils
				.concat(CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
						ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Reads and returns the keys of all issues that have been downloaded for the configuration ID. */
	public List<String> getAllStoredIssueIds(int configurationId) throws StorageException {
		List<String> issueIds = new ArrayList<>();
		byte[] prefix = makePartialIssueJsonKey(configurationId);
		store.scanKeys(prefix, (key, unused) -> {
			// The scan may call back from several threads, so the plain list is guarded.
			synchronized (issueIds) {
				// The issue key is the part of the stored key after the prefix and configuration
				// ID.
				issueIds.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length)));
			}
		});
		return issueIds;
	}

	/** Returns the JSON content of the given issue IDs. */
	public List<String> getIssueJsonContent(int configurationId, List<String> issueIds) throws StorageException {
		// Issue IDs without stored data yield whatever the store returns for a missing key at that
		// position.
		List<byte[]> values = store.get(CollectionUtils.map(issueIds,
				issueId -> makeIssueJsonKey(configurationId, issueId)));
		return CollectionUtils.map(values, StringUtils::bytesToString);
	}

	private static byte[] makePartialIssueJsonKey(int configurationId) {
		return ByteArrayUtils
				.concat(ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId));
	}

	/** Returns the key of an issue entry. */
	private static byte[] makeIssueJsonKey(int configurationId, String key) {
		return ByteArrayUtils.concat(ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				StringUtils.stringToBytes(key));
	}

	/** Clear all cache entries for the given ID. */
	public void clearForConfigurationId(int configurationId) throws StorageException {
		byte[] configurationIdBytes = ByteArrayUtils.intToByteArray(configurationId);
		// Cleanup timestamps are not removed here and stay under the reused key if the ID returns.
		store.removeByPrefix(ByteArrayUtils.concat(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationIdBytes));
		store.removeByPrefix(ByteArrayUtils.concat(ISSUE_JSON_KEY_PREFIX, configurationIdBytes));
		store.removeByPrefix(ByteArrayUtils.concat(CHANGE_ENTRY_KEY_PREFIX, configurationIdBytes));

		// Finally, remove the configuration itself to allow rebuilding it.
		for (JiraConnectionConfiguration configuration : getAllConfigurations()) {
			if (configuration.getConfigurationId() == configurationId) {
				store.remove(makeConfigurationKey(configuration));
			}
		}
	}

	/** Removes all the given issue keys from the cache. */
	public void removeIssues(int configurationId, Set<String> issueIds) throws StorageException {
		List<byte[]> keys = CollectionUtils.map(issueIds, issueId -> makeIssueJsonKey(configurationId, issueId));
		// Only the issue JSON entries are removed; change entries naming these issues remain.
		store.remove(keys);
	}
}
