/*
 * Caches, per SAP system configuration id, which custom HTML files override SCI check
 * descriptions, and applies them to finding type descriptions and descriptors. A system's map is
 * built lazily on its first lookup by scanning its folder. Only file paths are cached, so
 * description text is re-read from disk on each lookup. A separately managed set records checks
 * marked as having no description.
 */
package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

public class SciFindingsDescriptionOverrideCache extends StorageCacheBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The outer key is the SAP system id; the inner map goes from a check id such as "foo[bar]" to
	 * the absolute path of its HTML file.
	 */
	private final ConcurrentMap<String, ConcurrentMap<@NonNull String, @NonNull String>> sapSystemConfigIdsToDescriptionFilesCache = new ConcurrentHashMap<>();
	/**
	 * Filled only by markAsWithoutDescription and read only by hasNoDescription; getDescription
	 * never consults it.
	 */
	private final ConcurrentMap<String, Set<String>> sapSystemConfigIdsToChecksWithoutDescription = new ConcurrentHashMap<>();

	/**
	 * Creating a missing folder is attempted first, and a failure is only logged, so the scan
	 * below still runs. Each file whose name cannot be parsed is skipped with a warning;
	 * "AC-CHECK-NAME-2#-#123.html", for example, becomes the key "AC-CHECK-NAME-2[123]".
	 */
	private static ConcurrentMap<String, String> buildCacheForSapSystem(String sapSystemId,
																		CanonicalFile sapSystemCheckDescriptionsFolder) {
		ConcurrentMap<String, String> checkIdsToDescriptionFilePaths = new ConcurrentHashMap<>();
		try {
			FileSystemUtils.ensureDirectoryExists(sapSystemCheckDescriptionsFolder.toPath());
		} catch (IOException e) {
			LOGGER.error("Could not create check descriptions folder for SAP connection configuration {}. Path is {}",
					sapSystemId, sapSystemCheckDescriptionsFolder, e);
		}
		for (File descriptionFile : getCustomDescriptionFiles(sapSystemCheckDescriptionsFolder)) {
			try {
				String checkId = SciCheckId.deriveCheckIdFromFileName(descriptionFile.getName());
				checkIdsToDescriptionFilePaths.put(checkId, descriptionFile.getAbsolutePath());
			} catch (SciFormatException e) {
				LOGGER.warn(
						"Could not derive check id from file {}: {}. This means its descriptions won't be displayed",
						descriptionFile.getAbsolutePath(), e.getMessage());
			}
		}
		return checkIdsToDescriptionFilePaths;
	}

	private static List<File> getCustomDescriptionFiles(CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Depth 1 covers the folder and its direct children only. The folder itself is dropped by
		// isRegularFile, and subfolder files or names without the exact lowercase ".html" suffix
		// are ignored.
		try (Stream<Path> htmlDocPaths = Files.walk(sapSystemCheckDescriptionsFolder.toPath(), 1)) {
			return htmlDocPaths.filter(f -> Files.isRegularFile(f) && f.toFile().getName().endsWith(".html"))
					.map(Path::toFile).toList();
		} catch (IOException e) {
			LOGGER.error("Error while collecting SCI check descriptions from folder {}",
					sapSystemCheckDescriptionsFolder.getCanonicalPath(), e);
		}
		return List.of();
	}

	/**
	 * Returns empty when the file does not exist, cannot be read, or holds empty text.
	 */
	private static Optional<String> fetchDescriptionFromFile(String filePath) {
		File descriptionFile = new File(filePath);
		if (descriptionFile.exists()) {
			try {
				String description = FileSystemUtils.readFileUTF8(descriptionFile.toPath());
				if (!StringUtils.isEmpty(description)) {
					return Optional.of(description);
				}
			} catch (IOException e) {
				LOGGER.error("Error while reading SCI check description file {}", descriptionFile.getAbsolutePath(), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Reads the finding description overrides defined for the underlying SAP system and replaces the {@link FindingTypeDescription}
	 * when it exists. Otherwise, leaves the typeDescription unchanged.
	 */
	public Optional<FindingTypeDescription> adjustDescription(FindingTypeDescription typeDescription, String typeId,
															  String sapSystemId,
															  CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Returns empty only when the type id cannot be parsed. Otherwise the result is always
		// present: either a copy that keeps the name and tool and uses the override text, or the
		// unchanged input.
		Optional<String> description;
		try {
			description = getDescription(typeId, sapSystemId, sapSystemCheckDescriptionsFolder);
		} catch (SciFormatException e) {
			LOGGER.error("Could not read SCI check description for rule id {} and SAP system {}. This means its descriptions won't be displayed",
					typeId, sapSystemId, e);
			return Optional.empty();
		}
		FindingTypeDescription findingTypeDescription = description
				.map(s -> new FindingTypeDescription(typeDescription.getName(), s, typeDescription.getTool()))
				.orElse(typeDescription);
		return Optional.of(findingTypeDescription);
	}

	/**
	 * Reads the finding description overrides defined for the underlying SAP system and replaces the {@link FindingDescriptor}'s description
	 * when it exists. Otherwise, leaves the descriptor unchanged.
	 */
	public Optional<FindingDescriptor> adjustDescriptor(FindingDescriptor descriptor, String typeId, String sapSystemId,
														CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Same contract as adjustDescription: empty only for an unparsable type id, otherwise the
		// cloned or original descriptor.
		Optional<String> description;
		try {
			description = getDescription(typeId, sapSystemId, sapSystemCheckDescriptionsFolder);
		} catch (SciFormatException e) {
			LOGGER.error("Could not read SCI check description for rule id {} and SAP system {}. This means its descriptions won't be displayed",
					typeId, sapSystemId, e);
			return Optional.empty();
		}
		FindingDescriptor findingDescriptor = description.map(descriptor::cloneWithUpdatedFindingDescription)
				.orElse(descriptor);
		return Optional.of(findingDescriptor);
	}

	private Optional<String> getDescription(String findingTypeId, String sapSystemId,
											CanonicalFile sapSystemCheckDescriptionsFolder) throws SciFormatException {
		// The map is built once per system; a later call with a different folder for an already
		// cached system keeps the entries from the first scan.
		ConcurrentMap<String, String> checksForSystem = sapSystemConfigIdsToDescriptionFilesCache.computeIfAbsent(
				sapSystemId, id -> buildCacheForSapSystem(id, sapSystemCheckDescriptionsFolder));

		// A cached path is read again each time; if that file was deleted, the result is empty but
		// the entry stays.
		if (checksForSystem.containsKey(findingTypeId)) {
			return fetchDescriptionFromFile(checksForSystem.get(findingTypeId));
		}
		// Throws SciFormatException for malformed ids, such as "foo[bar" with no closing bracket
		// at the end; "foo[*]" maps to "foo#-#!as!.html".
		String descriptionFileName = SciCheckId.deriveFileNameFromCheckId(findingTypeId);
		Path descriptionFilePath = sapSystemCheckDescriptionsFolder.toPath().resolve(descriptionFileName);
		String descriptionFileAbsolutePath = descriptionFilePath.toFile().getAbsolutePath();
		Optional<String> description = fetchDescriptionFromFile(descriptionFileAbsolutePath);
		if (description.isPresent()) {
			// Only hits are remembered, so a check without a file repeats this disk probe on every
			// call.
			checksForSystem.put(findingTypeId, descriptionFileAbsolutePath);
			return description;
		}
		return Optional.empty();
	}

	/** Returns true when no description for the rule id and SAP system config was found. */
	public boolean hasNoDescription(String sapSystemId, String checkId) {
		// getOrDefault avoids creating an entry for an unknown system.
		return sapSystemConfigIdsToChecksWithoutDescription.getOrDefault(sapSystemId, Collections.emptySet())
				.contains(checkId);
	}

	/** Marks given check with given sap system as not having a description */
	public void markAsWithoutDescription(String sapSystemId, String checkId) {
		sapSystemConfigIdsToChecksWithoutDescription.computeIfAbsent(
				sapSystemId, s -> ConcurrentHashMap.newKeySet()).add(checkId);
	}

	/** Removes all cached data. */
	public void invalidateThreadSafe() {
		// The next lookup for any system rescans its folder.
		sapSystemConfigIdsToDescriptionFilesCache.clear();
		sapSystemConfigIdsToChecksWithoutDescription.clear();
	}

	/**
	 * Removes descriptions for the config with the given ID and check ID set
	 * if they are cached.
	 *
	 * @return true if the sapSystemId was already part of the cache
	 */
	public boolean removeCachedDescriptions(String sapSystemId, Set<String> checkIds) {
		// The return value reflects only the path map, not whether any check had been marked as
		// without description.
		Set<String> checksWithoutDescription = sapSystemConfigIdsToChecksWithoutDescription.get(sapSystemId);
		if (checksWithoutDescription != null) {
			checksWithoutDescription.removeAll(checkIds);
		}
		ConcurrentMap<String, String> checksForSystem = sapSystemConfigIdsToDescriptionFilesCache.get(sapSystemId);
		if (checksForSystem != null) {
			// Removed ids are re-derived from their file name on the next lookup.
			checkIds.forEach(checksForSystem::remove);
		}

		return checksForSystem != null;
	}

	public Set<String> getSapSystemConfigurationIdKeys() {
		return sapSystemConfigIdsToDescriptionFilesCache.keySet();
	}

	public Set<String> getCachedSciCheckIdsOfSapSystemConfig(String sapSystemId,
															 CanonicalFile sapSystemCheckDescriptionsFolder) {
		// Builds the system's map first if needed, then returns the live key set of that inner
		// map.
		return sapSystemConfigIdsToDescriptionFilesCache.computeIfAbsent(
				sapSystemId, id -> buildCacheForSapSystem(id, sapSystemCheckDescriptionsFolder)).keySet();
	}
}
