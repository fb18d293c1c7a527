/*
 * Shared base for GitHub endpoints. It reads the GitHub Apps configured in the server options and
 * builds an app client for one of them, using the global access-token index and a logger supplied
 * by the subclass through getLogger.
 */
package com.melnevo.service.github;

import com.melnevo.core.authenticate.github.GitHubAppClient;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.service.base.ApiBase;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class GitHubServiceBase extends ApiBase {

	protected GitHubAppClient getGithubAppClient(String appId) throws StorageException {
		// Matched by exact string equality on appId, and the first match wins. If no app matches,
		// a StorageException is thrown rather than a client error.
		Optional<GitHubApplicationDescription> applicationDescription = getGitHubApplicationDescriptions().stream()
				.filter(gitHubApplicationDescription -> gitHubApplicationDescription.appId.equals(appId)).findFirst();
		if (applicationDescription.isEmpty()) {
			throw new StorageException("No GitHub application for " + appId + " installed.");
		}
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		return new GitHubAppClient(applicationDescription.get(), accessTokenIndex, getLogger());
	}

	protected List<GitHubApplicationDescription> getGitHubApplicationDescriptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return GitHubUtils.loadAllConfiguredApplications(optionIndex);
	}

	/**
	 * This logger is passed to every client that getGithubAppClient builds.
	 */
	protected abstract Logger getLogger();

}
