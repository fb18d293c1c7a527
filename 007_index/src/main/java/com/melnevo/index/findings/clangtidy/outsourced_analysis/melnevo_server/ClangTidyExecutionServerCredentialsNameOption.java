/*
 * Holds the name of an external-credentials entry that the outsourced ClangTidy analysis uses to
 * reach its execution server, stored as a server option that is shown only while the outsourced
 * ClangTidy feature toggle is on. validate resolves that name against the global
 * ExternalCredentialsIndex and reports an error text when no entry matches. getCredentialsName is
 * the read path for other code: it loads the stored option from the server-options index and hands
 * back a normalized name or null.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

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
 * {@link Option} type for specifying the credentials set name for the
 * outsourced analysis execution server.
 */
@ExportToTypeScript
@Option(
		id = ClangTidyExecutionServerCredentialsNameOption.OPTION_ID,
		name = ClangTidyExecutionServerCredentialsNameOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = Integer.MAX_VALUE,
		visibilityFeatureToggle = EFeatureToggle.ENABLE_OUTSOURCED_CLANG_TIDY_ANALYSIS)
@IndexValueClass(containedInBackup = true)
public class ClangTidyExecutionServerCredentialsNameOption implements IOption {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** Internal id. */
	public static final String OPTION_ID = "clang-tidy-execution-server-account-name";

	/** Human-readable name */
	public static final String OPTION_NAME = "External-account name for the ClangTidy analysis execution server";

	/** Credentials name */
	@JsonProperty("credentialsName")
	@OptionFieldDescription(name = OPTION_NAME, description = """
			The name of the credentials to use for the outsourced ClangTidy analysis service.
			Must be the name of an External Account configured in the Admin/External Accounts view.
			The account must point to a server that implements the Clang-Tidy outsourced analysis interface (e.g., this server or another Melnevo server).
			""")
	public String credentialsName = "Outsourced Analysis Execution Server";

	/**
	 * Returns null when the option is valid and an error message otherwise; the lookup uses
	 * credentialsName exactly as stored, without trimming.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = (ExternalCredentialsIndex) storageInfo
				.getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class);
		// A null result means no external account is registered under this name, which is the only
		// case reported as invalid.
		ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(this.credentialsName);
		if (externalCredentials == null) {
			return "No external account exists with name '" + this.credentialsName + "'";
		}
		// Null signals success to the caller of validate, not a missing value.
		return null;
	}

	/** Read the execution server credentials name from the server-options index. */
	public static String getCredentialsName(ServerOptionIndex serverOptions) throws StorageException {
		// Yields null when no option of this type can be obtained, which the next check turns into
		// a null name.
		ClangTidyExecutionServerCredentialsNameOption option = ServerOptionRegistry.getInstance()
				.getOption("server", OPTION_ID, null, ClangTidyExecutionServerCredentialsNameOption.class,
						serverOptions);
		if (option == null) {
			return null;
		}
		// Surrounding whitespace is removed so that, for example, "  Build Server " is returned as
		// "Build Server", and a value of only blanks becomes empty and is reported as null.
		String trimmedName = option.credentialsName.trim();
		if (StringUtils.isEmpty(trimmedName)) {
			return null;
		}
		return trimmedName;
	}
}
