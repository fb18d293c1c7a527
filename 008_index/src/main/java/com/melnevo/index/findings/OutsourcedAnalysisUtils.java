package com.melnevo.index.findings;

import com.melnevo.core.accounts.ExternalAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class OutsourcedAnalysisUtils {

	/**
	 * Scans through all given {@link ExternalAccount}s and tries to find an {@link ExternalAccount} whose
	 * {@link ExternalAccount#uri} points to the same Melnevo instance as the given {@code targetAddress}.
	 *
	 * @return The first matching {@link ExternalAccount} if one was found. An exception is thrown otherwise.
	 */
	public static ExternalAccount findFirstCredentialsForMelnevoServerAt(String targetAddress,
			List<ExternalAccount> knownCredentials) throws StorageException {
		URI target = URI.create(ensurePathHasTrailingSlash(targetAddress));
		for (ExternalAccount credentials : knownCredentials) {
			URI uri;
			try {
				// Accounts whose URI cannot be parsed are skipped with a debug log, so one bad
				// account does not stop the search.
				uri = new URI(ensurePathHasTrailingSlash(credentials.uri));
			} catch (URISyntaxException e) {
				LogManager.getLogger().debug(
						"Can't parse URI of external credential " + credentials.accountName + ": " + credentials.uri);
				continue;
			}
			if (uri.equals(target)) {
				return credentials;
			}
		}
		// Also reached when the list of known credentials is empty.
		throw new StorageException(
				"Computing \"outsourced\" analyses for other Melnevo servers was enabled, but credentials for the " +
						"Melnevo server are not configured on this execution server. Please create an external " +
						"account with the uri '" + targetAddress + "' (that is the url of the Melnevo server that " +
						"requested the analysis). It is required to notify the Melnevo server that the results are" +
						" ready.");
	}

	private static String ensurePathHasTrailingSlash(String path) {
		return StringUtils.ensureEndsWith(path, "/");
	}

	private OutsourcedAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
