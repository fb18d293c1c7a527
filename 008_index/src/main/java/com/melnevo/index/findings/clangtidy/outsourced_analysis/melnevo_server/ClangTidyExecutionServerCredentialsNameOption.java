package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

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

/**
 * Server option storing the account name for the outsourced clang-tidy analysis
 * execution server.
 *
 * <p>
 * The name refers to an {@link ExternalAccount} that must be configured in the
 * Admin/External Accounts view. The account should point to a server that
 * implements the Clang-Tidy outsourced analysis interface (e.g. this server or
 * another Melnevo server).
 */
@ExportToTypeScript
@Option(id = ClangTidyExecutionServerCredentialsNameOption.OPTION_ID, name = ClangTidyExecutionServerCredentialsNameOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = Integer.MAX_VALUE, visibilityFeatureToggle = EFeatureToggle.ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS)
@IndexValueClass(containedInBackup = true)
public class ClangTidyExecutionServerCredentialsNameOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique ID of this option. */
	public static final String OPTION_ID = "clang-tidy-execution-server-account-name";

	/** Name of this option. */
	public static final String OPTION_NAME = "External-account name for the ClangTidy analysis execution server";

	/**
	 * The field defaults to a fixed account name, so validation fails until an external account
	 * with exactly this name exists or the value is changed.
	 */
	@OptionFieldDescription(name = OPTION_NAME, description = ("""
			The name of the credentials to use for the outsourced ClangTidy analysis service.
			Must be the name of an External Account configured in the Admin/External Accounts view.
			The account must point to a server that implements the Clang-Tidy outsourced analysis interface (e.g., this server or another Melnevo server).
			"""))
	@JsonProperty("credentialsName")
	public String credentialsName = "Outsourced Analysis Execution Server";

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Resolves the name against the global external-account index; returning null signals a
		// valid option, any string is the error shown to the user.
		ExternalAccountIndex credentialsProvider = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ExternalAccountIndex.class);
		ExternalAccount externalAccount = credentialsProvider.getExternalAccount(credentialsName);
		if (externalAccount == null) {
			// The lookup uses the raw field value, while getCredentialsName trims it, so a name
			// with surrounding spaces fails validation here.
			return "No external account exists with name '" + credentialsName + "'";
		}
		return null;
	}

	/** Returns the configured credentials name, or {@code null} if unset. */
	public static String getCredentialsName(ServerOptionIndex optionIndex) throws StorageException {
		// Reads the option from the server-wide scope; a null result means no value is stored and
		// is passed on as null rather than the field default.
		ClangTidyExecutionServerCredentialsNameOption option = ServerOptionRegistry.getInstance().getOption(
				"server", OPTION_ID, null,
				ClangTidyExecutionServerCredentialsNameOption.class, optionIndex);
		if (option == null) {
			return null;
		}

		// Whitespace-only names count as unset, so callers get either a non-blank trimmed name or
		// null.
		String name = option.credentialsName.trim();
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		return name;
	}
}
