/*
 * Brings the installation index in line with what each configured GitHub app reports. The full run
 * loads the configured apps once, synchronises each through its own client, and then drops every
 * stored app whose ID is no longer configured. Per-app synchronisation overwrites each reported
 * installation with its current repository names, then removes stored installations the app no
 * longer lists. A failing app or repository fetch is logged and skipped, while storage errors
 * during app removal propagate to the caller.
 */
package com.melnevo.core.authenticate.github.index;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for synchronising the GitHub installation index.
 */
public class GitHubInstallationIndexSynchronizer {

	/**
	 * Adds all installations from all installed GitHub apps, or removes them from the
	 * {@linkplain GitHubInstallationIndex index} if the app was uninstalled.
	 */
	public static void performFullInstallationIndexSynchronisation(ServerOptionIndex optionIndex,
			GitHubInstallationIndex installationIndex, AccessTokenIndex tokenIndex, Logger logger)
			throws StorageException {
		// Loaded once so that synchronisation and removal both work from the same set of
		// configured apps.
		List<GitHubApplicationDescription> applicationDescriptions = GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
		synchronizeConfiguredApplications(installationIndex, applicationDescriptions, tokenIndex, logger);
		removeDeletedApplications(installationIndex, applicationDescriptions, logger);
	}

	/** Synchronizes the installations of all GitHub apps configured in Melnevo. */
	private static void synchronizeConfiguredApplications(GitHubInstallationIndex installationIndex,
			List<GitHubApplicationDescription> applicationDescriptions, AccessTokenIndex tokenIndex, Logger logger) {
		// Counted per app so that the summary error is logged only when every app failed.
		int failedSynchronisations = 0;
		for (GitHubApplicationDescription description : applicationDescriptions) {
			try {
				performSynchronisationWithAppSpecificClient(installationIndex,
						new GitHubAppClient(
								description, tokenIndex, logger), logger);
			} catch (ServiceCallException | StorageException e) {
				// One app's failure leaves its stored entries untouched and does not stop the
				// remaining apps.
				failedSynchronisations++;
				logger.atError().withThrowable(e)
						.log("Synchronisation of GitHub installation index failed for "
								+ "installed GitHub app {}({}, {}). Continuing with next app.", description.urlName,
								description.appId, description.serverUrl);
			}
		}
		// The emptiness check prevents 0 == 0 from reporting a total failure when no apps are
		// configured.
		if (!applicationDescriptions.isEmpty() && failedSynchronisations == applicationDescriptions.size()) {
			logger.error("Synchronisation of GitHub installation index failed for all installed GitHub apps.");
		}
	}

	/** Removes deleted GitHub apps from the installation index. */
	private static void removeDeletedApplications(GitHubInstallationIndex installationIndex,
			List<GitHubApplicationDescription> applicationDescriptions, Logger logger) throws StorageException {
		List<String> storedAppIds = installationIndex.getAllInstalledApps().getFirstList();
		List<String> configuredAppIds = CollectionUtils.map(applicationDescriptions,
				applicationDescription -> applicationDescription.appId);
		// Stored and configured IDs are compared as strings; stored "1" and "2" with configured
		// "2" removes only "1".
		Set<String> appIdsToRemove = CollectionUtils.subtract(storedAppIds, configuredAppIds);
		logger.debug("Removing the GitHub apps with the following IDs from the installation index: {}",
				String.join(", ", appIdsToRemove));
		for (String appId : appIdsToRemove) {
			installationIndex.removeApp(appId);
		}
	}

	/**
	 * Synchronise Installations and their repositories with information from the GitHub App represented by
	 * {@code client}.
	 *
	 * @param installationIndex the index to store the installations in.
	 * @param client            configures which GitHub server and which GitHub app is used for synchronisation.
	 * @param logger            the logger to use
	 */
	public static void performSynchronisationWithAppSpecificClient(GitHubInstallationIndex installationIndex,
			GitHubAppClient client, Logger logger) throws StorageException, ServiceCallException {
		// A failure here aborts this app's whole run, including the removal of stale installations
		// below.
		List<Installation> availableInstallations = client.getAllInstallations();
		for (Installation installation : availableInstallations) {
			// Caught per installation, so a failed repository fetch skips only that installation.
			try {
				List<GitHubRepository> availableRepositories = client
						.getInstallationRepositories(installation.getId());
				List<String> repositoryNames = CollectionUtils
						.map(availableRepositories, GitHubRepository::fullName);
				OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(
						client.getApplicationDescriptionServerUrl(), installation.getAccountName());
				// Replaces the installation's repository set instead of merging, so repositories
				// dropped on GitHub disappear from the index.
				installationIndex
						.addInstallation(orgOrUserInstallationsKey, new LongKey(installation.getId()),
								installation.getAppId(), repositoryNames);
			} catch (ServiceCallException e) {
				// A skipped installation still counts as available below, so its existing index
				// entries are kept rather than removed.
				logger.atError().withThrowable(e)
						.log("Failed to fetch repositories for installation {} for app {} during GitHub installation index synchronization.",
								installation.getId(), installation.getAppId());
			}
		}

		// Also remove deleted installations.
		Set<Long> storedInstallations = installationIndex.getAllInstallationsForApp(client.getApplicationId());
		// With stored installations {10, 11, 12} and GitHub reporting {10, 12}, only 11 is
		// removed.
		Set<Long> installationsToRemove = CollectionUtils.subtract(storedInstallations,
				CollectionUtils.map(availableInstallations, Installation::getId));

		for (Long installationId : installationsToRemove) {
			// Found by scanning every organisation entry; null means none lists this installation.
			String organisation = installationIndex.getOrganisationForInstallation(installationId);
			// No removal happens then, so the installation's app and repository entries stay in
			// the index.
			if (organisation == null) {
				// The installation is not mapped to any organisation or user
				continue;
			}
			OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(
					client.getApplicationDescriptionServerUrl(), organisation);
			installationIndex.removeInstallation(orgOrUserInstallationsKey, installationId);
		}
	}

}
