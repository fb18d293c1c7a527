package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link IAuthenticator} for Crowd servers. The name of the server for authentication is the name in
 * the server description. See {@link CrowdServerDescription#name}.
 */
public class CrowdAuthenticator extends ToolAuthenticatorBase<CrowdServerDescription> {

	/**
	 * Identifier of this authenticator (see {@link IAuthenticator#getAuthenticatorIdentifier()}).
	 */
	public static final String IDENTIFIER = CrowdAuthenticator.class.getSimpleName();
	private static final Logger LOGGER = LogManager.getLogger();

	public CrowdAuthenticator() {
		super(EAuthenticationTool.CROWD, CrowdServerDescription.class);
	}

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/**
	 * Any AuthenticationToolException from the remote check is turned into a plain refusal;
	 * StorageException is not declared here.
	 */
	@Override
	protected boolean authenticate(NamedServer<CrowdServerDescription> server, User user, byte[] password,
								   ServerOptionIndex serverOptionIndex) {
		try {
			// The remote client takes the password as a string, so the byte array is converted
			// before the call.
			String passwordString = StringUtils.bytesToString(password);
			CrowdUtils.authenticateUser(user, passwordString, server.serverDescription());
			// Reaching this line means the remote check threw nothing, which is the only success
			// signal.
			return true;
		} catch (AuthenticationToolException e) {
			// The exception is logged with its stack trace but not rethrown, so callers see only
			// false.
			LOGGER.error("Authentication failed: " + e.getMessage(), e);
			return false;
		}
	}

}
