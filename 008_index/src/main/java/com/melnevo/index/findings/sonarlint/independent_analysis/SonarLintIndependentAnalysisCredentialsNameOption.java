/*
 * Server option holding the name of the external account whose credentials are used to reach the
 * independent SonarLint analysis service. validate checks that an account with that name exists in
 * the global external account index. getCredentialsName reads the stored option for callers and
 * turns a missing option or a blank name into null.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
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

/** Configures the {@link ExternalAccount}'s name of the service to use for independent SonarLint */
@SuppressWarnings("deprecation")
@ExportToTypeScript
@Option(id = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_ID, name = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = Integer.MAX_VALUE, visibilityFeatureToggle = EFeatureToggle.ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS)
@IndexValueClass(containedInBackup = true)
public class SonarLintIndependentAnalysisCredentialsNameOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option ID. */
	public static final String OPTION_ID = "sonar-lint-independent-analysis-credentials";

	/** The option name. */
	public static final String OPTION_NAME = "Credentials name for the SonarLint analysis service";

	/** The name of the external account to use for independent SonarLint analysis service. */
	@JsonProperty("credentialsName")
	@OptionFieldDescription(name = OPTION_NAME, description = "The name of the credentials to use for the independent SonarLint analysis service.")
	public String credentialsName = "Independent Analysis Service";

	/**
	 * Returns null when the option is valid and an error message otherwise; the only check made is
	 * that the named account exists.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The account index is opened from the global storage system, so the lookup does not
		// depend on any project's storage.
		ExternalAccountIndex externalAccountIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalAccountIndex.class);

		ExternalAccount externalAccount = externalAccountIndex.getExternalAccount(credentialsName);

		// A null account means the index has no entry under this name; the message quotes the name
		// so it can be compared with the configured accounts.
		if (externalAccount == null) {
			return "No external account exists with name '" + credentialsName + "'";
		}

		return null;
	}

	/** Returns the name of the credentials for the analysis service, or {@code null} if not configured. */
	public static String getCredentialsName(ServerOptionIndex optionIndex) throws StorageException {
		// Reads the option stored under OPTION_ID in the "server" scope; when nothing is stored
		// the registry yields null, and so does this method.
		SonarLintIndependentAnalysisCredentialsNameOption option = ServerOptionRegistry.getInstance().getOption(
				"server", SonarLintIndependentAnalysisCredentialsNameOption.OPTION_ID, null,
				SonarLintIndependentAnalysisCredentialsNameOption.class, optionIndex);

		if (option == null) {
			return null;
		}

		// Trimming before the emptiness test makes whitespace-only names count as unset: "  "
		// becomes "" and yields null, while " Svc " is returned as "Svc".
		String credentialsName = option.credentialsName.trim();
		if (StringUtils.isEmpty(credentialsName)) {
			return null;
		}

		return credentialsName;
	}

}
