/*
 * Provides the content hash that keys SonarLint findings in the cache, and looks up the
 * credentials for the SonarLint analysis service. Hashing feeds uniform path plus text through
 * 128-bit murmur3. Credential lookup resolves a name from a server option and then asks a provider
 * for that account, reporting each missing step as a StorageException.
 */
package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.google.common.hash.Hashing;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.option.server.ServerOptionIndex;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Various utils used for the independent SonarLint analysis feature.
 */
public class SonarLintIndependentAnalysisUtils {

	/**
	 * Prefix shared by both configuration errors, each appending the concrete step that is
	 * missing.
	 */
	private static final String BASE_CREDENTIALS_ERROR_MESSAGE = "Independent SonarLint analysis was enabled, but credentials for the analysis service are not fully configured. ";

	/**
	 * Path and text are concatenated before hashing, so the same text under another path gives a
	 * different key; Guava's HashCode renders the result as a hex string.
	 */
	public static String generateSonarLintFileHash(String uniformPath, String textContent) {
		return Hashing.murmur3_128().hashBytes(
				StringUtils.stringToBytes(uniformPath + textContent)).toString();
	}

	/**
	 * Used by the runner when it writes findings, so cache keys come from the element's own path
	 * and text.
	 */
	public static String generateSonarLintFileHash(BasicTokenElementInfo tokens) {
		return generateSonarLintFileHash(tokens.getUniformPath(), tokens.getText());
	}

	/**
	 * Finds the credentials that should be used for connecting to the SonarLint analysis service.
	 *
	 * @throws StorageException If the credentials are not yet configured.
	 */
	static ExternalCredentials getSonarLintAnalysisServiceCredentials(ServerOptionIndex serverOptions,
			IExternalCredentialsProvider credentialsProvider) throws StorageException {
		// A null name means the administrator option was never set.
		String credentialsName = SonarLintIndependentAnalysisCredentialsNameOption.getCredentialsName(serverOptions);
		if (credentialsName == null) {
			throw new StorageException(BASE_CREDENTIALS_ERROR_MESSAGE
					+ "Please set the 'Credentials name for the SonarLint analysis service' option in the administrator settings.");
		}

		// The name is set but no account with that name exists when the provider returns null,
		// which leads to the second error.
		ExternalCredentials externalCredentials = credentialsProvider.getExternalCredentials(credentialsName);
		if (externalCredentials != null) {
			return externalCredentials;
		}

		throw new StorageException(BASE_CREDENTIALS_ERROR_MESSAGE
				+ "Please create an external account with the name '" + credentialsName + "' (configured in the administrator settings).");
	}

	/**
	 * Private so the static helper class cannot be instantiated.
	 */
	private SonarLintIndependentAnalysisUtils() {
		// intentionally empty
	}
}
