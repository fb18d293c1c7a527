/*
 * Computes the hash that serves as the key for cached SonarLint findings and resolves the external
 * account configured as credentials for the analysis service. The runner uses the hash both to
 * skip files that already have cached findings and to store new ones.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.google.common.hash.Hashing;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utils regarding the SonarLint independent analysis feature.
 */
public final class SonarLintIndependentAnalysisUtils {

	private static final String BASE_CREDENTIALS_ERROR_MESSAGE = "Independent SonarLint analysis was enabled, but " +
			"credentials for the analysis service are not fully configured. ";

	/**
	 * Hashes the path and text joined together with 128-bit Murmur3 and returns the result as a
	 * hex string. Because the path is part of the input, the same text under two different paths
	 * gives two different keys, and any edit to either changes the key.
	 */
	public static String generateSonarLintFileHash(String uniformPath, String textContent) {
		return Hashing.murmur3_128()
				.hashBytes(StringUtils.stringToBytes(uniformPath + textContent))
				.toString();
	}

	public static String generateSonarLintFileHash(BasicTokenElementInfo tokens) {
		// Delegates so that the runner and any caller holding raw path and text produce identical
		// keys.
		return generateSonarLintFileHash(tokens.getUniformPath(), tokens.getText());
	}

	/**
	 * Returns the external account configured as credentials for the SonarLint analysis service.
	 */
	static ExternalAccount getSonarLintAnalysisServiceCredentials(ServerOptionIndex serverOptions,
																  IExternalAccountProvider externalAccountProvider)
			throws StorageException {
		// Resolution takes two steps, option name and then account. Each failure raises a
		// StorageException that begins with the shared message and names the setting or account to
		// fix.
		String accountName = SonarLintIndependentAnalysisCredentialsNameOption.getCredentialsName(serverOptions);
		if (accountName == null) {
			throw new StorageException(
					BASE_CREDENTIALS_ERROR_MESSAGE + "Please set the 'Credentials name for the SonarLint analysis " +
							"service' option in the administrator settings.");
		}

		ExternalAccount externalAccount = externalAccountProvider.getExternalAccount(accountName);
		if (externalAccount == null) {
			throw new StorageException(
					BASE_CREDENTIALS_ERROR_MESSAGE + "Please create an external account with the name "+
							"'" + accountName + "' (configured in the administrator settings).");
		}

		return externalAccount;
	}

	private SonarLintIndependentAnalysisUtils() {
		// The constructor throws, so even a reflective instantiation of this static-only class
		// fails.
		throw new UtilsInstantiationNotSupportedException();
	}
}
