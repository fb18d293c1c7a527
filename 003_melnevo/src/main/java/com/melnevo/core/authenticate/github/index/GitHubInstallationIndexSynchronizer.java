/*
 * Brings the GitHubInstallationIndex in line with the installations that each configured GitHub
 * app reports. The entry point loads the configured app descriptions and syncs each one through
 * its own client. It then drops the stored apps that are no longer configured. A per-app sync
 * writes every live installation with its current repositories, then removes that app's stored
 * installations that are missing from the live list. A failure for one app, or for one
 * installation's repositories, is logged and skipped so the remaining work still runs.
 */
package com.melnevo.core.authenticate.github.index;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubAppClient;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class GitHubInstallationIndexSynchronizer {

    /**
     * Synchronizes the provided {@link GitHubInstallationIndex} with all installations and repositories for all
     * configured GitHub apps.
     */
    public static void performFullInstallationIndexSynchronisation(ServerOptionIndex optionIndex,
                                                                   GitHubInstallationIndex installationIndex,
                                                                   AccessTokenIndex tokenIndex, Logger logger)
            throws StorageException {
        List<GitHubApplicationDescription> applicationDescriptions =
                GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
        // Each app's failures are caught and logged inside this loop, so this step never aborts
        // the cleanup that follows.
        synchronizeConfiguredApplications(installationIndex, applicationDescriptions, tokenIndex, logger);
        // Removal is based on the configured list, not on which apps synced successfully, so a
        // configured app whose sync failed keeps its stored entries.
        removeDeletedApplications(installationIndex, applicationDescriptions, logger);
    }

    private static void synchronizeConfiguredApplications(GitHubInstallationIndex installationIndex,
                                                          List<GitHubApplicationDescription> applicationDescriptions,
                                                          AccessTokenIndex tokenIndex, Logger logger) {
        int failedSynchronisations = 0;
        for (GitHubApplicationDescription description : applicationDescriptions) {
            try {
                performSynchronisationWithAppSpecificClient(installationIndex,
                        new GitHubAppClient(description, tokenIndex, logger), logger);
            } catch (ServiceCallException | StorageException e) {
                failedSynchronisations++;
                logger.atError().withThrowable(e).log("Synchronisation of GitHub installation index failed for " +
                        "installed GitHub app {}({}, {}). Continuing with next app.", description.urlName, description.appId, description.serverUrl);
            }
        }
        // The extra error is logged only when every app failed. For example, 3 apps with 3
        // failures triggers it, but 0 apps never does.
        if (!applicationDescriptions.isEmpty() && failedSynchronisations == applicationDescriptions.size()) {
            logger.error("Synchronisation of GitHub installation index failed for all installed GitHub apps.");
        }
    }

    /**
     * Removes all apps that are no longer configured from the index, together with their installation IDs and
     * repositories.
     */
    private static void removeDeletedApplications(GitHubInstallationIndex installationIndex,
                                                  List<GitHubApplicationDescription> applicationDescriptions,
                                                  Logger logger) throws StorageException {
        // Stored app ids are the decimal keys that LongKey writes. Matching against configured ids
        // is by exact string equality.
        List<String> storedAppIds = installationIndex.getAllInstalledApps().extractFirstList();
        List<String> configuredAppIds = CollectionUtils.map(applicationDescriptions,
                applicationDescription -> applicationDescription.appId);
        // The result holds stored ids without a configured counterpart. For example, stored [1, 2]
        // with configured [2] removes 1.
        Set<String> appIdsToRemove = CollectionUtils.subtract(storedAppIds, configuredAppIds);
        logger.debug("Removing the GitHub apps with the following IDs from the installation index: {}",
                String.join(", ", appIdsToRemove));
        for (String appId : appIdsToRemove) {
            // removeApp also clears each installation's repositories and app mapping, and removes
            // the installation from every organisation entry.
            installationIndex.removeApp(appId);
        }
    }

    /**
     * Synchronizes the stored installations and connected repositories of the client's app.
     *
     * @throws StorageException      Reading or writing to or from the persisted index has failed.
     * @throws ServiceCallException  Building or executing the API calls was unsuccessful.
     */
    public static void performSynchronisationWithAppSpecificClient(GitHubInstallationIndex installationIndex,
                                                                   GitHubAppClient client,
                                                                   Logger logger)
            throws StorageException, ServiceCallException {
        List<Installation> availableInstallations = client.getAllInstallations();
        for (Installation installation : availableInstallations) {
            try {
                // A failed repository fetch skips only this installation and leaves its earlier
                // index entries untouched. Because the id is still in availableInstallations, the
                // removal pass below keeps it as well.
                List<String> repositoryNames = CollectionUtils.map(client.getInstallationRepositories(installation.getId()).getRepositories(),
                        InstallationRepository::getFullName);
                OrgOrUserInstallationsKey orgOrUserInstallationsKey = new OrgOrUserInstallationsKey(client.getApplicationDescriptionServerUrl(),
                        installation.getAccountName());

                // addInstallation replaces the stored repository set with this fresh list, so
                // repositories no longer reported are dropped.
                installationIndex.addInstallation(orgOrUserInstallationsKey, new LongKey(installation.getId()),
                        installation.getAppId(), repositoryNames);
            } catch (ServiceCallException e) {
                logger.error("Failed to fetch repositories for installation " + installation.getId() +
                        " for app " + installation.getAppId() + " during GitHub installation index synchronization.", e);
            }
        }

        Set<Long> storedInstallations = installationIndex.getAllInstallationsForApp(client.getApplicationId());
        // Installations stored for this app but absent from GitHub's answer are removed. For
        // example, stored {10, 11} with live {11} removes 10.
        Set<Long> installationsToRemove =
                CollectionUtils.subtract(storedInstallations,
                        CollectionUtils.map(availableInstallations, Installation::getId));

        for (Long installationId : installationsToRemove) {
            // The organisation is found by scanning all organisation entries, because
            // removeInstallation needs the account key and not just the id.
            String organisation = installationIndex.getOrganisationForInstallation(installationId);
            // If no organisation lists this id, the installation is skipped, and its app and
            // repository entries stay in the index.
            if (organisation == null) {
                continue;
            }
            // The key combines this client's server URL with the organisation name found above.
            installationIndex.removeInstallation(
                    new OrgOrUserInstallationsKey(client.getApplicationDescriptionServerUrl(), organisation),
                    installationId);
        }

    }
}
