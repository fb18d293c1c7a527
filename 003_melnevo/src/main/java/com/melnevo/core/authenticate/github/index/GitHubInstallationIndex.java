package com.melnevo.core.authenticate.github.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The GitHub installation index keeps track of all relevant GitHub App installations accessible for Melnevo.
 * <p>
 * It offers functionality to
 * <ul>
 *     <li>load all installed GitHub app ids</li>
 *     <li>load all installations of a GitHub app</li>
 *     <li>assign organizations to the individual installations of an app</li>
 *     <li>manage the associated repositories of an installation</li>
 *     <li>modify all of the above</li>
 * </ul>
 * <p>
 * It maintains a mapping from organization name to installation IDs, from installation ID to the app ID, from installation ID to repository and from app ID to installation IDs.
 */
@Index(name = GitHubInstallationIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = {String.class})
public class GitHubInstallationIndex implements IGlobalIndex {
    /** Name of the index. */
    public static final String INDEX_NAME = "github-installations";

    /** Prefixes for the exposed indexes. */
    @VisibleForTesting
    static final String ORGANISATION_TO_INSTALLATIONS_PREFIX = "o2i:",
            INSTALLATION_TO_APP_PREFIX = "i2a:",
            INSTALLATION_TO_REPOSITORIES_PREFIX = "i2r:",
            APP_TO_INSTALLATIONS_PREFIX = "a2i:";

    /** Serializer for sets of installation IDs. */
    private static final ISerializer<TreeSet<Long>, byte[]> SERIALIZER = new ISerializer<>() {
        // Writes each ID as a fixed 8-byte block in the set's ascending order, so a set of 3 IDs
        // becomes a 24-byte array and an empty set an empty array.
        @Override
        public byte @NonNull [] serialize(@NonNull TreeSet<Long> values) {
            byte[] result = new byte[values.size() * Long.BYTES];
            int offset = 0;
            for (Long value : values) {
                ByteArrayUtils.putLongIntoByteArray(result, offset, value);
                offset += Long.BYTES;
            }
            return result;
        }

        // Reads back 8-byte blocks until the end of the array; the length is assumed to be a
        // multiple of Long.BYTES, as the serializer above always produces.
        @Override
        public @NonNull TreeSet<Long> deserialize(byte @NonNull [] bytes) {
            ArrayList<Long> result = new ArrayList<>();
            for (int i = 0; i < bytes.length; i += Long.BYTES) {
                result.add(ByteArrayUtils.getLongFromByteArray(bytes, i));
            }
            return new TreeSet<>(result);
        }
    };

    // Lock name passed to runLocked for the read-modify-write of repository sets, so concurrent
    // add and remove calls for repositories do not overwrite each other.
    private static final String LOCK_SUFFIX = "UPDATE";

    /** Mapping from organization / user name to set of installation IDs. */
    private final ValueIndex<TreeSet<Long>> organizationToInstallationsIndex;

    /** Mapping from installation ID to app ID. */
    private final ValueIndex<Long> installationToAppIndex;

    /** Mapping from installation ID to set of repository names. */
    private final ValueIndex<TreeSet<String>> installationToRepositoriesIndex;

    /** Mapping from app ID to set of installation IDs. */
    private final ValueIndex<TreeSet<Long>> appToInstallationsIndex;

    // All four maps share one store, each in its own partition keyed by its prefix, so equal keys
    // such as an installation ID and an app ID never collide.
    public GitHubInstallationIndex(IStore store) {
        this.organizationToInstallationsIndex = createOrganizationToInstallationsIndex(store);
        this.installationToAppIndex = ValueIndex.forLong(new DelegatingPartitionStore(store, StringUtils.stringToBytes(INSTALLATION_TO_APP_PREFIX),
                INSTALLATION_TO_APP_PREFIX));
        this.installationToRepositoriesIndex = ValueIndex.forSerializable(
                new DelegatingPartitionStore(store, StringUtils.stringToBytes(INSTALLATION_TO_REPOSITORIES_PREFIX), INSTALLATION_TO_REPOSITORIES_PREFIX));
        this.appToInstallationsIndex = ValueIndex.forSerializable(
                new DelegatingPartitionStore(store, StringUtils.stringToBytes(APP_TO_INSTALLATIONS_PREFIX), APP_TO_INSTALLATIONS_PREFIX));
    }

    /** Returns all installation IDs for the given {@link OrgOrUserInstallationsKey}. */
    public Set<Long> getInstallationsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
        // A missing organization yields a new empty set rather than null.
        TreeSet<Long> value = organizationToInstallationsIndex.getValue(key.asIndexKey());
        if (value == null) {
            return new TreeSet<>();
        }
        return value;
    }

    /** Returns app IDs for installations of an organization or user. */
    public List<Long> getAppIdsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
        return getAppAndInstallationIdsForOrganization(key).extractFirstList();
    }

    /** Returns a list of tuples containing the app ID and installation ID. */
    private PairList<Long, Long> getAppAndInstallationIdsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
        PairList<Long, Long> result = new PairList<>();
        // Installations without a stored app ID are skipped, so the result can be shorter than the
        // installation set.
        for (Long installationId : getInstallationsForOrganization(key)) {
            Optional<Long> appId = getAppId(new LongKey(installationId));
            appId.ifPresent(a -> result.add(a, installationId));
        }
        return result;
    }

    /** Returns the organization or user name for the given installation ID. */
    public Optional<String> getOrganizationByInstallation(Long installationId) throws StorageException {
        // Full scan over all organizations; the first one containing the ID wins, and null values
        // are skipped.
        for (Pair<String, TreeSet<Long>> entry : organizationToInstallationsIndex.getAllEntries()) {
            if (entry.getSecond() != null && entry.getSecond().contains(installationId)) {
                OrgOrUserInstallationsKey orgOrUserInstallationsKey = OrgOrUserInstallationsKey.fromIndexKey(entry.getFirst());
                return Optional.of(orgOrUserInstallationsKey.organizationOrUser());
            }
        }
        return Optional.empty();
    }

    /** Returns the GitHub App ID associated with the passed {@link LongKey}. */
    public Optional<Long> getAppId(LongKey appKey) throws StorageException {
        return Optional.ofNullable(installationToAppIndex.getValue(appKey.asIndexKey()));
    }

    /** Returns the installation IDs for the passed app ID. */
    public Set<Long> getInstallationIdsForAppId(Long appId) throws StorageException {
        String key = new LongKey(appId).asIndexKey();
        TreeSet<Long> result = appToInstallationsIndex.getValue(key);
        if (result == null) {
            return new TreeSet<>();
        }
        return result;
    }

    /** Returns all repositories of an installation. */
    public Set<String> getRepositoriesForInstallation(long installationId) throws StorageException {
        String key = new LongKey(installationId).asIndexKey();
        TreeSet<String> result = installationToRepositoriesIndex.getValue(key);
        if (result == null) {
            return new TreeSet<>();
        }
        return result;
    }

    /** Adds all entries for an installation. */
    public void addInstallation(OrgOrUserInstallationsKey orgOrUserInstallationsKey, LongKey installationKey, long appId,
                                List<String> availableRepositories) throws StorageException {
        // Locks on the class, not the instance, so every index object in this JVM serializes its
        // multi-map updates through the same monitor.
        synchronized (GitHubInstallationIndex.class) {
            String key = orgOrUserInstallationsKey.asIndexKey();
            TreeSet<Long> installationIds = organizationToInstallationsIndex.getValue(key);
            if (installationIds == null) {
                installationIds = new TreeSet<>();
            }
            installationIds.add(installationKey.key());
            organizationToInstallationsIndex.setValue(key, installationIds);
            installationToAppIndex.setValue(installationKey.asIndexKey(), appId);
            // Replaces the installation's repository set as a whole instead of merging it with the
            // stored one.
            installationToRepositoriesIndex.setValue(installationKey.asIndexKey(), new TreeSet<>(availableRepositories));
            LongKey appKey = new LongKey(appId);
            TreeSet<Long> values = appToInstallationsIndex.getValue(appKey.asIndexKey());
            if (values == null) {
                values = new TreeSet<>();
            }
            values.add(installationKey.key());
            appToInstallationsIndex.setValue(appKey.asIndexKey(), values);
        }
    }

    /** Adds the passed repositories to an existing installation. */
    public void addRepositoriesToInstallation(long installationId, List<String> availableRepositories) throws StorageException {
        // An empty list would only rewrite the same value, so the locked update is skipped.
        if (availableRepositories.isEmpty()) {
            return;
        }
        String installationKey = new LongKey(installationId).asIndexKey();
        // Read and write happen under the same named lock so a concurrent add or remove between
        // them cannot be lost.
        installationToRepositoriesIndex.runLocked(LOCK_SUFFIX, () -> {
            TreeSet<String> values = installationToRepositoriesIndex.getValue(installationKey);
            if (values == null) {
                values = new TreeSet<>();
            }
            values.addAll(availableRepositories);
            installationToRepositoriesIndex.setValue(installationKey, values);
        });
    }

    /** Removes all installation IDs and repositories connected to the passed app ID. Also removes the app ID. */
    public void removeApp(@NonNull String appId) throws StorageException {
        // The app ID is used as the raw index key here, so it has to be the decimal form that
        // LongKey produces.
        synchronized (GitHubInstallationIndex.class) {
            TreeSet<Long> installationIds = appToInstallationsIndex.getValue(appId);
            if (installationIds == null) {
                return;
            }
            // For each installation its repositories and app mapping are dropped first, then it is
            // removed from every organization that lists it.
            for (Long installationId : installationIds) {
                String installationIdAsKey = new LongKey(installationId).asIndexKey();
                installationToRepositoriesIndex.removeValue(installationIdAsKey);
                installationToAppIndex.removeValue(installationIdAsKey);
                removeInstallationFromOrganizations(installationId);
            }
            // The app entry is removed last, so if a step above throws, the app still lists its
            // installations and a later call can retry.
            appToInstallationsIndex.removeValue(appId);
        }
    }

    /** Removes the installation ID from all organizations. Also removes organizations, if they have no more installations. */
    private void removeInstallationFromOrganizations(Long installationId) throws StorageException {
        // Scans every organization because the installation-to-organization direction is not
        // stored; organizations left empty are deleted instead of kept as empty sets.
        for (Pair<String, TreeSet<Long>> organizationEntry : organizationToInstallationsIndex.getAllEntries()) {
            if (organizationEntry.getSecond().remove(installationId)) {
                if (organizationEntry.getSecond().isEmpty()) {
                    organizationToInstallationsIndex.removeValue(organizationEntry.getFirst());
                } else {
                    organizationToInstallationsIndex.setValue(organizationEntry.getFirst(), organizationEntry.getSecond());
                }
            }
        }
    }

    /** Removes all entries for an installation. */
    public void removeInstallation(OrgOrUserInstallationsKey orgOrUserInstallationsKey, long installationId) throws StorageException {
        synchronized (GitHubInstallationIndex.class) {
            String installationIndexKey = orgOrUserInstallationsKey.asIndexKey();
            // Removed from the organization first, so this still happens when no app mapping
            // exists and the method returns early below.
            removeInstallations(organizationToInstallationsIndex, installationId, installationIndexKey);
            String installationKey = new LongKey(installationId).asIndexKey();
            installationToRepositoriesIndex.removeValue(installationKey);
            // Without a stored app ID there is no app entry to update, so the method stops after
            // the repository and organization cleanup.
            Long appId = installationToAppIndex.getValue(installationKey);
            if (appId == null) {
                return;
            }
            installationToAppIndex.removeValue(installationKey);
            String appKey = new LongKey(appId).asIndexKey();
            removeInstallations(appToInstallationsIndex, installationId, appKey);
        }
    }

    /** Generic method to remove installations from an index. */
    private void removeInstallations(ValueIndex<TreeSet<Long>> delegateIndex, long installationIdToRemove, String indexKey)
            throws StorageException {
        // Empty sets are never stored; removing the last ID deletes the key.
        TreeSet<Long> values = delegateIndex.getValue(indexKey);
        if (values == null) {
            return;
        }
        values.remove(installationIdToRemove);
        if (values.isEmpty()) {
            delegateIndex.removeValue(indexKey);
        } else {
            delegateIndex.setValue(indexKey, values);
        }
    }

    /** Removes all given repositories from the associated list of the provided installation ID. */
    public void removeRepositoriesFromInstallation(long installationId, List<String> removedRepositories) throws StorageException {
        if (removedRepositories.isEmpty()) {
            return;
        }
        installationToRepositoriesIndex.runLocked(LOCK_SUFFIX, () -> doRemoveRepositoriesFromInstallation(installationId, removedRepositories));
    }

    // Runs only under the lock taken in removeRepositoriesFromInstallation; an installation whose
    // set becomes empty loses its entry entirely.
    private void doRemoveRepositoriesFromInstallation(long installationId, List<String> removedRepositories) throws StorageException {
        String installationKey = new LongKey(installationId).asIndexKey();
        TreeSet<String> values = installationToRepositoriesIndex.getValue(installationKey);
        if (values == null) {
            return;
        }
        removedRepositories.forEach(values::remove);
        if (values.isEmpty()) {
            installationToRepositoriesIndex.removeValue(installationKey);
        } else {
            installationToRepositoriesIndex.setValue(installationKey, values);
        }
    }

    /** List all organisations or users we have token-based GitHub App installations for. */
    public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
        return organizationToInstallationsIndex.getAllEntries().getFirstList();
    }

    // Keys are in the form server URL, "#", organization or user.
    public PairList<String, TreeSet<Long>> getAllOrganisationInstallations() throws StorageException {
        return organizationToInstallationsIndex.getAllEntries();
    }

    /** Returns all app installation IDs and their mapped app ID. */
    public PairList<String, Long> getAllAppInstallations() throws StorageException {
        return installationToAppIndex.getAllEntries();
    }

    /** Returns all installation repositories of all GitHub app installations. */
    public PairList<String, TreeSet<String>> getAllRepositoryInstallations() throws StorageException {
        return installationToRepositoriesIndex.getAllEntries();
    }

    // Keys are app IDs in decimal form.
    public PairList<String, TreeSet<Long>> getAllInstalledApps() throws StorageException {
        return appToInstallationsIndex.getAllEntries();
    }

    /** Returns all installation IDs for the given app ID. */
    public Set<Long> getAllInstallationsForApp(String appId) throws StorageException {
        Set<Long> value = appToInstallationsIndex.getValue(appId);
        if (value == null) {
            return new TreeSet<>();
        }
        return value;
    }

    /** Returns the organization belonging to the given installation ID. */
    public @Nullable String getOrganisationForInstallation(long installationId) throws StorageException {
        // An installation is expected in at most one organization; more than one trips the
        // assertion.
        List<String> organisations = getAllOrganisationInstallations()
                .filter((org, installations) -> installations.contains(installationId))
                .extractFirstList();
        if (organisations.isEmpty()) {
            return null;
        }
        CCSMAssert.isTrue(organisations.size() == 1,
                () -> String.format("Expected the installation id '%s' to be mapped to a single user or organisation.", installationId));
        // Only the organization or user part is returned; the server URL is dropped.
        return OrgOrUserInstallationsKey.fromIndexKey(organisations.get(0)).organizationOrUser();
    }

    private static ValueIndex<TreeSet<Long>> createOrganizationToInstallationsIndex(IStore store) {
        return ValueIndex.of(new DelegatingPartitionStore(store, StringUtils.stringToBytes(ORGANISATION_TO_INSTALLATIONS_PREFIX),
                ORGANISATION_TO_INSTALLATIONS_PREFIX), SERIALIZER);
    }
}
