package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;

/**
 * Replaces less detailed finding type descriptions with more detailed ones for SCI findings. Custom descriptions are
 * HTML files, from which the name contains the SCI check ID
 */
public class SciFindingsDescriptionOverrideCache extends StorageCacheBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The keys of this map are the SAP System configuration IDs and each entry maps the SCI check IDs of the
	 * corresponding SAP System to the paths of their description files. Each file contains a description for an SCI check.
	 */
	private final ConcurrentMap<String, ConcurrentMap<@NonNull String, @NonNull String>> sapSystemConfigIdsToDescriptionFilesCache =
			new ConcurrentHashMap<>();

	/**
	 * For each SCI check description file that is present in the given folder, a cache entry mapping the check ID to the
	 * file path is created. This can be reused to answer identical future queries more quickly
	 */
	private static ConcurrentMap<String, String> buildCacheForSapSystem(String sapSystemId,
			CanonicalFile sapSystemCheckDescriptionsFolder) {
		ConcurrentMap<String, String> checkIdsToDescriptionFilePaths = new ConcurrentHashMap<>();
		try {
			// A failure to create the folder is only logged; the scan below then finds no files
			// and the system gets an empty map that stays cached.
			FileSystemUtils.ensureDirectoryExists(sapSystemCheckDescriptionsFolder.toPath());
		} catch (IOException e) {
			LOGGER.error("Could not create check descriptions folder for SAP connection configuration {}. Path is {}",
					sapSystemId, sapSystemCheckDescriptionsFolder, e);
		}
		for (File descriptionFile : getCustomDescriptionFiles(sapSystemCheckDescriptionsFolder)) {
			try {
				// Files whose names don't match the SCI pattern are skipped with a warning so one
				// bad file does not hide the rest.
				String checkId = SciCheckId.deriveCheckIdFromFileName(descriptionFile.getName());
				checkIdsToDescriptionFilePaths.put(checkId, descriptionFile.getAbsolutePath());
			} catch (SciFormatException e) {
				LOGGER.warn(
						"Could not derive check id from file {}: {}. This means it's descriptions won't be displayed",
						descriptionFile.getAbsolutePath(), e.getMessage());
			}
		}
		return checkIdsToDescriptionFilePaths;
	}

	private static List<File> getCustomDescriptionFiles(CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Depth 1 covers only direct children; the folder itself is excluded by the regular-file
		// check.
		try (Stream<Path> htmlDocPaths = Files.walk(sapSystemCheckDescriptionsFolder.toPath(), 1)) {
			return htmlDocPaths
					.filter(f -> Files.isRegularFile(f) && f.toFile().getName().endsWith(".html"))
					.map(Path::toFile)
					.toList();
		} catch (IOException e) {
			LOGGER.error("Error while collecting SCI check descriptions from folder {}",
					sapSystemCheckDescriptionsFolder.getCanonicalPath(), e);
			return List.of();
		}
	}

	private static Optional<String> fetchDescriptionFromFile(String filePath) {
		File descriptionFile = new File(filePath);
		if (descriptionFile.exists()) {
			try {
				return Optional.of(FileSystemUtils.readFileUTF8(descriptionFile.toPath()));
			} catch (IOException e) {
				LOGGER.error("Error while reading SCI check description file {}", descriptionFile.getAbsolutePath(), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Replaces the description of the given finding type with a better one, if there is a file with a description for that
	 * finding type / SCI check for the given SAP system configuration ID
	 */
	public Optional<FindingTypeDescription> adjustDescription(FindingTypeDescription typeDescription, String typeId,
			String sapSystemId, CanonicalFile sapSystemCheckDescriptionsFolder) {
		Optional<String> description;
		try {
			description = getDescription(typeId, sapSystemId, sapSystemCheckDescriptionsFolder);
		} catch (SciFormatException e) {
			LOGGER.error(
					"Could not read SCI check description for rule id {} and SAP system {}. This means it's descriptions won't be displayed",
					typeId, sapSystemId, e);
			// Unlike a missing description file, which keeps the original description, an SCI
			// format error yields no description at all.
			return Optional.empty();
		}
		FindingTypeDescription findingTypeDescription = description.map(
				s -> new FindingTypeDescription(typeDescription.getName(), s, typeDescription.getTool())).orElse(
				typeDescription);
		return Optional.of(findingTypeDescription);
	}

	/**
	 * @see #adjustDescription(FindingTypeDescription, String, String, CanonicalFile)
	 */
	public Optional<FindingDescriptor> adjustDescriptor(FindingDescriptor descriptor, String typeId, String sapSystemId,
			CanonicalFile sapSystemCheckDescriptionsFolder) {
		Optional<String> description;
		try {
			description = getDescription(typeId, sapSystemId, sapSystemCheckDescriptionsFolder);
		} catch (SciFormatException e) {
			LOGGER.error(
					"Could not read SCI check description for rule id {} and SAP system {}. This means it's descriptions won't be displayed",
					typeId, sapSystemId, e);
			// Same as adjustDescription: an SCI format error yields empty, a missing file keeps
			// the original descriptor.
			return Optional.empty();
		}
		FindingDescriptor findingDescriptor = description.map(
				s -> new FindingDescriptor(descriptor.getName(), descriptor.getReadableName(), descriptor.getTool(),
						descriptor.getLanguages(), descriptor.getEnablement(), s)).orElse(descriptor);
		return Optional.of(findingDescriptor);
	}

	private Optional<String> getDescription(String findingTypeId, String sapSystemId,
			CanonicalFile sapSystemCheckDescriptionsFolder) throws SciFormatException {
		// Each SAP system's folder is scanned once on first use; later lookups rely on the cached
		// map until invalidated.
		ConcurrentMap<String, String> checksForSystem = sapSystemConfigIdsToDescriptionFilesCache.computeIfAbsent(
				sapSystemId, id -> buildCacheForSapSystem(id, sapSystemCheckDescriptionsFolder));
		// A cached path may point to a file deleted since the scan; fetchDescriptionFromFile then
		// yields empty instead of failing.
		if (checksForSystem.containsKey(findingTypeId)) {
			return fetchDescriptionFromFile(checksForSystem.get(findingTypeId));
		}
		// Cache miss: tries the expected file name directly, so files added after the initial scan
		// are still found. Throws for IDs that are not in SCI format.
		String descriptionFileName = SciCheckId.deriveFileNameFromCheckId(findingTypeId);
		Path descriptionFilePath = sapSystemCheckDescriptionsFolder.toPath().resolve(descriptionFileName);
		String descriptionFileAbsolutePath = descriptionFilePath.toFile().getAbsolutePath();
		Optional<String> description = fetchDescriptionFromFile(descriptionFileAbsolutePath);
		if (description.isPresent()) {
			// Only hits are cached, so a missing file is probed again on every query.
			checksForSystem.put(findingTypeId, descriptionFileAbsolutePath);
			return description;
		}
		return Optional.empty();
	}

	@Override
	public void invalidateThreadSafe() {
		sapSystemConfigIdsToDescriptionFilesCache.clear();
	}

	/**
	 * Removes the cached 'check ID to description file' links for the given check IDs from the cache.
	 *
	 * @return true if cache for given {@code sapSystemId} exists, otherwise false
	 */
	public boolean removeCachedDescriptions(String sapSystemId, Set<String> checkIds) {
		ConcurrentMap<String, String> checksForSystem = sapSystemConfigIdsToDescriptionFilesCache.get(sapSystemId);
		if (checksForSystem != null) {
			// Systems not yet cached are left alone; they are built fresh on the next lookup
			// anyway.
			checkIds.forEach(checksForSystem::remove);
		}
		return checksForSystem != null;
	}

	/**
	 * @return the IDs of the SAP system configurations in the cache
	 */
	public Set<String> getSapSystemConfigurationIdKeys() {
		// Live view of the map, so it changes as systems are added or invalidated.
		return sapSystemConfigIdsToDescriptionFilesCache.keySet();
	}

	/**
	 * @return the IDs of the SCI checks cached for the given SAP system configuration, building the cache from the given
	 *         folder if needed
	 */
	public Set<String> getCachedSciCheckIdsOfSapSystemConfig(String sapSystemId,
			CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Returns the live key set of the cached map, which grows as later lookups find more
		// files.
		return sapSystemConfigIdsToDescriptionFilesCache.computeIfAbsent(sapSystemId,
				id -> buildCacheForSapSystem(id, sapSystemCheckDescriptionsFolder)).keySet();
	}
}
