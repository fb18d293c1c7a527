package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.index.issues.rtc.client.RtcWorkItemClient;

/**
 * Helpers shared by RTC connector setup.
 */
public class RtcConnectorUtils {

	/** Checks whether we can log in with the given account details. */
	public static void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			// Building the client alone does not contact the server; the forced login does.
			RtcWorkItemClient client = new RtcWorkItemClient(url, username, password);
			// Use forceLogin to check the credentials.
			client.forceLogin();
		} catch (ServiceCallException e) {
			// Wraps service failures so configuration validation reports them as a credentials
			// problem.
			throw new ConnectorValidationException("Invalid credentials: " + e.getMessage(), e);
		}
	}
}
