package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinDNSServerSet;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for communicating with an LDAP-server
 *
 * Contains small wrappers to use {@link LDAPConnection}s, mainly to handle fetching the user entities from a Server.
 *
 */
public final class LDAPUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Is used to split the UID and Postfix of the distinguished name */
	private static final String LDAP_DN_PART_SPLITTER = ",";

	/** Is used to split the key and value of a DN */
	private static final String LDAP_DN_KEY_VALUE_SEPARATOR = "=";

	/** The attribute name of the user field which contains the fully distinguished name */
	static final String LDAP_USER_FULL_DN_FIELD = "ldap.user.uid.field";

	/** Size of connection pools that are created for LDAP servers. */
	private static final int MAX_CONNECTIONS_PER_POOL = 10;

	/**
	 * Connection pools for each connection pool key of the LDAP servers that have been connected to.
	 */
	private static final Map<String, LDAPConnectionPool> LDAP_CONNECTION_POOLS = new HashMap<>();

	/** Timeout after which to refresh all DNS entries that are used in the connection pool. */
	private static final Duration LDAP_DNS_CACHE_TIMEOUT = DurationUtils.ONE_HOUR;

	/** Disables requirement of a valid trusted certificate for the server */
	private static final boolean DISABLE_SSL_CERTIFICATE_VALIDATION = MelnevoSystemProperties.DISABLE_SSL_CERTIFICATE_VALIDATION
			.getValue();

	/**
	 * The default SSL factory. This is shared among all connection pools so that the trust and key manager only need
	 * to be loaded once.
	 */
	private static SSLSocketFactory sslSocketFactory = null;

	/**
	 * Active object class config. Defaults to the classes defined via
	 * <code>com.melnevo.authenticate.ldap.user/group-object-classes</code> or the default values.
	 */
	private static ObjectClassConfig objectClassConfig = ObjectClassConfig.DEFAULT;

	/**
	 * Custom object classes for identifying users and groups.
	 * <p>
	 * Users and groups stored in different LDAP servers might still be identified by custom object classes such as
	 * <code>ocuser</code> vs the usual <code>user</code>. To allow some configurability we check for these strings on
	 * startup and add them to the default object classes.
	 */
	@VisibleForTesting
	static class ObjectClassConfig {

		private static final ObjectClassConfig DEFAULT = new ObjectClassConfig(System.getProperties());

		private final Set<String> userObjectClasses;
		private final Set<String> groupObjectClasses;

		private ObjectClassConfig(Properties jvmProperties) {
			userObjectClasses = readObjectClassesFromJvmFlag("com.melnevo.authenticate.ldap.user-object-classes",
					jvmProperties, "user", "inetorgperson");
			groupObjectClasses = readObjectClassesFromJvmFlag("com.melnevo.authenticate.ldap.group-object-classes",
					jvmProperties, "group", "groupOfNames", "posixgroup");
		}

		/**
		 * Reads a comma separated list of object classes from the given JVM flag and if present adds them to the given
		 * default object classes.
		 */
		private static Set<String> readObjectClassesFromJvmFlag(String propertyName, Properties jvmProperties,
				String... defaultValues) {
			Set<String> objectClasses = new HashSet<>(Set.of(defaultValues));
			String propertyValue = jvmProperties.getProperty(propertyName);
			if (!StringUtils.isEmpty(propertyValue)) {
				// Configured classes are added to the defaults, never replacing them. Values are
				// split on commas and trimmed, so "a, b" adds "a" and "b". Duplicates are absorbed
				// by the set.
				Arrays.stream(propertyValue.split(",")).map(String::trim).forEach(objectClasses::add);
			}
			return objectClasses;
		}

		@VisibleForTesting
		static void withTemporaryConfig(Properties properties, RunnableWithException<Exception> runnable)
				throws Exception {
			try {
				// The field is static and shared, so while the runnable runs, every thread sees
				// the temporary classes.
				LDAPUtils.objectClassConfig = new ObjectClassConfig(properties);
				runnable.run();
			} finally {
				// ensure that the static config is reset to the default object classes
				LDAPUtils.objectClassConfig = DEFAULT;
			}
		}
	}

	/**
	 * Returns the connection pool for the given server.
	 * <p>
	 * Creates a new connection pool if none exists yet.
	 *
	 * @param server
	 *            server from which to obtain connections.
	 */
	public static LDAPConnectionPool getConnectionPool(LDAPServerDescription server) throws LDAPException {
		String poolKey = server.getConnectionPoolKey();
		LDAPConnectionPool connectionPool;
		// Lookup and creation happen under one lock, so concurrent callers never create two pools
		// for the same key. Connecting to a slow server, however, blocks every other pool access.
		synchronized (LDAP_CONNECTION_POOLS) {
			connectionPool = LDAP_CONNECTION_POOLS.get(poolKey);
			if (connectionPool == null) {
				connectionPool = createNewConnectionPool(server);
				LDAP_CONNECTION_POOLS.put(poolKey, connectionPool);
			}
		}
		return connectionPool;
	}

	/**
	 * Removes the connection pool for the given LDAP server.
	 * <p>
	 * Closing the connection pool will also terminate all active connections.
	 */
	public static void removeConnectionPool(LDAPServerDescription server) {
		synchronized (LDAP_CONNECTION_POOLS) {
			// Closing happens under the same lock, so getConnectionPool cannot hand out a pool
			// while it is being closed.
			LDAPConnectionPool pool = LDAP_CONNECTION_POOLS.remove(server.getConnectionPoolKey());
			if (pool != null) {
				pool.close();
			}
		}
	}

	/**
	 * Creates a single connection to the given server.
	 * <p>
	 * Can be used for one-time operation to check whether the server description is correct.
	 */
	public static LDAPConnection createSingleConnection(LDAPServerDescription server) throws LDAPException {
		// This connection is not pooled. The caller must close it.
		return createServerSet(server).getConnection();
	}

	/**
	 * Creates a new connection pool to the server/credentials defined in the given server description.
	 */
	private static LDAPConnectionPool createNewConnectionPool(LDAPServerDescription server) throws LDAPException {
		ServerSet serverSet = createServerSet(server);
		// Every pooled connection is bound with the configured bind DN and password. Up to
		// MAX_CONNECTIONS_PER_POOL connections are opened.
		return new LDAPConnectionPool(serverSet, new SimpleBindRequest(server.bindDN, server.bindPassword),
				MAX_CONNECTIONS_PER_POOL);
	}

	/**
	 * Creates a set of servers that belong together (in our case, only one server) and to which we can connect.
	 */
	private static ServerSet createServerSet(LDAPServerDescription server) throws LDAPException {
		LDAPConnectionOptions options = createLDAPConnectionOptions();
		SSLSocketFactory factory = getSSLSocketFactory(server);
		// The hostname's DNS records are re-resolved at most hourly. In FAILOVER mode, later
		// addresses are tried only when earlier ones fail.
		return new RoundRobinDNSServerSet(server.hostname, server.port,
				RoundRobinDNSServerSet.AddressSelectionMode.FAILOVER, LDAP_DNS_CACHE_TIMEOUT.toMillis(), null, factory,
				options);
	}

	/** Connection options that we want to use for connecting to servers. */
	private static LDAPConnectionOptions createLDAPConnectionOptions() {
		LDAPConnectionOptions options = new LDAPConnectionOptions();

		// Required so that information requests against a Global Catalog (GC) can be
		// processed.
		options.setFollowReferrals(true);

		// Hostname verification is skipped exactly when certificate validation is disabled,
		// matching the trust-all manager in createSSLUtil.
		if (!DISABLE_SSL_CERTIFICATE_VALIDATION) {
			// ensure that SSL connections are established to the correct server only.
			options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
		}

		return options;
	}

	/**
	 * Returns the SSL socket factory to be used for the given server. Returns <code>null</code> if SSL should not be
	 * used for the server.
	 */
	private static SSLSocketFactory getSSLSocketFactory(LDAPServerDescription server) throws LDAPException {
		if (!server.useSSL) {
			return null;
		}

		// The factory is created lazily and once per JVM. A later change to the validation
		// property is never picked up, and a creation failure is retried on the next call.
		synchronized (LDAPUtils.class) {
			if (sslSocketFactory == null) {
				try {
					sslSocketFactory = createSSLUtil().createSSLSocketFactory();
				} catch (GeneralSecurityException e) {
					throw new LDAPException(ResultCode.OTHER, e);
				}
			}
		}
		return sslSocketFactory;
	}

	/**
	 * Create the SSL util for configuring the SSL connection.
	 */
	private static SSLUtil createSSLUtil() {
		// The flag is read once, when the class loads.
		if (DISABLE_SSL_CERTIFICATE_VALIDATION) {
			return new SSLUtil(new TrustAllTrustManager());
		}
		return new SSLUtil();
	}

	/**
	 * Returns the user that corresponds to the given user or distinguished name.
	 *
	 * @param ldapServerName
	 *            the name of the prefixed LDAP server
	 */
	public static Optional<User> findUser(String uidOrDN, LDAPServerDescription server, String ldapServerName,
			ServerOptionIndex optionIndex) throws LDAPException, StorageException {

		Entry entry = findUserEntry(uidOrDN, server);
		// Foreign principals are checked first. Their local entry carries no user data, so it must
		// not reach isUserEntry.
		if (entry != null && isForeignSecurityPrincipal(entry)) {
			ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(entry, server,
					optionIndex);
			if (foreignSecurityPrincipal == null) {
				return Optional.empty();
			}
			// The user is built with the foreign server's description and name, so the
			// authenticator reflects where the user actually lives.
			return Optional.of(createUserFromForeignSecurityPrincipal(foreignSecurityPrincipal));
		}

		if (entry != null && isUserEntry(entry)) {
			// Deactivated accounts are rejected here. The email search already filters them out,
			// but lookups by DN and by login do not.
			if (isDeactivatedUser(entry)) {
				LOGGER.warn("Failed to resolve user. Account disabled: {}", uidOrDN);
				return Optional.empty();
			}
			return Optional.of(createUserFromEntry(server, ldapServerName, entry));
		}
		return Optional.empty();
	}

	/**
	 * Returns the user entry that corresponds to the given user or distinguished name.
	 */
	private static Entry findUserEntry(String uidOrDN, LDAPServerDescription server) throws LDAPException {
		// A valid DN is read directly. Any other string is treated as a login or an email address.
		if (DN.isValidDN(uidOrDN)) {
			return getConnectionPool(server).getEntry(uidOrDN);
		} else {
			// email can be used in place of the login
			// the email field is not required to be populated at the LDAP server
			if (!StringUtils.isEmpty(server.emailAttribute) && uidOrDN.contains("@")) {
				SearchResult entries = searchEntries(server,
						Filter.createEqualityFilter(server.emailAttribute, uidOrDN));
				Optional<SearchResultEntry> entry = entries.getSearchEntries().stream()
						.filter(Predicate.not(LDAPUtils::isDeactivatedUser)).findFirst();

				if (entry.isPresent()) {
					return entry.get();
				}
			}

			// the login attribute field is required to be populated at the LDAP server
			return searchEntry(server, Filter.createEqualityFilter(server.loginAttribute, uidOrDN));
		}
	}

	/** Creates a user from a {@link ForeignSecurityPrincipal}. */
	private static User createUserFromForeignSecurityPrincipal(ForeignSecurityPrincipal foreignSecurityPrincipal)
			throws LDAPException {
		return createUserFromEntry((LDAPServerDescription) foreignSecurityPrincipal.getServer().serverDescription(),
				foreignSecurityPrincipal.getServer().name(), foreignSecurityPrincipal.getEntry());
	}

	/**
	 * Searches for an LDAP entry. Runs the supplied query against the default base DN and returns the first returned
	 * search result entry. Returns null if the server returned an empty result
	 */
	private static Entry searchEntry(LDAPServerDescription server, Filter query) throws LDAPException {
		SearchResult searchResult = searchEntries(server, query);
		// When several entries match, only the first is used and the others are ignored silently.
		if (searchResult.getEntryCount() == 0) {
			LOGGER.warn("Empty result for query '{}' executed on server '{}': {}", query, server, searchResult);
			return null;
		}
		return searchResult.getSearchEntries().getFirst();
	}

	private static SearchResult searchEntries(LDAPServerDescription server, Filter query) throws LDAPException {
		return getConnectionPool(server).search(server.baseDN, SearchScope.SUB, query);
	}

	/**
	 * Resolves the given foreign security principal entry at the correct server(s). The resolved foreign security
	 * principal contains an entry from that server that has the actual user data. The given entry isn't able to provide
	 * that data, as it is a foreign security principal that only resolves to the correct server and identifies the
	 * correct entry on that server via the SID.
	 */
	private static ForeignSecurityPrincipal resolveForeignSecurityPrincipal(Entry entry, LDAPServerDescription server,
			ServerOptionIndex optionIndex) throws LDAPException, StorageException {
		// Only the first objectSID value is used. An entry without objectSID would fail on the
		// array index before any trusted domain is checked.
		String userSid = decodeSID(entry.getAttributeValueByteArrays("objectSID")[0]);
		// the RID part of the SID
		String userRid = StringUtils.removeLastPart(userSid, '-');

		// search through the trusted domains to resolve the user entry from the foreign security principal entry
		// these trusted domain entries contain the host that is responsible
		// the SID of the trusted domain is compared to the RID
		for (Entry trustedDomain : getTrustedDomains(entry, server)) {
			String domainSid = decodeSID(trustedDomain.getAttributeValueByteArrays("securityIdentifier")[0]);
			// the users RID and the trusted domain SID need to be the same to identify the correct server
			if (!userRid.equals(domainSid)) {
				continue;
			}

			// we know the foreign server that has information about the group
			// here we check if that server is known to this Melnevo server
			String hostname = trustedDomain.getAttributeValue("trustPartner");
			for (String configuredServerName : AuthenticationToolUtils.getServerNames(EAuthenticationTool.LDAP,
					optionIndex)) {
				NamedServer<LDAPServerDescription> configuredServer = ServerDescriptionBase
						.getServer(optionIndex, EAuthenticationTool.LDAP, LDAPServerDescription.class,
								configuredServerName);
				// Every name from getServerNames is expected to resolve to a description. A
				// missing one fails this assertion instead of being skipped.
				CCSMAssert.isNotNull(configuredServer, "Configured server not found: " + configuredServerName);
				LDAPServerDescription serverDescription = configuredServer.serverDescription();
				// Matching is an exact, case-sensitive comparison of the configured hostname with
				// the trustPartner value. A configured IP address or a different letter case will
				// not match, and the method falls through to the null return.
				if (serverDescription.hostname.equals(hostname)) {
					// the server that is communicated via the request is equal to the server we
					// have found.
					return resolveForeignSecurityPrincipal(userSid, configuredServer);
				}
			}
		}

		// a foreign entry was found, but its server was not configured
		LOGGER.error("Unable to resolve foreign security principal: {}", entry);

		return null;
	}

	/**
	 * Resolves a foreign security principal with the given SID at the given server.
	 */
	private static ForeignSecurityPrincipal resolveForeignSecurityPrincipal(String userSid,
			NamedServer<LDAPServerDescription> configuredServer) throws LDAPException {
		// The cached pool for the foreign server is closed and dropped before searching.
		// searchEntry then builds a fresh pool through getConnectionPool, so every resolution
		// reconnects.
		removeConnectionPool(configuredServer.serverDescription());
		Entry entry = searchEntry(configuredServer.serverDescription(),
				Filter.createEqualityFilter("objectSid", userSid));

		if (entry == null) {
			LOGGER.error("Search for foreign security principal with SID {} on server '{}' returned no results",
					userSid, configuredServer.name());
			return null;
		}

		return new ForeignSecurityPrincipal(entry, configuredServer);
	}

	/** Searches the trusted domains below the given entry. */
	private static List<SearchResultEntry> getTrustedDomains(Entry entry, LDAPServerDescription server)
			throws LDAPException {

		// the System container is created at the activeDirectory server by default
		String baseDN = "cn=System";

		// get the domain component part of the given DN
		String dcPart = getPartFromDN(entry.getDN(), "dc");
		if (!StringUtils.isEmpty(dcPart)) {
			// append the domain component part to the baseDN
			baseDN += LDAP_DN_PART_SPLITTER + dcPart;
		}

		return getConnectionPool(server).search(baseDN, SearchScope.SUB,
				Filter.createEqualityFilter("objectClass", "trustedDomain")).getSearchEntries();
	}

	/** Returns the part of the given DN that starts with the given indicator. */
	private static String getPartFromDN(String dn, String searchPart) {
		List<String> dcParts = new ArrayList<>();
		// This is a plain comma split, so an escaped comma inside a value also splits the DN.
		// Matching lowercases the part but not the prefix, so searchPart must be lower-case to
		// match anything. Whitespace after a comma also prevents a match.
		String[] parts = dn.split(LDAP_DN_PART_SPLITTER);
		String partStart = searchPart + LDAP_DN_KEY_VALUE_SEPARATOR;

		for (String part : parts) {
			if (part.toLowerCase().startsWith(partStart)) {
				dcParts.add(part);
			}
		}
		// All matching parts are kept, in their original order, rejoined with commas. For the
		// login attribute this is normally a single "uid=value" part.
		return StringUtils.concat(dcParts, LDAP_DN_PART_SPLITTER);
	}

	/** Tests whether the given entry is a foreign security principal or not. */
	private static boolean isForeignSecurityPrincipal(Entry entry) {
		return getObjectClassValues(entry).contains("foreignSecurityPrincipal");
	}

	/**
	 * Convert binary SID to SID string.
	 */
	public static String decodeSID(byte[] sid) {

		final StringBuilder strSid = new StringBuilder("S-");

		// get version
		final int revision = sid[0];
		strSid.append(Integer.toString(revision));

		// next byte is the count of sub-authorities
		final int countSubAuths = sid[1] & 0xFF;

		// get authority
		long authority = 0;
		for (int i = 2; i <= 7; i++) {
			// Big-endian: byte 2 lands in bits 40..47 and byte 7 in bits 0..7. The byte is
			// sign-extended before the OR, so an authority byte of 0x80 or above would set every
			// higher bit as well.
			authority |= ((long) sid[i]) << (8 * (7 - i));
		}
		// The authority is appended in hex, not decimal. Authority bytes 00 00 00 00 00 05
		// therefore print as "5", but a value of 16 would print as "10".
		strSid.append("-").append(Long.toHexString(authority));

		// iterate all the sub-auths
		int offset = 8;
		int size = 4;
		for (int j = 0; j < countSubAuths; j++) {
			long subAuthority = 0;
			for (int k = 0; k < size; k++) {
				// Sub-authorities are little-endian and masked with 0xFF, so each stays unsigned
				// in 0..4294967295. For example, bytes 15 00 00 00 give 21, and FF FF FF FF give
				// 4294967295 instead of -1.
				subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
			}

			strSid.append("-").append(subAuthority);
			offset += size;
		}
		return strSid.toString();
	}

	/**
	 * Returns the login value at the LDAP server from the value of the attribute identified via the init value
	 * "loginAttribute".
	 * <p>
	 * The value of this attribute may contain invalid characters and Melnevo might replace them. Therefore, we use a
	 * workaround for Apple devices to extract the login from the distinguished name which contains the uid.
	 */
	private static String getLoginAttributeFromDN(LDAPServerDescription server, Entry entry) throws LDAPException {
		List<String> uids = Arrays.asList(entry.getAttributeValues(server.loginAttribute));
		// uid may contain invalid characters and needs to be extracted from DN here
		String uidIncludingPrefixFromDN = getPartFromDN(entry.getDN(), server.loginAttribute);
		// Takes the text after the last "=". If the login attribute appears several times in the
		// DN, their joined string yields only the last value.
		String uidFromDN = StringUtils.getLastPart(uidIncludingPrefixFromDN, LDAP_DN_KEY_VALUE_SEPARATOR);
		// An empty result means the DN has no component for the login attribute. In that case the
		// first attribute value is returned as it is, and no consistency check is done.
		if (StringUtils.isEmpty(uidFromDN)) {
			// fallback if the uuid could not be parsed from the Key-Value-DN-Part, this is
			// needed for
			// the default configuration
			return entry.getAttributeValue(server.loginAttribute);
		}
		// The value taken from the DN must be one of the entry's login attribute values. Otherwise
		// the entry is rejected, so that a user is never created from a DN that contradicts its
		// attributes.
		if (!uids.contains(uidFromDN)) {
			throw new LDAPException(ResultCode.OTHER,
					"Inconsistent value for " + server.loginAttribute + " in DN.");
		}
		return uidFromDN;
	}

	/**
	 * Creates a Melnevo user object from an LDAP user entry. The user's authenticator is built from the LDAP
	 * authenticator identifier and the name of the given server to ensure that the authenticator/username pair is
	 * globally unique.
	 */
	private static User createUserFromEntry(LDAPServerDescription server, String ldapServerName, Entry entry)
			throws LDAPException {

		// retrieve username
		String username;

		// With the toggle on, the login comes from the DN, so a changed attribute value with
		// replaced characters is not used. With it off, the first value of the login attribute is
		// used directly.
		if (EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled()) {
			username = getLoginAttributeFromDN(server, entry);
		} else {
			username = entry.getAttributeValue(server.loginAttribute);
		}

		// present but empty -> can happen for invalid ldap entry
		if (StringUtils.isEmpty(username)) {
			throw new LDAPException(ResultCode.OTHER,
					"Obtained empty login using attribute " + server.loginAttribute);
		}

		// retrieve user information
		String firstName = StringUtils.emptyIfNull(entry.getAttributeValue(server.firstNameAttribute));
		String lastName = StringUtils.emptyIfNull(entry.getAttributeValue(server.lastNameAttribute));
		// When emailAttribute is unset, the lookup yields no value and email becomes an empty
		// string.
		String email = StringUtils.emptyIfNull(entry.getAttributeValue(server.emailAttribute));

		// prefix the LDAP authenticator and server name to ensure that the
		// authenticator/alias pair is globally unique
		String authenticator = AuthenticationToolUtils.buildAuthenticator(LDAPAuthenticator.IDENTIFIER,
				ldapServerName);

		User user = new User(username, firstName, lastName, email, authenticator);

		// Set DN as additional attribute of the user. The DN is required for group
		// search
		user.setAdditionalField(LDAP_USER_FULL_DN_FIELD, entry.getDN());

		return user;
	}

	/**
	 * Imports the user with the identifying name in the given last parameter. The username can be the login (uid) of the
	 * user or the distinguished name (DN), depending on how the user entry is created.
	 *
	 * @param ldapServerName
	 *            the prefixed unique name of the LDAP server
	 * @param messageBroker
	 *            the message broker passed on when updating the user in the index.
	 * @param optionIndex
	 *            used to resolve foreign security principals at the configured servers.
	 *
	 * @return <li>An {@link Optional} with the imported user if saving the user was successful</li>
	 *         <li>An empty {@link Optional} if no corresponding user for the given username was found, the user is
	 *         deactivated or updating the user in the index failed</li>
	 */
	public static Optional<User> updateOrImportUser(String uid, LDAPServerDescription server, String ldapServerName,
			UserIndex userIndex, ServerOptionIndex optionIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		Optional<User> user;
		try {
			user = findUser(uid, server, ldapServerName, optionIndex);
		} catch (LDAPException e) {
			throw new AuthenticationToolException("Importing/Updating user failed", e);
		}

		if (user.isPresent()) {
			// A failed index update turns an LDAP match into an empty result, exactly like "not
			// found", so callers cannot tell the two apart.
			if (!UserUtils.updateUserInIndex(userIndex, user.get(), LDAP_USER_FULL_DN_FIELD, messageBroker)) {
				return Optional.empty();
			}
			// Suppliers are passed so the user and URL are only evaluated if info logging is
			// enabled.
			LOGGER.info("Updated/Imported user '{}' from LDAP server '{}'", user::get, server::getUrl);
		} else {
			LOGGER.warn("User not found or account disabled: {}", uid);
		}

		return user;
	}

	/**
	 * Searches for users in either regular groups or an Active-Directory foreign service principal. Regular group and
	 * user names are resolved to just the user names, Active-Directory foreign group and user names are resolved to
	 * whatever their server names (per URL) are. These might be different from Melnevo server names and thus can only
	 * be collected in a list of {@link NamedServer}s.
	 * <p>
	 * Nested groups are walked through recursively.
	 *
	 * @param server
	 *            the server to search for users
	 * @param userGroup
	 *            the group to search for users in
	 * @param optionIndex
	 *            used to resolve foreign security principals
	 * @return A {@link ListMap} from {@link NamedServer}s of {@link LDAPServerDescription}s (the foreign
	 *         {@link ForeignSecurityPrincipal} server, which is usually be the same as the provided server) to usernames
	 *         or distinguished names.
	 */
	public static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, UserGroup userGroup, ServerOptionIndex optionIndex) throws LDAPException,
			StorageException, AuthenticationToolException {
		return getUsersInGroup(serverName, server, userGroup.getRemoteGroup(), optionIndex, new HashSet<>());
	}

	/**
	 * Like {@link #getUsersInGroup(String, LDAPServerDescription, UserGroup, ServerOptionIndex)} but with a set of
	 * already imported groups to prevent infinite recursions due to circular group dependencies.
	 */
	private static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, String ldapGroupNameOrDN, ServerOptionIndex optionIndex,
			Set<String> alreadyImportedGroups) throws LDAPException, StorageException, AuthenticationToolException {
		// Try to fetch the group member attribute as a whole first
		ListMap<NamedServer<LDAPServerDescription>, String> users = getUsersInGroup(serverName, server,
				ldapGroupNameOrDN, optionIndex, alreadyImportedGroups, server.memberUid);
		// An empty result here does not prove the group has no members. Active Directory may
		// return only a ranged attribute, so the code falls back to paging.
		if (!users.isEmpty()) {
			return users;
		}
		// If fetching the whole attribute yields no users, we fetch the attribute
		// in multiple smaller ranges.
		boolean tryNextPage = true;
		int page = 0;

		// Active Directory returns only the first parts of this range, we need to make
		// multiple calls
		while (tryNextPage) {
			String memberUidWithRange = getMemberRange(server.memberUid, page, false);
			ListMap<NamedServer<LDAPServerDescription>, String> usersForPage = getUsersInGroup(serverName, server,
					ldapGroupNameOrDN, optionIndex, alreadyImportedGroups, memberUidWithRange);
			if (usersForPage.isEmpty()) {
				// Active Directory returns this string in case we have range-0-nolimit.
				// Active Directory return this value if we have reached the last page
				// OpenLDAP will return an empty list and an LDAP error code, in that case the
				// empty list does not match the condition and we continue with our search, but
				// with the open upper bound range which will be empty as well and stops our search
				memberUidWithRange = getMemberRange(server.memberUid, page, true);
				usersForPage = getUsersInGroup(serverName, server, ldapGroupNameOrDN, optionIndex, alreadyImportedGroups,
						memberUidWithRange);
				// The loop stops after the open-ended request whether or not it returned anything.
				// Groups are therefore read until the first empty closed range.
				tryNextPage = false;
			}
			users.addAll(usersForPage);
			page++;
		}

		return users;
	}

	/**
	 * Searches for the group entry and attempts to import all users in that group.
	 */
	private static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, String ldapGroupNameOrDN, ServerOptionIndex optionIndex,
			Set<String> alreadyImportedGroups, String memberUidWithRange)
			throws LDAPException, StorageException, AuthenticationToolException {

		ListMap<NamedServer<LDAPServerDescription>, String> users = new ListMap<>();

		// This throws AuthenticationEntityNotFoundException when the group is missing, so
		// groupEntry is never null below.
		Entry groupEntry = searchForGroupEntry(ldapGroupNameOrDN, server, memberUidWithRange);
		if (isForeignSecurityPrincipal(groupEntry)) {
			// when using an Active-Directory foreign security principal the server of the
			// object searched in is not the server the information is contained in
			ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(groupEntry, server,
					optionIndex);
			if (foreignSecurityPrincipal != null) {
				groupEntry = foreignSecurityPrincipal.getEntry();
				// When the principal resolves, later member lookups use the foreign server and
				// name. If resolution fails, the unresolved entry is read on the original server.
				server = foreignSecurityPrincipal.getServerDescription();
				// update the serverName to the server holding the resolved entry
				serverName = foreignSecurityPrincipal.getServerName();
			}
		}
		Attribute attribute = groupEntry.getAttribute(memberUidWithRange);
		if (attribute == null || attribute.getValues().length == 0) {
			LOGGER.debug("Could not find attribute: {}", memberUidWithRange);
		}

		// A missing attribute yields an empty map. That empty map is the signal the caller uses to
		// switch to ranged requests or to stop paging.
		if (attribute != null) {
			importMembersInGroup(attribute, serverName, server, ldapGroupNameOrDN, users, optionIndex,
					alreadyImportedGroups);
		}
		LOGGER.debug("Found {} users for attribute: {}", users.size(), memberUidWithRange);

		return users;
	}

	/**
	 * Defines the range with an open or closed upper bound.
	 * <p>
	 * Uses a page size of 1500, the default page size of Active Directory.
	 */
	@VisibleForTesting
	public static String getMemberRange(String memberUid, int page, boolean openUpperBound) {
		// Page 0 gives "member;range=0-1499" and page 2 gives "member;range=3000-4499". With an
		// open upper bound, page 2 gives "member;range=3000-*". The int multiplication overflows
		// only beyond roughly 1.4 million pages.
		int lowerBound = page * 1500;
		if (openUpperBound) {
			return String.format("%s;range=%d-*", memberUid, lowerBound);
		} else {
			int upperBound = (page + 1) * 1500 - 1;
			return String.format("%s;range=%d-%d", memberUid, lowerBound, upperBound);
		}
	}

	/**
	 * Checks if each member in the attribute is a group or a user and adds the user the returned user list. If it is a
	 * group instead we recursively call {@link #getUsersInGroup} on this group.
	 */
	private static void importMembersInGroup(Attribute attribute, String serverName, LDAPServerDescription server,
			String ldapGroupNameOrDN, ListMap<NamedServer<LDAPServerDescription>, String> users,
			ServerOptionIndex optionIndex, Set<String> alreadyImportedGroups) {
		for (String member : attribute.getValues()) {
			// The set is shared across the whole recursion and holds only nested group DNs, never
			// users. Each group is expanded at most once, which also stops cycles.
			if (alreadyImportedGroups.contains(member)) {
				continue;
			}
			try {
				if (isNestedGroup(member, server, optionIndex)) {
					// recursively check group entries
					alreadyImportedGroups.add(member);
					users.addAll(getUsersInGroup(serverName, server, member, optionIndex, alreadyImportedGroups));
				} else {
					users.add(new NamedServer<>(serverName, server), member);
				}
			} catch (LDAPException | StorageException | AuthenticationToolException e) {
				LOGGER.error("Could not resolve group member '{}' in LDAP group '{}'. Skipping member.", member,
						ldapGroupNameOrDN);
			}
		}
	}

	/**
	 * Checks if the given name or DN is a group. If a name is given instead of a DN we return false as a nested group
	 * has to be a DN.
	 *
	 * Does check for foreign security principles and resolves them to get the correct entry.
	 */
	private static boolean isNestedGroup(String groupOrUsername, LDAPServerDescription server,
			ServerOptionIndex optionIndex) throws LDAPException, StorageException {
		// Plain names cannot be nested groups, so they are treated as users without a server round
		// trip.
		if (!DN.isValidDN(groupOrUsername)) {
			return false;
		}

		Entry entry = getConnectionPool(server).getEntry(groupOrUsername);
		entry = resolveForeignSecurityPrincipalToEntry(entry, server, optionIndex);
		// A DN with no entry, or a principal that cannot be resolved to a group, counts as a user
		// DN.
		return entry != null && isGroupEntry(entry);
	}

	/**
	 * Checks if the given name identifies an existing LDAP group.
	 *
	 * @return whether the group exists or not
	 * @throws LDAPException
	 *             if connecting to the server or fetching the group fails
	 */
	public static boolean groupExists(String groupName, LDAPServerDescription server, ServerOptionIndex optionIndex)
			throws LDAPException, StorageException {
		Entry entry;
		if (DN.isValidDN(groupName)) {
			entry = getConnectionPool(server).getEntry(groupName);
		} else {
			SearchResult searchResult = searchForGroup(groupName, server);
			if (searchResult.getSearchEntries().isEmpty()) {
				return false;
			}
			entry = searchResult.getSearchEntries().getFirst();
		}
		entry = resolveForeignSecurityPrincipalToEntry(entry, server, optionIndex);
		return entry != null && isGroupEntry(entry);
	}

	/**
	 * If the entry is a foreign security principal resolve it and return the resulting entry, else return the entry
	 * itself.
	 */
	private static @Nullable Entry resolveForeignSecurityPrincipalToEntry(Entry entry,
			LDAPServerDescription server, ServerOptionIndex optionIndex) throws LDAPException, StorageException {
		if (entry == null || !isForeignSecurityPrincipal(entry)) {
			return entry;
		}
		ForeignSecurityPrincipal foreignSecurityPrincipal = resolveForeignSecurityPrincipal(entry, server,
				optionIndex);
		if (foreignSecurityPrincipal != null) {
			entry = foreignSecurityPrincipal.getEntry();
		}
		return entry;
	}

	private static SearchResult searchForGroup(String groupName, LDAPServerDescription server) throws LDAPException {
		Filter filter = Filter.createEqualityFilter(server.groupAttribute, groupName);
		return getConnectionPool(server).search(server.groupsBaseDN, SearchScope.SUB, filter);
	}

	private static boolean isGroupEntry(Entry entry) {
		CaseInsensitiveStringSet attributeValues = getObjectClassValues(entry);
		// The comparison is case-insensitive, so "groupOfNames" also matches "groupofnames". One
		// matching class is enough.
		return objectClassConfig.groupObjectClasses.stream().anyMatch(attributeValues::contains);
	}

	private static boolean isUserEntry(Entry entry) {
		CaseInsensitiveStringSet attributeValues = getObjectClassValues(entry);
		return objectClassConfig.userObjectClasses.stream().anyMatch(attributeValues::contains);
	}

	private static boolean isDeactivatedUser(Entry entry) {
		Attribute userAccountControlAttribute = entry.getAttribute("UserAccountControl");
		// the attribute is only defined for Active Directory
		if (getObjectClassValues(entry).contains("user") && userAccountControlAttribute != null) {
			Integer userAccountControlValue = userAccountControlAttribute.getValueAsInteger();
			// If bit flag 2, corresponding to ACCOUNTDISABLE, is set we have a deactivated account
			return ((userAccountControlValue & 0x0002) > 0);
		}

		return false;
	}

	private static CaseInsensitiveStringSet getObjectClassValues(Entry entry) {
		return new CaseInsensitiveStringSet(Arrays.asList(entry.getObjectClassValues()));
	}

	/**
	 * Finds the group with the given name in the supplied LDAP server and returns a corresponding
	 * {@link UserGroup} object.
	 */
	public static UserGroup findGroup(String groupName, LDAPServerDescription server, String serverName)
			throws AuthenticationToolException {
		try {
			SearchResultEntry resultEntry = searchForGroupEntry(groupName, server, null);
			// Unlike findUser, a foreign security principal is not resolved here, so it is
			// reported as an invalid group.
			if (!isGroupEntry(resultEntry)) {
				throw new AuthenticationEntityNotFoundException(groupName + " is no valid group.");
			}

			// This throws NullPointerException if the found entry lacks the group attribute, for
			// example when it was addressed by DN.
			return new UserGroup(resultEntry.getAttribute(server.groupAttribute).getValue(), EAuthenticationTool.LDAP,
					resultEntry.getDN(), serverName);
		} catch (LDAPException e) {
			throw new AuthenticationToolException("Fetching group failed", e);
		}
	}

	/**
	 * Fetches all group entries in the supplied server.
	 *
	 * Searches for all entries that contain the group attribute that is defined in the server options.
	 */
	public static List<UserGroup> searchForAllGroupEntries(String serverName,
			LDAPServerDescription serverDescription) {

		Filter filter = Filter.createPresenceFilter(serverDescription.groupAttribute);

		try {
			SearchResult searchResult = getConnectionPool(serverDescription).search(serverDescription.groupsBaseDN,
					SearchScope.SUB, filter);
			// Every entry has the attribute because of the presence filter. Only its first value
			// becames the group name.
			return CollectionUtils.map(searchResult.getSearchEntries(),
					resultEntry -> new UserGroup(
							resultEntry.getAttribute(serverDescription.groupAttribute).getValue(),
							EAuthenticationTool.LDAP, resultEntry.getDN(), serverName));
		} catch (LDAPException e) {
			// Errors yield an empty list. Callers cannot distinguish an empty server from a failed
			// search.
			LOGGER.error("Could not retrieve LDAP groups from '{}': {}", serverDescription.hostname, e.getMessage(), e);
			return Collections.emptyList();
		}
	}

	private static SearchResultEntry searchForGroupEntry(String groupNameOrDN, LDAPServerDescription serverDescription,
			String rangeAttribute) throws LDAPException, AuthenticationToolException {
		SearchResultEntry entry;
		if (DN.isValidDN(groupNameOrDN)) {
			// request an entry with a specific range attribute
			if (rangeAttribute == null) {
				entry = getConnectionPool(serverDescription).getEntry(groupNameOrDN);
			} else {
				LOGGER.debug("LDAP search result entry for range attribute {}", rangeAttribute);
				// we add the additional common attributes here, even though they are not
				// needed.
				// applying the search without the following attributes will return a complete
				// entry,
				// which has worse performance, especially when searching the entry for every
				// step as we only need to query 1500 element at a time
				entry = getConnectionPool(serverDescription).getEntry(groupNameOrDN, rangeAttribute, "objectClass",
						"cn", "objectSID", "uSNChanged", "name", "objectGUID", "sAMAccountName", "sAMAccountType");
				LOGGER.debug(entry);
			}
			if (entry == null) {
				throw new AuthenticationEntityNotFoundException("LDAP group " + groupNameOrDN + " was not found.");
			}
		} else {
			SearchResult searchResult = searchForGroup(groupNameOrDN, serverDescription);
			if (searchResult.getSearchEntries().isEmpty()) {
				throw new AuthenticationEntityNotFoundException("LDAP group " + groupNameOrDN + " was not found.");
			}
			// We expect only one result here.
			entry = searchResult.getSearchEntries().getFirst();
		}
		return entry;
	}

	private static List<String> listAllWithFilterAndLimit(LDAPServerDescription server, String baseDN, String attribute,
			Filter filter, int limit) throws LDAPException {
		SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB, filter);
		// The limit caps how many entries the server sends. Exceeding it is not treated as an
		// error (see below).
		request.setSizeLimit(limit);

		try {
			SearchResult searchResult = getConnectionPool(server).search(request);
			// Entries lacking the attribute contribute null to the list.
			return CollectionUtils.map(searchResult.getSearchEntries(), entry -> entry.getAttributeValue(attribute));
		} catch (LDAPSearchException e) {
			if (isRecoverableSearchException(e)) {
				// When the size limit or the admin limit is hit, the entries received so far are
				// returned as a partial result instead of failing.
				return CollectionUtils.map(e.getSearchEntries(), entry -> entry.getAttributeValue(attribute));
			}
			throw e;
		}
	}

	private static boolean isRecoverableSearchException(LDAPSearchException e) {
		ResultCode resultCode = e.getResultCode();
		return ResultCode.SIZE_LIMIT_EXCEEDED.equals(resultCode) || ResultCode.ADMIN_LIMIT_EXCEEDED.equals(resultCode);
	}

	/**
	 * Returns the distinguished name (DN) that is used to identify a user in the given LDAP server.
	 *
	 * @return <ul>
	 *         <li>The distinguished name stored at the user, if present.</li>
	 *         <li>Otherwise the distinguished name of the user as found at the given server.</li>
	 *         <li>The null value if the user could not be found at the given server.</li>
	 *         </ul>
	 */
	public static String getUserDN(LDAPServerDescription server, User user, String serverName,
			ServerOptionIndex optionIndex) throws LDAPException, StorageException {
		String dn = user.getAdditionalField(LDAP_USER_FULL_DN_FIELD);
		// Only users without a stored DN trigger a server lookup. A stored DN is returned even if
		// it has since changed at the server.
		if (dn == null) {
			// retrieve DN from LDAP server
			Optional<User> newUser = findUser(user.getUsername(), server, serverName, optionIndex);
			return newUser.map(value -> value.getAdditionalField(LDAP_USER_FULL_DN_FIELD))
					.orElse(null);

		} else {
			return dn;
		}
	}

	/**
	 * Lists the values of the given attribute of all entries below the given base DN whose value starts with the given
	 * prefix.
	 */
	private static List<String> listAttributeWithPrefix(LDAPServerDescription server, String baseDN,
			String attribute, String prefix, int limit, String errorMessage) throws AuthenticationToolException {

		// The prefix is escaped as a filter value by the SDK, so "*" in input matches literally.
		Filter filter = Filter.createSubstringFilter(attribute, prefix, null, null);
		try {
			return listAllWithFilterAndLimit(server, baseDN, attribute, filter, limit);
		} catch (LDAPException e) {
			throw new AuthenticationToolException(errorMessage, e);
		}
	}

	/**
	 * Lists the logins of all user entries in the LDAP server that start with the given prefix.
	 */
	public static List<String> listUserNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws AuthenticationToolException {
		return listAttributeWithPrefix(server, server.baseDN, server.loginAttribute, prefix, limit,
				"Failed fetching user suggestions!");
	}

	/**
	 * Lists the names of all group entries in the LDAP server that start with the given prefix.
	 */
	public static List<String> listGroupNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws AuthenticationToolException {
		return listAttributeWithPrefix(server, server.groupsBaseDN, server.groupAttribute, prefix, limit,
				"Failed fetching group suggestions!");
	}

	/**
	 * A foreign security principal from Active Directory resolved to the server and entry where the relevant data is
	 * located.
	 */
	private static class ForeignSecurityPrincipal {

		private final Entry entry;
		private final NamedServer<LDAPServerDescription> server;

		private ForeignSecurityPrincipal(Entry entry, NamedServer<LDAPServerDescription> server) {
			this.entry = entry;
			this.server = server;
		}

		public String getServerName() {
			return server.name();
		}

		private LDAPServerDescription getServerDescription() {
			return server.serverDescription();
		}

		public Entry getEntry() {
			return entry;
		}

		public NamedServer<LDAPServerDescription> getServer() {
			return server;
		}

	}

	private LDAPUtils() {
		// Reflection-based instantiation also fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
