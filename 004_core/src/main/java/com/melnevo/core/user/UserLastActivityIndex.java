package com.melnevo.core.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * User last activity index for all users.
 */
@Index(name = UserLastActivityIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = Long.class)
public class UserLastActivityIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-last-activity";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The delegate to the underlying store. */
	private final ConvenientStore delegate;

	/**
	 * The name of the system property that can be used to filter out user activities that should not be shown by listing
	 * all usernames in a comma separated list.
	 */
	private static final String USER_FILTER_PROPERTY_NAME = "com.melnevo.user-activity.filter";

	/**
	 * Used to exclude users with the usernames from above from being handled as real user activities. Contains all patterns
	 * given via system property and the hardcoded Melnevo-internal patterns.
	 */
	private static final List<Pattern> USER_FILTER_PATTERNS;

	// Initialize user filters
	static {
		// With the property unset, splitting the empty default yields one empty string, which the
		// filter below drops, leaving no user patterns.
		String[] userFilters = System.getProperty(USER_FILTER_PROPERTY_NAME, "").split(",");
		List<Pattern> userFilterPatterns = new ArrayList<>();
		try {
			// One invalid pattern disables all configured patterns, since the list stays the empty
			// fallback; the internal user pattern is still added below.
			userFilterPatterns = CollectionUtils.filterAndMap(Arrays.asList(userFilters), s -> !s.isEmpty(),
					Pattern::compile);
		} catch (PatternSyntaxException e) {
			LOGGER.error("Failed to compile patterns '" + System.getProperty(USER_FILTER_PROPERTY_NAME, "") + "'. " +
					"User activity filter will be disabled. Message: " + e.getMessage(), e);
		}
		// The internal monitoring user is always excluded from activity statistics, whatever the
		// property says.
		userFilterPatterns.add(Pattern.compile("prometheus-monitoring-internal-melnevo-user"));
		USER_FILTER_PATTERNS = userFilterPatterns;
	}

	/**
	 * Creates a new user last activity index.
	 *
	 * @param store The storage object
	 */
	public UserLastActivityIndex(IStore store) {
		this.delegate = new ConvenientStore(store);
	}

	/**
	 * Returns the last activity time stamps.
	 */
	public List<Long> getLastActivityTimestamps() throws StorageException {
		// The committer count entries share this store under "###" keys and are read here as
		// activity values unless a filter pattern excludes them.
		List<byte[]> encodedTimestamps = StorageUtils.listStringKeysAndValues(delegate).filter(
				(username, __) -> includeUsername(username)).extractSecondList();
		return CollectionUtils.map(encodedTimestamps, ByteArrayUtils::byteArrayToLong);
	}

	/** Returns whether the given username is neither a Melnevo-internal user nor filtered out. */
	private boolean includeUsername(String username) {
		for (Pattern pattern : USER_FILTER_PATTERNS) {
			// Patterns must match the whole username, not a substring.
			if (pattern.matcher(username).matches()) {
				return false;
			}
		}

		return true;
	}

	/** Returns the last activity of the users in the same order the users were provided. */
	public List<@Nullable Long> getLastActivityTimestampForUsers(List<String> usernames) throws StorageException {
		// Usernames without a stored activity yield null at the same position, keeping the result
		// aligned with the input.
		List<@Nullable Long> result = CollectionUtils.map(delegate.getWithStrings(usernames), bytes -> {
			if (bytes == null) {
				return null;
			}

			return ByteArrayUtils.byteArrayToLong(bytes);
		});

		for (int i = 0; i < usernames.size(); i++) {
			if (!includeUsername(usernames.get(i))) {
				// Filtered users report null, as if they had no recorded activity.
				result.set(i, null);
			}
		}

		return result;
	}

	/** Sets the last activity for the given usernames. */
	public void setLastActivity(PairList<String, Long> usernamesAndLastActivity) throws StorageException {
		delegate.putWithStrings(usernamesAndLastActivity.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Sets the number of committers for the given {@link EUserActivityPeriods}. */
	public void setNumberOfCommitters(EUserActivityPeriods activityPeriod, long numberOfCommitters)
			throws StorageException {
		delegate.putWithString(createKey(activityPeriod), ByteArrayUtils.longToByteArray(numberOfCommitters));
	}

	/** Returns the number of committers for the given {@link EUserActivityPeriods}. */
	public int getNumberOfCommitters(EUserActivityPeriods activityPeriod) throws StorageException {
		byte[] result = delegate.getWithString(createKey(activityPeriod));
		if (result == null) {
			return 0;
		}
		long numberOfCommitters = ByteArrayUtils.byteArrayToLong(result);
		// Throws ArithmeticException if the stored long exceeds the int range.
		return Math.toIntExact(numberOfCommitters);
	}

	private static String createKey(EUserActivityPeriods activityPeriods) {
		// The "###" delimiters keep these keys apart from usernames, which can never contain '#'.
		return "###" + activityPeriods.toString() + "###";
	}

}
