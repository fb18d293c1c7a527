/*
 * Server option that holds the name of the external credentials used for the independent SonarLint
 * analysis service. validate looks the name up in the global ExternalCredentialsIndex and returns
 * an error message if it is missing, or null if it exists. getCredentialsName reads the stored
 * option through the server option registry and normalizes it. It returns null when no option
 * comes back or when the name is blank after trimming.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Server option to select the name of {@link com.melnevo.core.accounts.ExternalCredentials} that will be sent to the
 * Sonar Lint Independent Analysis service.
 */
@ExportToTypeScript
@Option(
		id = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_ID,
		name = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = Integer.MAX_VALUE,
		visibilityFeatureToggle = EFeatureToggle.ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS)
@IndexValueClass(containedInBackup = true)
public class SonarLintIndependentAnalysisCredentialsNameOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "sonar-lint-independent-analysis-credentials";

	public static final String OPTION_NAME = "Credentials name for the SonarLint analysis service";

	/**
	 * getCredentialsName trims this value, and a name that is blank after trimming yields null
	 * there.
	 */
	@JsonProperty("credentialsName")
	@OptionFieldDescription(
			name = OPTION_NAME,
			description = "The name of the credentials to use for the independent SonarLint analysis service.")
	public String credentialsName = "Independent Analysis Service";

	/**
	 * Checks that the external credentials for which {@link #credentialsName} stores the name exists
	 */
	@Override
	public String validate(
			IStorageInfo storageInfo,
			InstanceConfiguration instanceConfiguration
	) throws StorageException {

		ExternalCredentialsIndex credentialsIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalCredentialsIndex.class);

		ExternalCredentials externalCredentials = credentialsIndex.getExternalCredentials(credentialsName);

		// A null result means the index holds no credentials under exactly this name. The message
		// quotes the name so the user can see what was looked up.
		if (externalCredentials == null) {
			return "No external account exists with name '" + credentialsName + "'";
		}

		// Null tells the caller that the option is valid.
		return null;
	}

	/** Returns the credentials name if present and non-empty */
	public static String getCredentialsName(ServerOptionIndex optionIndex) throws StorageException {
		// Queries the registry with the "server" key and OPTION_ID. A null result is handled below
		// as "no credentials" rather than as an error.
		SonarLintIndependentAnalysisCredentialsNameOption view = ServerOptionRegistry.getInstance()
				.getOption(
						"server",
						OPTION_ID,
						null,
						SonarLintIndependentAnalysisCredentialsNameOption.class,
						optionIndex);

		if (view == null) {
			return null;
		}

		// Trimming happens first, so a name of only spaces, such as "   ", becomes "" and is
		// treated the same as no name.
		String credentialsName = view.credentialsName.trim();
		if (StringUtils.isEmpty(credentialsName)) {
			// No selected name, disabling credentials
			return null;
		}

		return credentialsName;
	}
}
