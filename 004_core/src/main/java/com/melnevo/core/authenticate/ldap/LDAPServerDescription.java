/*
 * Holds the settings for one configured LDAP server, which the option editor exposes and Jackson
 * maps by the JsonProperty names, and checks those settings against the live server. validate runs
 * the inherited checks, then requires the login and group attributes, then takes a connection pool
 * from LDAPUtils and looks up both base DNs. It returns the first problem as a message, or null
 * when all checks pass. getUrl builds the connection URL from hostname, port and useSSL, and
 * getConnectionPoolKey joins most settings into one string that names the pool.
 */
package com.melnevo.core.authenticate.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains all data necessary for connecting to and authenticating at an LDAP
 * server.
 */
@ExportToTypeScript
@Option(id = LDAPServerDescription.OPTION_ID, name = "LDAP Server", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class LDAPServerDescription extends ServerDescriptionBase {

	/** Option ID from editor. */
	public static final String OPTION_ID = "auth.ldap.server";

	private static final long serialVersionUID = 1L;

	/**
	 * IP or host name.
	 */
	@JsonProperty("hostname")
	@OptionFieldDescription(name = "The hostname of the LDAP server")
	public String hostname = "";

	/**
	 * IP port.
	 */
	@JsonProperty("port")
	@OptionFieldDescription(name = "The port to be used. Default ports are 389 for LDAP and 636 for LDAPS")
	public int port = 389;

	/** Whether to use SSL when connecting to the LDAP server */
	@JsonProperty("useSSL")
	@OptionFieldDescription(name = "Whether to use SSL when connecting to the LDAP server")
	public boolean useSSL = false;

	/**
	 * Base DN used for searching users
	 */
	@JsonProperty("baseDN")
	@OptionFieldDescription(name = "The base DN used for searching users")
	public String baseDN = "";

	/**
	 * Base DN used for searching groups
	 */
	@JsonProperty("groupsBaseDN")
	@OptionFieldDescription(name = "The base DN used for searching groups")
	public String groupsBaseDN = "";

	/**
	 * Group attribute name
	 */
	@JsonProperty("groupAttribute")
	@OptionFieldDescription(name = "The LDAP attribute used for groups")
	public String groupAttribute = "cn";

	/**
	 * DN used for the initial bind
	 */
	@JsonProperty("bindDN")
	@OptionFieldDescription(name = "The DN used for the initial bind (optional)")
	public String bindDN = "";

	/**
	 * Password used for the initial bind
	 */
	@JsonProperty("bindPassword")
	@PasswordOption
	@OptionFieldDescription(name = "The password used for the initial bind (optional)")
	public String bindPassword = "";

	/**
	 * Attribute to search for for login
	 */
	@JsonProperty("loginAttribute")
	@OptionFieldDescription(name = "The LDAP attribute for the login")
	public String loginAttribute = "sAMAccountName";

	/**
	 * Attribute identifying members of a group.
	 */
	@JsonProperty("memberUid")
	@OptionFieldDescription(name = "The LDAP attribute used to store group members")
	public String memberUid = "member";

	/**
	 * First name attribute
	 */
	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(name = "The LDAP attribute for the first name")
	public String firstNameAttribute = "givenName";

	/**
	 * Last name attribute
	 */
	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(name = "The LDAP attribute for the last name")
	public String lastNameAttribute = "sn";

	/**
	 * Email attribute
	 */
	@JsonProperty("emailAttribute")
	@OptionFieldDescription(name = "The LDAP attribute for the email")
	public String emailAttribute = "mail";

	/**
	 * Automatic synchronization schedule
	 */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	/**
	 * Flag to enable/disable login with LDAP.
	 */
	@JsonProperty("loginEnabled")
	@OptionFieldDescription(name = "Allow Login with LDAP", description = "If disabled, login via LDAP will no longer be possible. "
			+ "Permission management via LDAP will continue to work.")
	public boolean loginEnabled = true;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	/**
	 * Returns null when the settings pass and otherwise the message of the first failing check.
	 * The local attribute checks run before any network access, so a missing attribute is reported
	 * without contacting the server.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		{
			// The inherited checks run first, and their message takes precedence over every
			// LDAP-specific one.
			String superError = super.validate(storageInfo, instanceConfiguration);
			if (superError != null) {
				return superError;
			}
		}

		if (StringUtils.isEmpty(loginAttribute)) {
			return "Login attribute missing!";
		}

		if (StringUtils.isEmpty(groupAttribute)) {
			return "Group attribute missing!";
		}

		try {
			// The pool for this description is removed before it is obtained, so the lookups below
			// are not made on one obtained earlier. The finally block removes it again on every
			// exit path, including the early returns below.
			LDAPUtils.removeConnectionPool(this);
			LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);
			// UnboundID's getEntry returns null, rather than throwing, when the DN does not exist,
			// so a missing base DN becomes a message. The user base DN is checked before the group
			// base DN, so only the first missing one is reported.
			SearchResultEntry userBaseDnEntry = pool.getEntry(baseDN);
			if (userBaseDnEntry == null) {
				return "User Base DN " + baseDN + " was not found.";
			}
			SearchResultEntry groupBaseDnEntry = pool.getEntry(groupsBaseDN);
			if (groupBaseDnEntry == null) {
				return "Group Base DN " + groupsBaseDN + " was not found.";
			}
		} catch (LDAPException e) {
			// Connection and bind failures and LDAP errors from either lookup all end here as a
			// message. Other exception types propagate to the caller.
			return "Could not connect to the server: " + e.getMessage();
		} finally {
			LDAPUtils.removeConnectionPool(this);
		}

		return null;
	}

	@Override
	public boolean isEmpty() {
		// Only the hostname decides emptiness, so a description with every other field filled in
		// but no hostname still counts as empty.
		return StringUtils.isEmpty(hostname);
	}

	/**
	 * Return URL to the LDAP server.
	 */
	public String getUrl() {
		if (useSSL) {
			return "ldaps://" + hostname + ":" + port;
		}
		return "ldap://" + hostname + ":" + port;
	}

	@Override
	public String toString() {
		return getUrl();
	}

	/** Returns the key identifying the connection pool for this server configuration. */
	public String getConnectionPoolKey() {
		StringBuilder poolIdBuilder = new StringBuilder();
		// The fields are concatenated in a fixed order with no separators, along with the
		// inherited userServer. bindPassword is not appended, so two descriptions that differ only
		// in the password give the same key. For example, hostname dc1, port 389 and useSSL false
		// start the key with dc1389false.
		poolIdBuilder
				.append(hostname).append(port).append(useSSL)
				.append(baseDN).append(groupsBaseDN).append(groupAttribute)
				.append(bindDN).append(loginAttribute).append(memberUid)
				.append(firstNameAttribute).append(lastNameAttribute).append(emailAttribute)
				.append(updateSchedule).append(userServer).append(loginEnabled);
		return poolIdBuilder.toString();
	}
}
