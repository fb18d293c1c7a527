package com.melnevo.index.repository.git.common;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Defines the connector options that enable the integrations for merge requests.
 */
@ExportToTypeScript
public enum EVotingConnectorOption {

	/* Exposes the string representation of the connector option names, so they can be accessed in TS as well */
	FINDINGS_INTEGRATION_OPTION("Enable Findings integration for merge requests"),
	/**
	 * These strings must equal the option names that the enablement checks look up, or the checks
	 * will see the option as missing.
	 */
	TESTING_INTEGRATION_OPTION("Enable Testing integration for merge requests"),
	COMMIT_ALERTS_INTEGRATION_OPTION("Enable Commit Alerts for merge requests");

	private final String optionName;

	EVotingConnectorOption(String optionName) {
		this.optionName = optionName;
	}

	/** Returns the name of the connector's option. */
	public String getOptionName() {
		return optionName;
	}
}
