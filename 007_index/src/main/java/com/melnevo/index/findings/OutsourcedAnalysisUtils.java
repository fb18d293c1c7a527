package com.melnevo.index.findings;

import com.melnevo.core.accounts.ExternalCredentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities related to outsourced computation of analysis results. */
public class OutsourcedAnalysisUtils {

	/**
	 * Looks up the credentials used to perform the analysis. Assuming that the uri
	 * with which the ExecutionServer is configured is the same as the uri of the
	 * Melnevo server that requested the analysis.
	 */
	public static ExternalCredentials findFirstCredentialsForMelnevoServerAt(String targetAddress,
			List<ExternalCredentials> knownCredentials) throws StorageException {
		URI target = URI.create(ensurePathHasTrailingSlash(targetAddress));
		for (ExternalCredentials credentials : knownCredentials) {
			URI uri;
			try {
				// A malformed credential URI is skipped and does not abort the search.
				uri = new URI(ensurePathHasTrailingSlash(credentials.uri));
			} catch (URISyntaxException e) {
				LogManager.getLogger().debug(
						"Can't parse URI of external credential " + credentials.credentialsName + ": " + credentials.uri);
				continue;
			}
			// URI.equals is exact on scheme, host, port and path, so only the first exact match is
			// returned.
			if (uri.equals(target)) {
				return credentials;
			}
		}
		// Reached when no credential matches, including when the list is empty.
		throw new StorageException(
				"Computing \"outsourced\" analyses for other Melnevo servers was enabled, but credentials for the Melnevo server are not configured on this execution server. Please create an external account with the uri '"
						+ targetAddress + "' (that is the url of the Melnevo server that requested "
						+ "the analysis). It is required to notify the Melnevo server that the results are ready.");
	}

	private static String ensurePathHasTrailingSlash(String path) {
		return StringUtils.ensureEndsWith(path, "/");
	}
}
