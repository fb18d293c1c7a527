/*
 * Looks up the external account that holds the credentials for the outsourced ClangTidy analysis
 * service. The account name is read from a server option, and the account is then fetched from the
 * provider by that name. If either step finds nothing, a StorageException is thrown whose message
 * tells the administrator what to configure.
 */
package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server.ClangTidyExecutionServerCredentialsNameOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class ClangTidyOutsourcedAnalysisUtils {

	private static final String BASE_CREDENTIALS_ERROR_MESSAGE = "Outsourcing ClangTidy analyses was enabled, but credentials for the analysis service are not fully configured. ";

	public static ExternalAccount getClangTidyAnalysisServiceCredentials(ServerOptionIndex serverOptions,
			IExternalAccountProvider externalAccountProvider) throws StorageException {
		String accountName = ClangTidyExecutionServerCredentialsNameOption.getCredentialsName(serverOptions);
		// A null name means the option is unset, so the provider is never asked to look up a null
		// name.
		if (accountName == null) {
			throw new StorageException(
					BASE_CREDENTIALS_ERROR_MESSAGE
							+ "Please set the 'External-account name for the ClangTidy analysis execution server' option in the administrator settings.");
		}

		ExternalAccount externalAccount = externalAccountProvider
				.getExternalAccount(accountName);
		// Here the name is set, but the provider has no account with that name.
		if (externalAccount == null) {
			throw new StorageException(
					BASE_CREDENTIALS_ERROR_MESSAGE
							+ "Please create an external account with the name '" + accountName
							+ "' (configured in the administrator settings).");
		}
		return externalAccount;
	}

	/**
	 * The throwing private constructor blocks instantiation, even through reflection.
	 */
	private ClangTidyOutsourcedAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
