package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Contains common methods to extract information from Gitea.
 */
public final class GiteaUtils {

	/** The default name of the main branch */
	public static final String MAIN_BRANCH = "main";

	/**
	 * Uses the Gitea web api to get the clone URL of a repository
	 *
	 * @param repositoryName
	 *            The name of the repository to get the URL for
	 * @throws ConnectorValidationException
	 *             If there was a problem with the configuration of this
	 *             connector
	 */
	public static String getRepositoryCloneUrl(GiteaClient client, String repositoryName)
			throws ConnectorValidationException {
		GiteaRepository repository;
		try {
			// The repository name must parse as a platform repository path; lookup failures become
			// validation errors so callers see one exception type.
			repository = client.getRepository(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryName));
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}

		// A repository without a clone URL is treated as a configuration problem rather than
		// returning null.
		return Optional.ofNullable(repository.cloneUrl()).orElseThrow(
				() -> new ConnectorValidationException("Could not retrieve clone URL for repository: " + repositoryName));
	}

	/**
	 * Computes the repository's Uri from the given configuration and
	 * credentials.
	 */
	public static URI getRepositoryCloneUri(@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials, @NonNull Logger logger)
			throws ProjectConfigurationException, RepositoryException {
		// Here the client uses the account's URI, not a connector option, so the server comes from
		// the credentials.
		GiteaClient client = new GiteaClient(credentials.uri, credentials.username, credentials.password, logger);
		// A missing "Repository Path" option fails before any request is sent.
		String repositoryPath = Optional.ofNullable(connectorConfiguration.getOptionValue("Repository Path"))
				.orElseThrow(() -> new ProjectConfigurationException("Repository path is null."));
		String url = getRepositoryCloneUrl(client, repositoryPath);

		try {
			// A clone URL that is not a valid URI is reported as a repository error, not a
			// configuration error.
			return UrlUtils.parseUri(url);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	private GiteaUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
