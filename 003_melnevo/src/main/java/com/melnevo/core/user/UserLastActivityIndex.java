package com.melnevo.core.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.Nullable;

/**
 * The user index saves the last active timestamp of users.
 */
@Index(name = UserLastActivityIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = Long.class)
public class UserLastActivityIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-last-activity";

	/**
	 * Patterns come from a comma-separated system property read once at class load; empty segments
	 * are skipped.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The store holding the last activity timestamps. */
	private final ConvenientStore delegate;

	private static final String USER_FILTER_PROPERTY_NAME = "com.melnevo.user-activity.filter";
	private static final List<Pattern> USER_FILTER_PATTERNS;

	static {
		String[] userFilters = System.getProperty(USER_FILTER_PROPERTY_NAME, "").split(",");
		List<Pattern> userFilterPatterns = new ArrayList<>();

		try {
			// One invalid pattern discards all configured patterns, leaving only the internal
			// users below filtered.
			userFilterPatterns = CollectionUtils.filterAndMap(Arrays.asList(userFilters), s -> !s.isEmpty(), Pattern::compile);
		} catch (PatternSyntaxException e) {
			LOGGER.error("Failed to compile patterns '" + System.getProperty(USER_FILTER_PROPERTY_NAME, "") + "'. User activity filter will be disabled. Message: " + e.getMessage(), e);
		}

		// Internal users are hidden as well
		userFilterPatterns.add(Pattern.compile("prometheus-monitoring-internal-melnevo-user"));
		// These match the reserved names in UserIndex; the names contain only characters with no
		// regex meaning.
		userFilterPatterns.add(Pattern.compile("finding-lookup-internal-melnevo-user"));
		USER_FILTER_PATTERNS = userFilterPatterns;
	}

	/** Constructor */
	public UserLastActivityIndex(IStore store) {
		this.delegate = new ConvenientStore(store);
	}

	/**
	 * Users matching a filter pattern or in the excluded set are left out; keys created by
	 * createKey are also returned unless filtered.
	 */
	public List<Long> getLastActivityTimestamps(Collection<String> excludedUsernames) throws StorageException {
		Set<String> excluded = new HashSet<>(excludedUsernames);
		List<byte[]> encodedTimestamps = StorageUtils.listStringKeysAndValues(delegate).filter((username, bs) -> includeUsername(username) && !excluded.contains(username)).getSecondList();

		return CollectionUtils.map(encodedTimestamps, ByteArrayUtils::byteArrayToLong);
	}

	private static boolean includeUsername(String username) {
		for (Pattern pattern : USER_FILTER_PATTERNS) {
			// Patterns must match the whole username, not just part of it.
			if (pattern.matcher(username).matches()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Looks up the last timestamps of the user with the given username. These timestamps
	 * depict the last time that the user accessed this Melnevo instance. The result will
     * contain null entries for the users that have no assigned timestamp.
	 */
	public List<@Nullable Long> getLastActivityTimestampForUsers(List<String> usernames) throws StorageException {
		// Result has one entry per requested username in the same order.
		List<@Nullable Long> result = CollectionUtils.map(delegate.getWithStrings(usernames), bytes -> {
			if (bytes == null) {
				return null;
			}

			return ByteArrayUtils.byteArrayToLong(bytes);
		});

		// We do not want to show some users, thus we change their accesses
		// to null to indicate they were never recorded
		for (int i = 0; i < usernames.size(); ++i) {
			if (!includeUsername(usernames.get(i))) {
				// Filtered users report null, the same as users never recorded.
				result.set(i, null);
			}
		}

		return result;
	}

	/**
	 * Adds or Overrides the last timestamp of the user with the given username. This timestamp
	 * depicts the last time that the user accessed this Melnevo instance.
	 */
	public void setLastActivity(PairList<String, Long> usernamesAndLastActivity) throws StorageException {
		delegate.putWithStrings(usernamesAndLastActivity.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/**
	 * Stores the number of committers which committed within the given period.
	 */
	public void setNumberOfCommitters(EUserActivityPeriods activityPeriod, long numberOfCommitters) throws StorageException {
		// Committer counts share the store with per-user timestamps, under distinct keys.
		delegate.putWithString(createKey(activityPeriod), ByteArrayUtils.longToByteArray(numberOfCommitters));
	}

	/**
	 * Returns how many committers have committed within the given activityPeriod.
	 */
	public int getNumberOfCommitters(EUserActivityPeriods activityPeriod) throws StorageException {
		byte[] result = delegate.getWithString(createKey(activityPeriod));
		if (result == null) {
			return 0;
		}

		// The number is stored as a long, thus it must be converted to an int.
		long numberOfCommitters = ByteArrayUtils.byteArrayToLong(result);

		// Throw an exception on overflow
		return Math.toIntExact(numberOfCommitters);
	}

	/**
	 * For example a period named WEEK becomes "###WEEK###".
	 */
	private static String createKey(EUserActivityPeriods activityPeriods) {
		// Using the "###<value>###" format as a key makes sure that it does not
		// collide with valid usernames as they are forbidden to contain the "#"
		// character.
		return "###" + activityPeriods.toString() + "###";
	}
}
