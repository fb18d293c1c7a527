package com.melnevo.core.authenticate.github.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An index that stores all installations a GitHubApp has in Organizations or Users. A second data structure allows to
 * lookup the GitHub App an installation belongs to. Additionally, we keep the repositories of each installation and
 * the installations of each GitHub App.
 */
@Index(name = GitHubInstallationIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = { String.class })
public class GitHubInstallationIndex implements IGlobalIndex {

	// Four maps share one store and are kept apart by key prefixes. Every write that touches more
	// than one map holds the class-wide lock so that the maps stay consistent with each other.
	public static final String INDEX_NAME = "github-installations";

	@VisibleForTesting
	static final String ORGANISATION_TO_INSTALLATIONS_PREFIX = "o2i:";
	@VisibleForTesting
	static final String INSTALLATION_TO_APP_PREFIX = "i2a:";
	@VisibleForTesting
	static final String INSTALLATION_TO_REPOSITORIES_PREFIX = "i2r:";
	/** Prefix for the mapping from app ID (field of {@link GitHubApplicationDescription}) to installation IDs. */
	@VisibleForTesting
	static final String APP_TO_INSTALLATIONS_PREFIX = "a2i:";

	// Encodes a set of longs as consecutive 8-byte blocks with no header or length field. For
	// example, {3, 7} becomes 16 bytes. An empty set encodes to zero bytes.
	private static final ISerializer<TreeSet<Long>, byte[]> SERIALIZER =
			new ISerializer<TreeSet<Long>, byte[]>() {
				@Override
				public byte @NonNull [] serialize(@NonNull TreeSet<Long> values) {
					byte[] result = new byte[values.size() * 8];
					int offset = 0;
					for (Long aLong : values) {
						ByteArrayUtils.putLongIntoByteArray(result, offset, aLong);
						offset += 8;
					}
					return result;
				}

				@Override
				public @NonNull TreeSet<Long> deserialize(byte @NonNull [] bytes) {
					ArrayList<Long> longs = new ArrayList<>();
					// Reads 8 bytes per step, so the input length must be a multiple of 8. Sorting
					// again through a TreeSet restores the set semantics.
					for (int i = 0; i < bytes.length; i += 8) {
						longs.add(ByteArrayUtils.getLongFromByteArray(bytes, i));
					}
					return new TreeSet<>(longs);
				}
			};

	/** Lock identifier to ensure synchronised access to the repositories mapping. */
	private static final String LOCK_SUFFIX = "UPDATE";
	/**
	 * Maps from {@code githubUrl/userName} to the ids of all GitHub app installations this user or organisation has
	 * created.
	 */
	private final ValueIndex<TreeSet<Long>> organizationToInstallationsIndex;

	/** Maps from installations id to the corresponding app ids. */
	private final ValueIndex<Long> installationToAppIndex;

	/** Maps from install ids to the corresponding repositories (owner/name). */
	private final ValueIndex<TreeSet<String>> installationToRepositoriesIndex;

	/** Maps from app ID (field of {@link GitHubApplicationDescription}) to installation IDs. */
	private final ValueIndex<TreeSet<Long>> appToInstallationsIndex;

	// Each DelegatingPartitionStore puts its prefix in front of every key. This keeps the four
	// maps from colliding within the same store.
	public GitHubInstallationIndex(IStore store) {
		this.organizationToInstallationsIndex = createOrganizationToInstallationsIndex(store);
		this.installationToAppIndex = ValueIndex.forLong(new DelegatingPartitionStore(store,
				StringUtils.stringToBytes(INSTALLATION_TO_APP_PREFIX), INSTALLATION_TO_APP_PREFIX));
		this.installationToRepositoriesIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store,
						StringUtils.stringToBytes(INSTALLATION_TO_REPOSITORIES_PREFIX),
						INSTALLATION_TO_REPOSITORIES_PREFIX));
		this.appToInstallationsIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store,
						StringUtils.stringToBytes(APP_TO_INSTALLATIONS_PREFIX), APP_TO_INSTALLATIONS_PREFIX));
	}

	/**
	 * Get all installations for one specific organization or user.
	 */
	public Set<Long> getInstallationsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
		// Returns the stored set itself when present. Callers must not rely on changes to it being
		// persisted.
		TreeSet<Long> value = organizationToInstallationsIndex.getValue(key.asIndexKey());
		if (value == null) {
			return new TreeSet<>();
		} else {
			return value;
		}
	}

	/**
	 * Returns the app IDs of all known installations that belong to the given organisation or user.
	 */
	public List<Long> getAppIdsForOrganization(OrgOrUserInstallationsKey key) throws StorageException {
		return getAppAndInstallationIdsForOrganization(key).getFirstList();
	}

	private PairList<Long, Long> getAppAndInstallationIdsForOrganization(OrgOrUserInstallationsKey key)
			throws StorageException {
		PairList<Long, Long> result = new PairList<>();
		for (Long installationId : getInstallationsForOrganization(key)) {
			// Installations without an app mapping are skipped, so the resulting list can be
			// shorter than the set of installations.
			Optional<Long> appId = getAppId(new LongKey(installationId));
			appId.ifPresent(integer -> result.add(integer, installationId));

		}
		return result;

	}

	/**
	 * By iterating over the whole index, fetches the organization/user for which the given installation is present.
	 */
	public Optional<String> getOrganizationByInstallation(Long installationId) throws StorageException {
		// Takes time linear in the number of organizations. The first organization that lists the
		// installation wins.
		for (Pair<String, TreeSet<Long>> entry : organizationToInstallationsIndex.getAllEntries()) {
			if (entry.getSecond() != null && entry.getSecond().contains(installationId)) {
				OrgOrUserInstallationsKey orgOrUserInstallationsKey = OrgOrUserInstallationsKey.fromIndexKey(
						entry.getFirst());
				return Optional.of(orgOrUserInstallationsKey.organizationOrUser());
			}
		}

		return Optional.empty();
	}

	/**
	 * @param appKey The installation ID, see {@link Installation#getId()}.
	 * @return The App ID, see {@link GitHubApplicationDescription}, if the installation ID exists in the store,
	 * otherwise absent.
	 */
	public Optional<Long> getAppId(LongKey appKey) throws StorageException {
		return Optional.ofNullable(installationToAppIndex.getValue(appKey.asIndexKey()));
	}

	/**
	 * @param appId The installation App ID, see {@link GitHubApplicationDescription#appId}.
	 * @return all installation IDs, see {@link Installation#getId()} associated with this app.
	 */
	public Set<Long> getInstallationIdsForAppId(Long appId) throws StorageException {
		var key = new LongKey(appId).asIndexKey();
		TreeSet<Long> result = appToInstallationsIndex.getValue(key);
		if (result == null) {
			return new TreeSet<>();
		}
		return result;

	}

	public Set<String> getRepositoriesForInstallation(long installationId) throws StorageException {
		String key = new LongKey(installationId).asIndexKey();
		TreeSet<String> result = installationToRepositoriesIndex.getValue(key);
		if (result == null) {
			return new TreeSet<>();
		}
		return result;
	}

	/**
	 * Adds an installation to the appropriate indices.
	 */
	public void addInstallation(OrgOrUserInstallationsKey orgOrUserInstallationsKey, LongKey installationKey,
			long appId, List<String> availableRepositories) throws StorageException {
		// The read-modify-write across four maps is guarded by a JVM-wide lock on the class, so
		// concurrent calls in this process cannot lose each other's additions.
		synchronized (GitHubInstallationIndex.class) {
			String key = orgOrUserInstallationsKey.asIndexKey();
			TreeSet<Long> installationIds = organizationToInstallationsIndex.getValue(key);
			if (installationIds == null) {
				installationIds = new TreeSet<>();
			}
			installationIds.add(installationKey.key());
			organizationToInstallationsIndex.setValue(key, installationIds);
			// May overwrite an existing mapping.
			installationToAppIndex.setValue(installationKey.asIndexKey(), appId);
			// Replaces the installation's whole repository set instead of merging into it, so
			// repositories that are no longer listed disappear.
			installationToRepositoriesIndex
					.setValue(installationKey.asIndexKey(), new TreeSet<>(availableRepositories));

			LongKey appKey = new LongKey(appId);
			TreeSet<Long> values = appToInstallationsIndex.getValue(appKey.asIndexKey());
			if (values == null) {
				values = new TreeSet<>();
			}
			values.add(installationKey.key());
			appToInstallationsIndex.setValue(appKey.asIndexKey(), values);

		}
	}

	/**
	 * Add repositories to an existing installation
	 *
	 * @param installationId        the installation to add the repositories to
	 * @param availableRepositories the new repositories
	 */
	public void addRepositoriesToInstallation(long installationId, List<String> availableRepositories)
			throws StorageException {
		// An empty list returns early, which avoids taking the lock and rewriting an unchanged
		// value.
		if (availableRepositories.isEmpty()) {
			return;
		}
		String installationKey = new LongKey(installationId).asIndexKey();
		// Uses the store-level lock instead of the class lock. This guards only the repository
		// map, against other incremental updates to it.
		installationToRepositoriesIndex.runLocked(LOCK_SUFFIX, () -> {
			TreeSet<String> values = installationToRepositoriesIndex.getValue(installationKey);
			if (values == null) {
				values = new TreeSet<>();
			}
			values.addAll(availableRepositories);
			installationToRepositoriesIndex.setValue(installationKey, values);
		});
	}

	/** Removes all installations for an app ID */
	public void removeApp(@NonNull String appId) throws StorageException {
		synchronized (GitHubInstallationIndex.class) {
			// The raw app ID string is used directly as the key here. It only matches entries if
			// it has the same form that LongKey.asIndexKey produces for that app ID.
			TreeSet<Long> installationIds = appToInstallationsIndex.getValue(appId);
			if (installationIds == null) {
				return;
			}
			for (var installationId : installationIds) {
				String installationIdAsKey = new LongKey(installationId).asIndexKey();
				installationToRepositoriesIndex.removeValue(installationIdAsKey);
				installationToAppIndex.removeValue(installationIdAsKey);
				// Scans all organizations once per installation, so removing an app costs
				// installations times organizations.
				removeInstallationFromOrganizations(installationId);
			}
			appToInstallationsIndex.removeValue(appId);
		}
	}

	/**
	 * Removes an installation ID from all organizations that have it listed. This is a linear operation in the number
	 * of organizations and installations. Should not be used on a regular basis if possible.
	 *
	 * @param installationId the installation id to remove
	 */
	private void removeInstallationFromOrganizations(Long installationId) throws StorageException {
		for (Pair<String, TreeSet<Long>> organizationEntry : organizationToInstallationsIndex.getAllEntries()) {
			// Sets that become empty are deleted rather than stored empty, so
			// listInstalledOrganizationsOrUsers returns only organizations that still have
			// installations.
			if (organizationEntry.getSecond().remove(installationId)) {
				if (organizationEntry.getSecond().isEmpty()) {
					organizationToInstallationsIndex.removeValue(organizationEntry.getFirst());
				} else {
					organizationToInstallationsIndex
							.setValue(organizationEntry.getFirst(), organizationEntry.getSecond());
				}
			}
		}
	}

	/**
	 * Removes Installations from the index
	 */
	public void removeInstallation(OrgOrUserInstallationsKey orgOrUserInstallationsKey, long installationId)
			throws StorageException {
		synchronized (GitHubInstallationIndex.class) {
			String installationIndexKey = orgOrUserInstallationsKey.asIndexKey();
			removeInstallations(organizationToInstallationsIndex, installationId, installationIndexKey);

			String installationKey = new LongKey(installationId).asIndexKey();
			installationToRepositoriesIndex.removeValue(installationKey);
			Long appId = installationToAppIndex.getValue(installationKey);
			if (appId == null) {
				// Without an app mapping there is no reverse entry to clean up. In that case the
				// organization and repository entries have already been removed.
				return;
			}
			this.installationToAppIndex.removeValue(installationKey);

			String appKey = new LongKey(appId).asIndexKey();
			this.removeInstallations(appToInstallationsIndex, installationId, appKey);
		}
	}

	// Removes one ID from the set stored under indexKey and deletes the key once the set becomes
	// empty. A missing key does nothing.
	private void removeInstallations(ValueIndex<TreeSet<Long>> delegateIndex, long installationIdToRemove,
			String indexKey) throws StorageException {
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

	/**
	 * Removes certain repositories from the index of an installation
	 *
	 * @param installationId       the installation to remove the repositories from
	 * @param removedRepositories the repositories to remove
	 */
	public void removeRepositoriesFromInstallation(long installationId, List<String> removedRepositories)
			throws StorageException {
		if (removedRepositories.isEmpty()) {
			return;
		}
		installationToRepositoriesIndex
				.runLocked(LOCK_SUFFIX, () -> doRemoveRepositoriesFromInstallation(installationId, removedRepositories));
	}

	private void doRemoveRepositoriesFromInstallation(long installationId, List<String> removedRepositories)
			throws StorageException {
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

	/**
	 * List all organizations or users who have created an installation of the app.
	 *
	 * @return List of concatenation of all githubUrls with his associated user or organisation name. Example for user:
	 *        {@code github.com/octocat} Example for organisation {@code github.com/github}.
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		return organizationToInstallationsIndex.getAllEntries().getFirstList();
	}

	/**
	 * Stores mapping from {@link Account#getLogin()} to installation IDs. The logins returned by this map
	 * are the result of {@linkplain OrgOrUserInstallationsKey#asIndexKey()} with the prefix
	 * {@linkplain #ORGANISATION_TO_INSTALLATIONS_PREFIX} removed.
	 */
	public PairList<String, TreeSet<Long>> getAllOrganisationInstallations() throws StorageException {
		return organizationToInstallationsIndex.getAllEntries();
	}

	/**
	 * Store mapping from installation IDs to app IDs. The keys in this map are the result of
	 * {@linkplain LongKey#asIndexKey()} with the prefix {@linkplain #INSTALLATION_TO_APP_PREFIX} removed.
	 */
	public PairList<String, Long> getAllAppInstallations() throws StorageException {
		return installationToAppIndex.getAllEntries();
	}

	/**
	 * Store mapping from installation IDs to list of repository names. The keys in this map are the result of
	 * {@linkplain LongKey#asIndexKey()} with the prefix {@linkplain #INSTALLATION_TO_REPOSITORIES_PREFIX} removed.
	 */
	public PairList<String, TreeSet<String>> getAllRepositoryInstallations() throws StorageException {
		return installationToRepositoriesIndex.getAllEntries();
	}

	/**
	 * Store mapping from app IDs to the IDs of their installations. The keys in this map are the result of
	 * {@linkplain LongKey#asIndexKey()} with the prefix {@linkplain #APP_TO_INSTALLATIONS_PREFIX} removed.
	 */
	public PairList<String, TreeSet<Long>> getAllInstalledApps() throws StorageException {
		return appToInstallationsIndex.getAllEntries();
	}

	/**
	 * Returns the installation ids which are associated with the given app id.
	 *
	 * @param appId the app id to look up
	 * @return all installation ids associated with the app id
	 */
	public Set<Long> getAllInstallationsForApp(String appId) throws StorageException {
		// Like removeApp, this takes the raw key string rather than a LongKey.
		Set<Long> value = appToInstallationsIndex.getValue(appId);
		if (value == null) {
			return new TreeSet<>();
		}
		return value;
	}

	/**
	 * Returns the organisation or user for which the given installation was created.
	 *
	 * @return the organisation or user if one is associated with the installation, null otherwise
	 */
	public @Nullable String getOrganisationForInstallation(long installationId) throws StorageException {
		// Scans every organization entry. The assertion enforces that an installation belongs to
		// at most one organization or user.
		List<String> organisations =
				getAllOrganisationInstallations().filter((org, installations) -> installations.contains(installationId)).getFirstList();
		if (organisations.isEmpty()) {
			return null;
		}
		CCSMAssert.isTrue(organisations.size() == 1, () -> String.format(
				"Expected the installation id '%s' to be mapped to a single user or organisation.", installationId));
		return OrgOrUserInstallationsKey.fromIndexKey(organisations.get(0)).organizationOrUser();
	}

	private static ValueIndex<TreeSet<Long>> createOrganizationToInstallationsIndex(IStore store) {
		return ValueIndex
				.of(new DelegatingPartitionStore(store, StringUtils.stringToBytes(ORGANISATION_TO_INSTALLATIONS_PREFIX),
						ORGANISATION_TO_INSTALLATIONS_PREFIX), SERIALIZER);
	}
}
