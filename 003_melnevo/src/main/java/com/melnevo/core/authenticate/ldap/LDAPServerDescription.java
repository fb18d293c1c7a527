/*
 * Holds the settings for one LDAP server, as one entry of a multi-valued authentication option
 * that is serialized through its JSON properties. validate runs the base class checks first and
 * then requires the login and group attributes. It then tests a live connection by reading both
 * base DNs through a pool from LDAPUtils. getUrl builds the ldap or ldaps address from hostname,
 * port and useSSL, and toString reuses it. getConnectionPoolKey joins the settings into one string
 * that names a pool for this configuration.
 */
package com.melnevo.core.authenticate.ldap;

import java.io.Serial;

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
 * Configuration for an connection to an LDAP server.
 */
@ExportToTypeScript
@Option(
		id = LDAPServerDescription.OPTION_ID,
		name = "LDAP Server",
		type = EOptionType.SERVER,
		multiOption = true,
		category = EOptionCategory.AUTH,
		orderingHint = 100
)
@IndexValueClass(containedInBackup = true)
public class LDAPServerDescription extends ServerDescriptionBase {

	public static final String OPTION_ID = "auth.ldap.server";

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	@OptionFieldDescription(name = "The hostname of the LDAP server")
	public String hostname = "";

	@JsonProperty
	@OptionFieldDescription(name = "The port to be used. Default ports are 389 for LDAP and 636 for LDAPS")
	public int port = 636;

	@JsonProperty
	@OptionFieldDescription(name = "Whether to use SSL when connecting to the LDAP server")
	public boolean useSSL = true;

	@JsonProperty
	@OptionFieldDescription(name = "The base DN used for searching users")
	public String baseDN = "";

	@JsonProperty
	@OptionFieldDescription(name = "The base DN used for searching groups")
	public String groupsBaseDN = "";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute used for groups")
	public String groupAttribute = "cn";

	@JsonProperty
	@OptionFieldDescription(name = "The DN used for the initial bind (optional)")
	public String bindDN = "";

	@JsonProperty
	@PasswordOption
	@OptionFieldDescription(name = "The password used for the initial bind (optional)")
	public String bindPassword = "";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute for the login")
	public String loginAttribute = "sAMAccountName";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute used to store group members")
	public String memberUid = "member";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute for the first name")
	public String firstNameAttribute = "givenName";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute for the last name")
	public String lastNameAttribute = "sn";

	@JsonProperty
	@OptionFieldDescription(name = "The LDAP attribute for the email")
	public String emailAttribute = "mail";

	@JsonProperty
	@OptionFieldDescription(name = "Automatic server synchronization schedule")
	@ScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@JsonProperty
	@OptionFieldDescription(name = "Allow Login with LDAP", description = "If disabled,"
			+ " login via LDAP will no longer be possible. Permission management via LDAP will continue to work.")
	public boolean loginEnabled = true;

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// An error from the base class wins, and the checks below do not run, so a description
		// only reaches the network test once the shared checks pass.
		String superError = super.validate(storageInfo, instanceConfiguration);
		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(loginAttribute)) {
			return "Login attribute missing!";
		}
		if (StringUtils.isEmpty(groupAttribute)) {
			return "Group attribute missing!";
		}

		try {
			// The pool is removed before the test and again in the finally block, so the check
			// does not start from an earlier pool for this description and leaves none behind.
			LDAPUtils.removeConnectionPool(this);
			LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);
			// With the UnboundID SDK, getEntry returns null when the DN does not exist, while bind
			// or connection failures arrive as LDAPException and are reported by the catch below.
			SearchResultEntry userBaseDnEntry = pool.getEntry(baseDN);
			if (userBaseDnEntry == null) {
				return "User Base DN " + baseDN + " was not found.";
			}
			SearchResultEntry groupBaseDnEntry = pool.getEntry(groupsBaseDN);
			if (groupBaseDnEntry == null) {
				return "Group Base DN " + groupsBaseDN + " was not found.";
			}
			// A null result means the description is valid, the same convention super.validate
			// follows.
			return null;
		} catch (LDAPException exception) {
			// For example, an unreachable host gives "Could not connect to the server: " followed
			// by the SDK's message.
			return "Could not connect to the server: " + exception.getMessage();
		} finally {
			LDAPUtils.removeConnectionPool(this);
		}
	}

	@Override
	public boolean isEmpty() {
		// Only the hostname decides emptiness; a description with every other field filled but no
		// hostname still counts as empty.
		return StringUtils.isEmpty(hostname);
	}

	/**
	 * Returns the URL of the LDAP server description.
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

	/**
	 * Generates a unique key for the connection pool for the connection with this configuration.
	 */
	public String getConnectionPoolKey() {
		StringBuilder poolIdBuilder = new StringBuilder();
		// Every instance field except bindPassword is appended in this fixed order, along with
		// userServer from the base class, with no separators; hostname "dir", port 636 and useSSL
		// true start the key with "dir636true".
		poolIdBuilder.append(hostname).append(port).append(useSSL).append(baseDN).append(groupsBaseDN)
				.append(groupAttribute).append(bindDN).append(loginAttribute).append(memberUid)
				.append(firstNameAttribute).append(lastNameAttribute).append(emailAttribute).append(updateSchedule)
				.append(userServer)
				.append(loginEnabled);
		return poolIdBuilder.toString();
	}
}
