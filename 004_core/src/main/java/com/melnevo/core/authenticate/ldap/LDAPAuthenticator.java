/*
 * Checks a user's password against an LDAP server by a simple bind: it resolves the user's DN from
 * the server settings, opens one connection, binds with that DN and password, and reports success
 * only for a SUCCESS result code. Disabled login, an unknown DN, a failed bind and an
 * LDAPException all return false rather than throwing; only storage errors propagate to the
 * caller.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * LDAP authentication tool.
 * <p>
 * The login uses the server settings of the specific server.
 */
public class LDAPAuthenticator
		extends ToolAuthenticatorBase<LDAPServerDescription> {

	/** Unique identifier of this authenticator. */
	public static final String IDENTIFIER = LDAPAuthenticator.class.getSimpleName();

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public LDAPAuthenticator() {
		super(EAuthenticationTool.LDAP, LDAPServerDescription.class);
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	@Override
	protected boolean authenticate(NamedServer<LDAPServerDescription> server, User user, byte[] password,
			ServerOptionIndex optionIndex) throws StorageException {
		// A server with login disabled rejects every user without being contacted.
		if (!server.serverDescription().loginEnabled) {
			return false;
		}

		LDAPConnection connection = null;
		String dn = null;
		try {
			dn = LDAPUtils.getUserDN(server.serverDescription(), user, server.name(), optionIndex);
			// No DN means the user cannot be located on this server, so no bind is attempted.
			if (dn == null) {
				return false;
			}

			connection = LDAPUtils.createSingleConnection(server.serverDescription());

			SimpleBindRequest bindRequest = new SimpleBindRequest(dn, password);
			// A non-success result is judged in determineResultSuccess and an LDAPException is
			// caught below; both end as false.
			BindResult result = connection.bind(bindRequest);

			// Clear password for security reasons
			Arrays.fill(password, (byte) 0);

			return determineResultSuccess(result);
		} catch (LDAPException e) {
			LOGGER.warn("LDAP login for user " + user + " on " + server + " using DN " + dn + " failed: " + e.toString(),
					e);
			return false;
		} finally {
			// Closes the connection on every path, including the return after a bind and the
			// exception path.
			if (connection != null) {
				connection.close();
			}
		}
	}

	/** Determine whether the result of an LDAP bind operation was successful. */
	private static boolean determineResultSuccess(BindResult result) {
		ResultCode resultCode = result.getResultCode();
		if (resultCode.equals(ResultCode.SUCCESS)) {
			return true;
		}
		// Logs the result code and the full result text so a rejected bind can be diagnosed.
		LOGGER.warn("LDAP login failed: " + resultCode.toString() + "\n" + result.toString());
		return false;
	}

}
