/*
 * Wraps a TFS VersionControlClient to collect recent changeset comments for a path, check that the
 * server and a path can be reached, and list the files under a server path. The history query
 * pages backwards from the latest changeset. Each request's upper bound is set just below the
 * oldest changeset of the previous batch. Both validation methods turn runtime failures from the
 * client into TfsException.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Communicates with the TFS version control over the SOAP API.
 */
class TfsVersionControlClient implements ITfsVersionControlClient {

    private static final Logger LOGGER = LogManager.getLogger();

    private final VersionControlClient client;

    public TfsVersionControlClient(VersionControlClient client) {
        this.client = client;
    }

    /**
     * Obtains the latest change set comments for the given path.
     */
    @Override
    public List<String> getLatestChangeSetsWithNonEmptyComment(String path, int limit) {
        // Insertion order is kept, so the returned comments follow the order in which batches and
        // their changesets were retrieved.
        Set<Changeset> changesets = new LinkedHashSet<>();
        VersionSpec versionTo = LatestVersionSpec.INSTANCE;

        // Stops once limit changesets with comments are kept; with limit zero or negative the loop
        // never runs and an empty list is returned.
        while (changesets.size() < limit) {
            LOGGER.info("Querying TFS for " + limit + " change sets on " + path + " until " + versionTo);
            // Only the remaining count is requested, e.g. limit 10 with 7 kept asks for 3;
            // changesets with empty comments are fetched but dropped, so several rounds may be
            // needed.
            Changeset[] retrievedChangesets =
                    client.queryHistory(path, LatestVersionSpec.INSTANCE, 0, RecursionType.FULL,
                            null, null, versionTo, limit - changesets.size(), false, false, false,
                            false);
            // An empty or null batch means history is exhausted, so fewer than limit comments may
            // be returned.
            if (retrievedChangesets == null || retrievedChangesets.length == 0) {
                break;
            }
            LOGGER.info("Retrieved " + retrievedChangesets.length + " changesets");

            // Take the change set number of the oldest change set retrieved to set the next requests upper bound.
            // Since the upper bound is inclusive, the value is decremented by 1, to avoid re-fetching that change set.
            versionTo = new ChangesetVersionSpec(retrievedChangesets[retrievedChangesets.length - 1].getChangesetID() - 1);
            for (Changeset changeset : retrievedChangesets) {
                if (!StringUtils.isEmpty(changeset.getComment())) {
                    changesets.add(changeset);
                }
            }
        }

        LOGGER.info("Changesets: " + CollectionUtils.map(changesets, Changeset::getChangesetID));
        return changesets.stream().map(Changeset::getComment).toList();
    }

    /** {@inheritDoc} */
    @Override
    public void validateRepositoryAccess() throws TfsException {
        try {
            // force authentication
            client.getConnection().ensureAuthenticated();
            // A real request after authentication, so failures beyond login, such as missing
            // access, also surface here.
            client.getLatestChangesetID();
        } catch (RuntimeException e) {
            throw new TfsException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void validatePathSuffix(String pathSuffix) throws TfsException {
        try {
            // Any runtime failure while fetching the item is reported as TfsException.
            client.getItem(pathSuffix);
        } catch (RuntimeException e) {
            throw new TfsException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<String> listFilesForRepositoryPath(String basePath) {
        // The trailing slash makes stripping leave a relative path with no leading slash, e.g.
        // base "$/Proj" with item "$/Proj/src/A.java" gives "src/A.java".
        basePath = StringUtils.ensureEndsWith(basePath, "/");

        // Recursive query for files only, excluding deleted items, at the latest version.
        ItemSet items = client.getItems(new ItemSpec(basePath, RecursionType.FULL), LatestVersionSpec.INSTANCE
                , DeletedState.NON_DELETED, ItemType.FILE, GetItemsOptions.NONE);

        List<String> files = new ArrayList<>();
        for (Item item : items.getItems()) {
            String serverItem = item.getServerItem();
            // The prefix match ignores case.
            String filePath = StringUtils.stripPrefixIgnoreCase(serverItem, basePath);
            files.add(filePath);
        }
        return files;
    }
}
