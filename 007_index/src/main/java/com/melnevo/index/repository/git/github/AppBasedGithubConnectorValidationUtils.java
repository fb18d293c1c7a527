package com.melnevo.index.repository.git.github;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.index.repository.git.github.services.GitHubMetaInfoService;

import java.io.IOException;
import java.util.function.BiFunction;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.version.Version;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/**
 * Contains helper functions to validate a GitHub application-based Connector
 */
public class AppBasedGithubConnectorValidationUtils {

	/**
	 * If the {@link ConfigurationInitializationContext} is initialized for project creation and the collaborator
	 * check is not skipped, the user of the context is checked against the given {@link RepositoryId}.
	 */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
											   String password, RepositoryId repositoryId,
											   ConfigurationInitializationContext context, Logger interactionLogger)
			throws ConnectorValidationException {
		// The collaborator check only runs when a project is being created and the application has
		// not turned it off; all other reasons pass silently.
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION
				|| applicationDescription.skipCollaboratorCheck) {
			return;
		}
		// A creation context without a username cannot be checked, so it is rejected instead of
		// skipped.
		if (context.getUsername().isEmpty()) {
			throw new ConnectorValidationException("May not create GitHub connector from a context without username!");
		}
		checkUserIsCollaborator(applicationDescription, password, repositoryId, context.getUsername().get(),
				interactionLogger);
	}

	/**
	 * Check whether the given user is a collaborator with the given repository
	 * and throw a {@link ConnectorValidationException} if this is not the case.
	 */
	public static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
											   String password, RepositoryId repositoryId, String username,
											   Logger interactionLogger)
			throws ConnectorValidationException {
		// Each check builds its own client authenticated with the given token, so the collaborator
		// query runs with that token's rights.
		GitHubClient client = GitHubClientHelper
				.createGitHubClient(applicationDescription, interactionLogger, ConnectorValidationException::new);
		client.setOAuth2Token(password);
		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			// Any user the API does not report as a collaborator is refused, not only an unknown
			// repository.
			if (!collaboratorService.isCollaborator(repositoryId, username)) {
				throw new ConnectorValidationException("Your user " + username
						+ " is not a collaborator for repository " + repositoryId
						+ " and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			// Network or API failures are reported as validation errors, so an unreachable server
			// also blocks the connector.
			throw new ConnectorValidationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	/**
	 * We require version 2.14, use the meta endpoint to check GitHub Enterprise requirement is
	 * met. Skipped for public GitHub.
	 */
	public static void checkServerVersion(GitHubApplicationDescription applicationDescription, String password,
										  BiFunction<Version, String, Boolean> isOutdated, Logger interactionLogger)
			throws ConnectorValidationException {
		// Only Enterprise instances have a version to check; public GitHub always passes.
		if (applicationDescription.isPublicGitHub()) {
			return;
		}
		GitHubClient client = GitHubClientHelper
				.createGitHubClient(applicationDescription, interactionLogger, ConnectorValidationException::new);
		client.setOAuth2Token(password);

		try {
			Version minimumVersion = new Version(2, 14);
			String version = new GitHubMetaInfoService(client).getMetaInfoForEnterpriseInstance().getInstalledVersion();
			// isOutdated receives the minimum first and the reported version string second, e.g.
			// (2.14, "2.13.5") must yield true to reject.
			if (isOutdated.apply(minimumVersion, version)) {
				throw new ConnectorValidationException(
						"Minimum required GitHub Enterprise version is 2.14.0. Please update your server from version "
								+ version + " to be able to use this connector."
				);
			}
		} catch (IOException e) {
			throw new ConnectorValidationException("Determining GitHub's instance version failed: " + e.getMessage(), e);
		}
	}
}
