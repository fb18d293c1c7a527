/*
 * Fills in the allowed organizations of each stored GitHub application that has none, using the
 * organizations its installations belong to. migrate first copies server-options unchanged to the
 * output store. It then builds a map from app id to organization names by joining the
 * organization-to-installation and installation-to-app records of the github-installations store.
 * Finally it reads the applications from server-options and overwrites only the entries it updates
 * in the output. The copy must come first, or it would replace those writes; applications that
 * already list organizations keep their copied value, so a second run changes nothing.
 */
package com.melnevo.index.migration.v187_github_allowed_organizations;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IMultiStoreMigrator;
import com.melnevo.index.migration.ClassNameMigrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion187GitHubAllowedOrgsForSso implements IMultiStoreMigrator {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SERVER_OPTIONS_STORE_NAME = "server-options";
	private static final String GITHUB_INSTALLATIONS_STORE_NAME = "github-installations";
	/**
	 * Key, as bytes, that the server-options scan uses to select the stored GitHub application
	 * entries.
	 */
	private static final String GITHUB_APPLICATION_OPTION_KEY = "server:auth.github.application";

	/** Separator between GitHub URL and organization. */
	private static final char URL_TO_ORGANIZATION_SEPARATOR = '#';

	/**
	 * Maps the serialized
	 * {@code com.melnevo.core.authenticate.github.GitHubApplicationDescription}
	 * class to {@link V187GitHubApplicationDescription}.
	 */
	private final ClassNameMigrator classNameMigrator;

	/**
	 * The registration lets deserialize return V187GitHubApplicationDescription instances for
	 * entries stored under the core class name, and lets serialize write them back.
	 */
	public MigrateVersion187GitHubAllowedOrgsForSso() {
		this.classNameMigrator = new ClassNameMigrator();
		classNameMigrator.registerIntermediateClass(
				"com.melnevo.core.authenticate.github.GitHubApplicationDescription",
				V187GitHubApplicationDescription.class
		);
	}

	@Override
	public Set<String> getInputStoreNames() {
		return Set.of(SERVER_OPTIONS_STORE_NAME, GITHUB_INSTALLATIONS_STORE_NAME);
	}

	@Override
	public Set<String> getOutputStoreNames() {
		return Set.of(SERVER_OPTIONS_STORE_NAME);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V187;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName) throws StorageException {
		IStore githubInstallationsStore = inputStoresByName.get(GITHUB_INSTALLATIONS_STORE_NAME);
		IStore serverOptionsStore = inputStoresByName.get(SERVER_OPTIONS_STORE_NAME);
		IStore outputServerOptionsStore = outputStoresByName.get(SERVER_OPTIONS_STORE_NAME);

		StorageUtils.copyStore(serverOptionsStore, outputServerOptionsStore);
		Map<String, @NonNull Collection<String>> currentlyAllowedOrganizationsByApplication = getCurrentlyAllowedOrganizationsByApplication(githubInstallationsStore);
		Map<byte[], V187GitHubApplicationDescription> gitHubApplicationsByServerOptionsKey = readGitHubApplicationsByServerOptionsKey(serverOptionsStore);

		updateGitHubApplications(gitHubApplicationsByServerOptionsKey, currentlyAllowedOrganizationsByApplication, outputServerOptionsStore);
	}

	private void updateGitHubApplications(Map<byte[], V187GitHubApplicationDescription> gitHubApplicationsByServerOptionsKey,
										  Map<String, @NonNull Collection<String>> currentlyAllowedOrganizationsByApplication, IStore outputServerOptionsStore) throws StorageException {
		// Each entry is written back under the exact key it was scanned from, so it replaces the
		// copy made in migrate.
		for (Map.Entry<byte[], V187GitHubApplicationDescription> entry : gitHubApplicationsByServerOptionsKey.entrySet()) {
			V187GitHubApplicationDescription gitHubApplicationDescription = entry.getValue();
			if (!gitHubApplicationDescription.getAllowedOrganizations().isEmpty()) {
				// already migrated
				continue;
			}
			Collection<@NonNull String> allowedOrganizations = currentlyAllowedOrganizationsByApplication.get(
					gitHubApplicationDescription.getAppId());
			// The warning is only logged: the application is still written, with whatever
			// organizations were found.
			if (CollectionUtils.isNullOrEmpty(allowedOrganizations)) {
				LOGGER.warn("No organizations found for application with id {}. The \"Allowed Organizations for SSO\" " +
						"will remain empty which will prevent user from logging in from now on. To resolve this issue, " +
						"add all allowed organizations manually in Admin > Settings > GitHub Integration > Your GitHub App",
						gitHubApplicationDescription.getAppId());
			}
			gitHubApplicationDescription.setAllowedOrganizations(allowedOrganizations);

			outputServerOptionsStore.put(entry.getKey(),
					LZ4Utils.compress(classNameMigrator.serialize(gitHubApplicationDescription)));
		}
	}

	/**
	 * Keys and values are collected in two parallel lists during the scan. All values are then
	 * decompressed and deserialized, and the two lists are zipped position by position into the
	 * key-to-application map.
	 */
	private @NonNull Map<byte @NonNull [], @NonNull V187GitHubApplicationDescription> readGitHubApplicationsByServerOptionsKey(
			IStore serverOptionsStore) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		List<byte[]> keys = new ArrayList<>();
		serverOptionsStore.scan(StringUtils.stringToBytes(GITHUB_APPLICATION_OPTION_KEY), (key, value) -> {
			keys.add(key);
			values.add(value);
		});

		return CollectionUtils.zipAsMap(keys, CollectionUtils.mapWithException(values, bytes -> (V187GitHubApplicationDescription) classNameMigrator.deserialize(LZ4Utils.decompress(bytes))));
	}

	private static @NonNull Map<@NonNull String, @NonNull Collection<@NonNull String>> getCurrentlyAllowedOrganizationsByApplication(
			IStore githubInstallationsStore) throws StorageException {
		// Two indexes are joined through the installation id, for example app "7" to installation
		// 42 and installation 42 to "orgA", giving "7" to {"orgA"}.
		Map<String, TreeSet<Long>> organizationToInstallation = readOrganizationToInstallationFromStore(
				githubInstallationsStore);
		Map<Long, @NonNull Collection<@NonNull String>> installationToOrganization = CollectionUtils.inverseMap(organizationToInstallation, HashMap::new, TreeSet::new);

		Map<String, @NonNull Collection<@NonNull Long>> appToInstallation = readAppToInstallationFromStore(
				githubInstallationsStore);
		return CollectionUtils.calculateTransitiveMap(appToInstallation, installationToOrganization, HashMap::new, TreeSet::new);
	}

	private static @NonNull Map<@NonNull String, @NonNull Collection<@NonNull Long>> readAppToInstallationFromStore(
			IStore githubInstallationsStore) throws StorageException {
		// Keys look like "i2a:<installation id>" and each value holds the app id as an encoded
		// long.
		String installationToAppPrefix = "i2a:";
		List<String> keys = new ArrayList<>();
		List<byte[]> values = new ArrayList<>();
		githubInstallationsStore.scan(StringUtils.stringToBytes(installationToAppPrefix), (key, value) -> {
			keys.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), installationToAppPrefix));
			values.add(value);
		});

		// Each app id becomes a decimal string wrapped in a one-element list, so zipAsMap and
		// inverseMap can treat it as a one-to-many mapping. For example, key "i2a:42" with value 7
		// gives 42 to ["7"], which inverts to "7" to {42}.
		List<List<String>> appIds = CollectionUtils.mapWithException(values, ByteArrayUtils::byteArrayToLong).stream()
				.map(Object::toString).map(List::of).toList();
		List<Long> installations = keys.stream().map(Long::parseLong).toList();
		Map<Long, List<String>> installationToApp = CollectionUtils.zipAsMap(installations, appIds);

		return CollectionUtils.inverseMap(installationToApp, HashMap::new, TreeSet::new);
	}

	private static @NonNull Map<String, TreeSet<Long>> readOrganizationToInstallationFromStore(
			IStore githubInstallationsStore) throws StorageException {
		Map<String, TreeSet<Long>> organizationsToInstallation = new HashMap<>();

		// Keys look like "o2i:<url>#<organization>" and each value packs that organization's
		// installation ids.
		String organizationsToInstallationsPrefix = "o2i:";
		githubInstallationsStore.scan(StringUtils.stringToBytes(organizationsToInstallationsPrefix), (key, value) -> {
			String urlAndOrganization = StringUtils.stripPrefix(StringUtils.bytesToString(key),
					organizationsToInstallationsPrefix);
			String organization = StringUtils.splitAtLast(urlAndOrganization, URL_TO_ORGANIZATION_SEPARATOR)
					.getSecond();
			organizationsToInstallation.put(organization, deserializeGitHubInstallationIds(value));
		});
		return organizationsToInstallation;
	}

	/**
	 * The value is read as consecutive 8-byte longs, so 16 bytes give two installation ids. A null
	 * value gives an empty set, and the TreeSet sorts the ids and drops duplicates.
	 */
	private static TreeSet<Long> deserializeGitHubInstallationIds(byte[] bytes) {
		if (bytes == null) {
			return new TreeSet<>();
		}

		ArrayList<Long> result = new ArrayList<>();
		for (int i = 0; i < bytes.length; i += Long.BYTES) {
			result.add(ByteArrayUtils.getLongFromByteArray(bytes, i));
		}
		return new TreeSet<>(result);
	}
}
