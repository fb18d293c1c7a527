/*
 * Finds GitHub application descriptions stored as server multi-options under the GitHub SSO option
 * id, picks one by app id and an optional server URL, and checks its configuration.
 * loadConfiguredApplication loads every description, matches it, then validates it. A factory
 * supplied by the caller turns configuration problems into the caller's own exception type.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility functionality to manage configured GitHub apps */
public class GitHubAppUtils {

	/** Load all configured GitHub applications */
	public static List<GitHubApplicationDescription> loadAllConfiguredApplications(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Casts each value of the multi-option map to GitHubApplicationDescription, so a value of
		// any other type makes Class.cast throw ClassCastException.
		return CollectionUtils.map(ServerOptionRegistry.getServerMultiOptionAll(ESsoAuthenticatorType.GITHUB.getOptionId(), serverOptionIndex)
				.values(), GitHubApplicationDescription.class::cast);
	}

	/** Load configured GitHub application for GitHub server */
	public static <X extends Exception> @Nullable GitHubApplicationDescription loadConfiguredApplication(String appId, String serverUrl,
																										 ServerOptionIndex serverOptionIndex,
																										 Function<String, X> exceptionFactory) throws X, StorageException {
		List<GitHubApplicationDescription> availableAppDescriptions = loadAllConfiguredApplications(serverOptionIndex);
		for (GitHubApplicationDescription appDescription : availableAppDescriptions) {
			// The first description in list order whose app id matches wins. An empty serverUrl
			// matches any server, so if servers A and B hold the same id, A's description is
			// returned. Otherwise URLs are compared with GitHubUtils.areGitHubUrlsEqual, not plain
			// string equality.
			if (appDescription.appId.equals(appId) && (serverUrl.isEmpty() || GitHubUtils.areGitHubUrlsEqual(appDescription.serverUrl,
					serverUrl))) {
				return validateApplicationDescription(appDescription, exceptionFactory);
			}
		}
		// Reached only when nothing matches, so a missing app is a StorageException whatever the
		// exception factory is.
		throw new StorageException("Failed to load GitHub app because there is no GitHub app with id " + appId + " for URL " + serverUrl +
				".");
	}

	/**
	 * Returns the provided application description or throws an exception using the provided exception factory, if the configuration for
	 * the app is invalid
	 */
	private static <X extends Exception> @Nullable GitHubApplicationDescription validateApplicationDescription(
			GitHubApplicationDescription applicationDescription, Function<String, X> exceptionFactory) throws X {
		// Null is returned only when the factory is null. With a factory, reportConfigurationError
		// throws before either return.
		if (applicationDescription == null) {
			reportConfigurationError(exceptionFactory, "");
			return null;
		} else {
			Optional<String> optionalConfigurationCheckMessage = applicationDescription.validateApplication();
			if (optionalConfigurationCheckMessage.isPresent()) {
				reportConfigurationError(exceptionFactory, optionalConfigurationCheckMessage.get());
				return null;
			} else {
				return applicationDescription;
			}
		}
	}

	/** Report configuration warning using exception factory function if set */
	private static <X extends Exception> void reportConfigurationError(Function<String, X> exceptionFactory, String detailError) throws X {
		// With a null factory nothing is thrown. The detail text follows a fixed setup hint and is
		// empty for a null description.
		if (exceptionFactory != null) {
			throw exceptionFactory.apply(
					"GitHub integration not configured. Configure GitHub support at Admin > Settings > Github Integration. " + detailError);
		}
	}
}
