/*
 * Global index that stores a long value per user and user agent, treats that value as a last-use
 * time, and later prunes and counts the entries. updateUserAgents turns each raw agent string into
 * a key. Agents with the plugin prefix are kept whole as user#!#agent, and all other agents are
 * parsed into user#!#family#!#major. wipeExpiredData scans every entry and keeps only the newest
 * major version per user and product. It also drops entries older than 90 days and keys of
 * unexpected shape. getUserAgentFrequency splits the keys back apart to count how many users use
 * each agent.
 */
package com.melnevo.index.usage_data;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

import ua_parser.Parser;
import ua_parser.UserAgent;

@Index(name = UserAgentsIndex.INDEX_NAME, options = {EStorageOption.BACKUP})
public class UserAgentsIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	// Entries whose stored time lies more than 90 days (90 × 86,400,000 = 7,776,000,000 ms) before
	// now are removed by wipeExpiredData.
	private static final long DATA_EXPIRATION_PERIOD = Duration.ofDays(90).toMillis();

	/** Separates the user name, the product and (for browsers) the major version within a key. */
	private static final String KEY_SEPARATOR = "#!#";

	/** Prefix identifying Melnevo user agents. */
	private static final String MELNEVO_USER_AGENT_IDENTIFIER = "com.melnevo.";

	// In a valid user agent with the pattern "com.melnevo.<identifier>/<major>.<minor>.<bugfix>.<build number>" we group the identifier and major version
	private static final Pattern MELNEVO_AGENT_PATTERN = Pattern.compile("(com\\.teamscale\\..*?)/\\s*(\\d+)");

	static final String INDEX_NAME = "user-agents";

	private final Parser userAgentParser = new Parser();

	// Holds the key-to-long mapping, and writes and wipes go through it. getUserAgentFrequency
	// lists keys from the raw store instead.
	private final ValueIndex<Long> delegate;

	private final IStore store;

	public UserAgentsIndex(IStore store) {
		this.store = store;
		this.delegate = ValueIndex.forLong(store);
	}

	/** Stores the given values for the given users and user agents. */
	public void updateUserAgents(TwoDimHashMap<String, String, Long> userAgents) throws StorageException {
		// Collects every pair first so they are written in one setValues call. Empty agents are
		// logged and skipped.
		PairList<String, Long> values = new PairList<>();
		for (String user : userAgents.getFirstKeys()) {
			for (String userAgent : userAgents.getSecondKeys(user)) {
				if (StringUtils.isEmpty(userAgent)) {
					LOGGER.error("Had an empty user agent in the input, which is not permitted!");
					continue;
				}
				values.add(createUserAgentKey(user, userAgent), userAgents.getValue(user, userAgent));
			}
		}

		delegate.setValues(values);
	}

	/**
	 * Parse the user agent string returned by the HTTP header. It will by default use {@link Parser} to parse the user
	 * agent. If the user agent represents a melnevo plugin, the user agent string is used as is.
	 *
	 * @param userAgentString the user agent string
	 * @return the created key
	 */
	private String createUserAgentKey(String user, String userAgentString) {
		if (userAgentString.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
			return createKey(user, userAgentString);
		}

		// As an example, a browser string that parses to family Chrome and major 120 gives the key
		// user#!#Chrome#!#120. The minor version is dropped, so all builds of one major share a
		// key.
		UserAgent userAgent = this.userAgentParser.parse(userAgentString).userAgent;
		String majorVersion = userAgent.major;

		try {
			// The major must be numeric because wipeExpiredData parses the third key part with
			// Integer.parseInt. A missing or non-numeric major becomes 0.
			Integer.parseInt(majorVersion);
		} catch (NumberFormatException e) {
			majorVersion = "0";
			LOGGER.error(
					"Invalid version number '" + userAgent.major + "' returned from user agent parser for user agent string: " + userAgentString);
		}

		String userAgentFamily = userAgent.family;
		// An empty family would leave an empty middle key part, so it is replaced with unknown.
		if (StringUtils.isEmpty(userAgentFamily)) {
			userAgentFamily = "unknown";
			LOGGER.error(
					"Invalid user agent family '" + userAgent.family + "' returned from user agent parser for user agent string: " + userAgentString);
		}

		return createKey(user, userAgentFamily, majorVersion);
	}

	private static String createKey(String user, String product) {
		// Separator occurrences inside a part become underscores, so that splitting the key later
		// gives back the intended number of parts.
		return user.replace(KEY_SEPARATOR, "_") + KEY_SEPARATOR + product.replace(KEY_SEPARATOR, "_");
	}

	private static String createKey(String user, String product, String majorVersion) {
		return user.replace(KEY_SEPARATOR, "_") + KEY_SEPARATOR + product.replace(KEY_SEPARATOR,
				"_") + KEY_SEPARATOR + majorVersion.replace(KEY_SEPARATOR, "_");
	}

	/** Removes user agents that have not been used for a long time and older versions of the same product. */
	public void wipeExpiredData() throws StorageException {
		Set<String> keysToDelete = new HashSet<>();

		PairList<String, Long> allEntries = delegate.getAllEntries();

		TwoDimHashMap<String, String, Integer> latestProductVersion = new TwoDimHashMap<>();
		// Maps each user and plugin product to the agent strings seen per major version. This lets
		// all of them be deleted when a newer major turns up later in the scan.
		TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap = new TwoDimHashMap<>();

		for (int i = 0; i < allEntries.size(); i++) {
			String key = allEntries.getFirst(i);
			// With limit 3, two parts mean a plugin key and three parts mean a browser key. A
			// single part cannot come from createKey, so that key is deleted.
			String[] parts = key.split(KEY_SEPARATOR, 3);
			if (parts.length < 2) {
				LOGGER.error("Encountered invalid key: " + key + ". "
						+ "This is a sign of a malformed key. Please create a bug ticket.");
				keysToDelete.add(key);
			} else if (parts.length == 2) {
				String user = parts[0];
				String userAgent = parts[1];

				if (userAgent.startsWith(MELNEVO_USER_AGENT_IDENTIFIER)) {
					handleMelnevoPlugins(keysToDelete, latestProductVersion, equivalentMelnevoUserMap, user,
							userAgent);
				} else {
					LOGGER.error("Encountered invalid key: " + key + ". "
							+ "This is a sign of a malformed key. Please create a bug ticket.");
					keysToDelete.add(key);
				}
			} else if (parts.length == 3) {
				String user = parts[0];
				String userAgent = parts[1];
				Integer majorVersion = Integer.parseInt(parts[2]);

				handleBrowser(keysToDelete, latestProductVersion, majorVersion, user, userAgent);
			}

			// Checked separately from the version pruning, so a key may be added twice, which the
			// set absorbs.
			if (System.currentTimeMillis() - allEntries.getSecond(i) > DATA_EXPIRATION_PERIOD) {
				keysToDelete.add(key);
			}
		}

		// Deletion happens once after the scan, so the loop reads an unchanged entry list.
		delegate.removeValues(keysToDelete);
	}

	private static void handleMelnevoPlugins(Set<String> keysToDelete,
											   TwoDimHashMap<String, String, Integer> latestProductVersion,
											   TwoDimHashMap<String, String, HashMap<Integer, Set<String>>> equivalentMelnevoUserMap,
											   String user, String userAgent) {
		String product = extractIdentifierFromPluginUserAgent(userAgent);
		Integer majorVersion = extractMajorVersionFromPluginUserAgent(userAgent);

		// Collects all user agents per user, product and major version, so that all of them can be removed once a
		// newer major version of the same product is encountered
		Set<String> equivalentUsers = equivalentMelnevoUserMap
				.computeIfAbsent(user, product, (a, b) -> new HashMap<>())
				.computeIfAbsent(majorVersion, a -> new HashSet<>());
		equivalentUsers.add(userAgent);

		// Example for one user and product seen with majors 3, then 4, then 2. Major 3 is recorded
		// first. Major 4 raises the latest to 4 and deletes every agent collected under 3. Major 2
		// is deleted directly. Agents with equal majors are all kept.
		Integer latestVersion = latestProductVersion.getValue(user, product);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, product, majorVersion);
		} else if (latestVersion < majorVersion) {
			latestProductVersion.putValue(user, product, majorVersion);

			for (String latestUserAgent : equivalentMelnevoUserMap.getValue(user, product).get(latestVersion)) {
				// Rebuilds each stored key from user and agent. This matches because agents read
				// back from keys contain no separator.
				keysToDelete.add(createKey(user, latestUserAgent));
			}
		} else if (latestVersion > majorVersion) {
			keysToDelete.add(createKey(user, userAgent));
		}
	}

	// Returns 0, after logging, when the pattern finds no match or the captured digits do not fit
	// in an int.
	private static int extractMajorVersionFromPluginUserAgent(String userAgentString) {
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			String majorVersion = match.get().group(2);
			try {
				return Integer.parseInt(majorVersion);
			} catch (NumberFormatException e) {
				LOGGER.error("Not able to parse the major version from the user agent: " + userAgentString);
				return 0;
			}
		}

		LOGGER.error("Not able to parse the major version from the user agent: " + userAgentString);
		return 0;
	}

	// Without a match the whole agent string serves as the product, so each such agent forms its
	// own product group.
	private static String extractIdentifierFromPluginUserAgent(String userAgentString) {
		Matcher matcher = MELNEVO_AGENT_PATTERN.matcher(userAgentString);
		Optional<MatchResult> match = matcher.results().findFirst();
		if (match.isPresent()) {
			return match.get().group(1);
		}

		LOGGER.error("Not able to parse identifier from the user agent: " + userAgentString);
		return userAgentString;
	}

	private static void handleBrowser(Set<String> keysToDelete,
									  TwoDimHashMap<String, String, Integer> latestProductVersion, Integer majorVersion,
									  String user, String browserFamily) {
		// Only one key exists per user, family and major, so the older key is rebuilt directly.
		// The else branch deletes the current entry when a major at least as high was already
		// recorded.
		Integer latestVersion = latestProductVersion.getValue(user, browserFamily);
		if (latestVersion == null) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
		} else if (latestVersion < majorVersion) {
			latestProductVersion.putValue(user, browserFamily, majorVersion);
			keysToDelete.add(createKey(user, browserFamily, latestVersion.toString()));
		} else {
			keysToDelete.add(createKey(user, browserFamily, majorVersion.toString()));
		}
	}

	/** Returns for each user agent the number of users using it. */
	public CounterSet<String> getUserAgentFrequency() throws StorageException {
		CounterSet<String> userAgentFrequency = new CounterSet<>();
		// Each key belongs to one user, so counting keys per agent gives users per agent. Browser
		// entries are labelled as family and major joined by a space, for example Chrome 120.
		for (String key : StorageUtils.listStringKeys(store)) {
			String[] parts = key.split(KEY_SEPARATOR, 3);
			if (parts.length < 2) {
				LOGGER.error("Encountered invalid key: " + key);
				continue;
			}

			if (parts.length == 2) {
				userAgentFrequency.inc(parts[1]);
			} else {
				userAgentFrequency.inc(parts[1] + " " + parts[2]);
			}
		}
		return userAgentFrequency;
	}
}
