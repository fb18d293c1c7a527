package com.melnevo.index.issues.jira.cache;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.IJiraClientFactory;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.CDI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

@Index(name = JiraGlobalCacheIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED }, valueClasses = { String.class })
public class JiraGlobalCacheIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "jira-global-cache";

	// Each key family uses its own one-byte prefix so that prefix scans and prefix removals never
	// touch another family. A new family needs a prefix not used here.
	private static final byte[] CONFIGURATION_COUNT_KEY = { 1 };

	private static final byte[] CONFIGURATION_KEY_PREFIX = { 2 };

	private static final byte[] LAST_UPDATE_TIMESTAMP_KEY_PREFIX = { 3 };

	private static final byte[] ISSUE_JSON_KEY_PREFIX = { 4 };

	private static final byte[] CHANGE_ENTRY_KEY_PREFIX = { 5 };

	private static final byte[] LAST_CLEANUP_TIMESTAMP_KEY_PREFIX = { 6 };

	private static final Logger LOGGER = LogManager.getLogger();

	public JiraGlobalCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Resolves incompletely filled Jira configuration-classes to full ones and registers the configuration such that it
	 * gets the next configuration ID.
	 *
	 * @return The resolved configuration or the given one if already complete. The credentials may have been updated
	 *    to the given ones, even though the configuration hash is the same.
	 */
	public JiraConnectionConfiguration resolveConfiguration(JiraConnectionConfiguration configuration)
			throws StorageException, BugTrackerException, ServiceCallException {
		// The key is derived from the configuration hash, so configurations with equal hashes
		// share one stored entry and one ID.
		byte[] key = makeConfigurationKey(configuration);
		byte[] value = store.get(key);
		if (value != null) {
			JiraConnectionConfiguration cachedConfig = (JiraConnectionConfiguration) StorageUtils.deserialize(value);
			// This unlocked fast path returns the cached entry only when the credentials are
			// unchanged; any credential change goes on to the locked path below.
			if (!cachedConfig.haveCredentialsChanged(configuration.getUsername(), configuration.getPassword())) {
				return cachedConfig;
			}
		}

		Lock lock = store.obtainLock("config");
		lock.lock();
		try {
			// Read again under the lock, because another thread may have registered this
			// configuration between the first read and taking the lock.
			value = store.get(key);
			if (value != null) {
				JiraConnectionConfiguration cachedConfig = (JiraConnectionConfiguration) StorageUtils
						.deserialize(value);
				if (cachedConfig.haveCredentialsChanged(configuration.getUsername(), configuration.getPassword())) {
					// there is only a cached value but the credentials have changed
					// --> update the credentials
					cachedConfig.setPassword(configuration.getPassword());
					// Only the credentials are replaced; the stored ID and the other data resolved
					// from Jira are kept.
					cachedConfig.setUsername(configuration.getUsername());
					store.put(key, StorageUtils.serialize(cachedConfig));
				}
				return cachedConfig;
			}

			IJiraClientFactory factory = getJiraClientFactory();
			// Contacts Jira while holding the lock, so concurrent registrations wait for this call
			// to finish.
			configuration.fillMissingDataFromJira(
					factory.create(
							configuration.getUrl(),
							configuration.getUsername(),
							configuration.getPassword(),
							configuration.getCookies()
					)
			);

			// IDs start at 1 and grow by one per newly registered configuration. Example: a stored
			// count of 3 gives the new configuration ID 4.
			int configurationId = 1;
			byte[] storedCount = store.get(CONFIGURATION_COUNT_KEY);
			if (storedCount != null) {
				configurationId = ByteArrayUtils.byteArrayToInt(storedCount) + 1;
			}
			configuration.setConfigurationId(configurationId);

			// The counter is written before the configuration entry; both writes happen under the
			// same lock, so no two configurations receive the same ID.
			store.put(CONFIGURATION_COUNT_KEY, ByteArrayUtils.intToByteArray(configurationId));
			store.put(key, StorageUtils.serialize(configuration));
			return configuration;
		} finally {
			lock.unlock();
		}
	}

	private static byte[] makeConfigurationKey(JiraConnectionConfiguration configuration) {
		return ByteArrayUtils.concat(CONFIGURATION_KEY_PREFIX,
				ByteArrayUtils.longToByteArray(configuration.getConfigurationHash()));
	}

	/**
	 * Returns the configured JiraClientFactory from CDI context, or creates a JiraClient directly as fallback if no
	 * factory is available from CDI.
	 */
	private static IJiraClientFactory getJiraClientFactory() {
		try {
			Instance<IJiraClientFactory> instance = CDI.current().select(IJiraClientFactory.class);
			// A non-resolvable factory (none available, or more than one candidate) also leads to
			// the direct JiraClient fallback.
			if (instance.isResolvable()) {
				return instance.get();
			}
		} catch (IllegalStateException e) {
			LOGGER.warn("CDI not available, falling back to direct instantiation of JiraClient", e);
		}
		// Fallback if no factory is available from CDI
		return JiraClient::new;
	}

	/** Returns all configurations for which the index contains data. */
	public List<JiraConnectionConfiguration> getAllConfigurations() throws StorageException {
		List<JiraConnectionConfiguration> result = new ArrayList<>();

		ExceptionHandlingKeyValueCallbackBase callback = new @ThreadSafe ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				result.add((JiraConnectionConfiguration) StorageUtils.deserialize(value));
			}
		};
		// Scans only the configuration prefix; the count key uses a different prefix and is not
		// included.
		store.scan(CONFIGURATION_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/** Retrieves the timestamp for when the cache was last updated. */
	public long getLastUpdateTimestamp(int configurationId) throws StorageException {
		return getLastTimestampFor(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationId);
	}

	/** Stores the last timestamp for when the cache was updated. */
	public void setLastUpdateTimestamp(int configurationId, long timestamp) throws StorageException {
		setLastTimestampFor(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationId, timestamp);
	}

	/** Retrieves the timestamp for when the cache was last cleaned up. */
	public long getLastCleanupTimestamp(int configurationId) throws StorageException {
		return getLastTimestampFor(LAST_CLEANUP_TIMESTAMP_KEY_PREFIX, configurationId);
	}

	/** Stores the last timestamp for when the cache was cleaned up. */
	public void setLastCleanupTimestamp(int configurationId, long timestamp) throws StorageException {
		setLastTimestampFor(LAST_CLEANUP_TIMESTAMP_KEY_PREFIX, configurationId, timestamp);
	}

	private long getLastTimestampFor(byte[] keyPrefix, int configurationId) throws StorageException {
		byte[] value = store.get(makeTimestampKey(keyPrefix, configurationId));
		if (value == null) {
			// 0 means no timestamp has been stored yet for this configuration.
			return 0;
		}
		return ByteArrayUtils.byteArrayToLong(value);
	}

	private void setLastTimestampFor(byte[] keyPrefix, int configurationId, long timestamp) throws StorageException {
		store.put(makeTimestampKey(keyPrefix, configurationId), ByteArrayUtils.longToByteArray(timestamp));
	}

	private static byte[] makeTimestampKey(byte[] keyPrefix, int configurationId) {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray(configurationId));
	}

	/** Returns a lock for updating the cache in a thread-safe way. */
	public Lock obtainCacheUpdateLock() {
		return store.obtainLock("cache-update");
	}

	/**
	 * Updates the issue data contained in the store with the given content, where the issue IDs are the keys and the
	 * issue JSON files the values. The given submission timestamp denotes the point in time at which the export was
	 * done. The index additionally keeps track of which issue IDs were included in which timestamp update, such that
	 * the issues may be retrieved relative to the last.
	 *
	 * When updating among other things the time stamp of last update must be updated accordingly.
	 */
	public void updateIssueData(int configurationId, PairList<String, String> issueKeyToJson,
			long submissionTimestamp) throws StorageException {

		// Issue JSON entries and the change record go into a single batched put, so both are
		// written together.
		PairList<byte[], byte[]> keysValues = issueKeyToJson.map(key -> makeIssueJsonKey(configurationId, key),
				StringUtils::stringToBytes);

		byte[] serializedChangedIds = StorageUtils.serialize(new ArrayList<>(issueKeyToJson.getFirstList()));

		// Hash of the serialized content guarantees uniqueness up to non-adversarial collisions with only two users
		// involved at a time. The layer keeps a lock to ensure serial access to that.
		byte[] semiRandomBytes = ByteArrayUtils.longToByteArray(XXHashUtils.xxhash64(serializedChangedIds));

		byte[] changeKey = makeIssueChangeKey(configurationId, submissionTimestamp, semiRandomBytes);
		keysValues.add(changeKey, serializedChangedIds);
		store.put(keysValues);
	}

	/**
	 * Creates a key which ensures uniqueness per name space and ordering ascending by timestamp.
	 *
	 * @param submissionTimestamp The commit timestamp as Java timestamp. Assumed to be always positive, as there's no
	 *     other way to sort backwards in a key-value store.
	 */
	private static byte[] makeIssueChangeKey(int configurationId, long submissionTimestamp, byte[] uniqueSuffix) {
		// Layout: prefix, configuration ID, timestamp, suffix. The store orders keys by byte
		// order, so change records sort by timestamp only while timestamps are non-negative.
		return ByteArrayUtils.concat(CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				ByteArrayUtils.longToByteArray(submissionTimestamp), uniqueSuffix);
	}

	/**
	 * Returns all issue IDs changed since the given timestamp. Iff the lastScanTimestamp supplied is smaller than 0
	 * (i.e., `-1`), this function returns *all* issue IDs stored by this index.
	 */
	public List<String> getIssueIdsChangedSince(int configurationId, long lastScanTimestamp) throws StorageException {
		// Any negative value, not only -1, returns every stored issue ID instead of scanning the
		// change records.
		if (lastScanTimestamp < 0) {
			return getAllStoredIssueIds(configurationId);
		}

		// The begin key has no suffix, so change records stamped exactly at lastScanTimestamp are
		// included.
		byte[] beginKey = makeChangeEntryScanKey(configurationId, lastScanTimestamp);
		byte[] endKey = makeChangeEntryScanKey(configurationId, Long.MAX_VALUE);

		// A set is used because the same issue can appear in several change records; the returned
		// order is therefore unspecified.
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

	private static byte[] makeChangeEntryScanKey(int configurationId, long timestamp) {
		return ByteArrayUtils.concat(CHANGE_ENTRY_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the IDs of all stored issues, or an empty list if no issues are stored.
	 */
	public List<String> getAllStoredIssueIds(int configurationId) throws StorageException {
		List<String> issueIds = new ArrayList<>();
		byte[] prefix = makePartialIssueJsonKey(configurationId);
		// The callback may run concurrently, so adding to the plain list is synchronized.
		store.scanKeys(prefix, (key, __) -> {
			synchronized (issueIds) {
				// The key bytes after the prefix are the issue ID, decoded back to a string.
				issueIds.add(StringUtils.bytesToString(Arrays.copyOfRange(key, prefix.length, key.length)));
			}
		});
		return issueIds;
	}

	/**
	 * Returns the contents for all the given issue IDs.
	 */
	public List<String> getIssueJsonContent(int configurationId, List<String> issueIds) throws StorageException {
		// One value is returned per requested ID, in request order.
		List<byte[]> values = store
				.get(CollectionUtils.map(issueIds, id -> makeIssueJsonKey(configurationId, id)));

		return CollectionUtils.map(values, StringUtils::bytesToString);
	}

	private static byte[] makePartialIssueJsonKey(int configurationId) {
		return ByteArrayUtils.concat(ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId));
	}

	private static byte[] makeIssueJsonKey(int configurationId, String issueId) {
		return ByteArrayUtils.concat(ISSUE_JSON_KEY_PREFIX, ByteArrayUtils.intToByteArray(configurationId),
				StringUtils.stringToBytes(issueId));
	}

	/** Clears this index for the given configuration ID. */
	public void clearForConfigurationId(int configurationId) throws StorageException {
		byte[] configurationIdBytes = ByteArrayUtils.intToByteArray(configurationId);
		// The cleanup timestamp is not removed here. The configuration count is also left as is,
		// so removed IDs are never handed out again.
		store.removeByPrefix(ByteArrayUtils.concat(LAST_UPDATE_TIMESTAMP_KEY_PREFIX, configurationIdBytes));
		store.removeByPrefix(ByteArrayUtils.concat(ISSUE_JSON_KEY_PREFIX, configurationIdBytes));
		store.removeByPrefix(ByteArrayUtils.concat(CHANGE_ENTRY_KEY_PREFIX, configurationIdBytes));

		// Configuration keys are built from the hash, not the ID, so every stored configuration is
		// loaded to find the ones with a matching ID.
		for (JiraConnectionConfiguration configuration : getAllConfigurations()) {
			if (configuration.getConfigurationId() == configurationId) {
				store.remove(makeConfigurationKey(configuration));
			}
		}
	}

	/** Removes the given list of issue IDs from the list of stored issues. */
	public void removeIssues(int configurationId, Set<String> issueIds) throws StorageException {
		// Only the JSON entries are removed; change records that mention these IDs stay, so
		// getIssueIdsChangedSince can still return them.
		List<byte[]> keys = CollectionUtils.map(issueIds, id -> makeIssueJsonKey(configurationId, id));
		store.remove(keys);
	}

}
