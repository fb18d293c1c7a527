package com.melnevo.core.findings;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Cache for custom finding descriptions from the installation config folder. Findings which have custom description
 * markdown files in the installation directory get this highlight description instead.
 */
public class FindingsDescriptionOverrideCache extends StorageCacheBase {
	/** The folder for managing the finding descriptions for this installation */
	public static final String FINDING_DESCRIPTION_FOLDER = "finding-descriptions";

	/**
	 * A custom description is a markdown file, so its file always ends in this extension.
	 */
	protected static final String CUSTOM_DESCRIPTION_EXTENSION = ".md";

	/**
	 * Holds at most 2,000 loaded file contents; evicted entries are read from disk again when next
	 * needed.
	 */
	private final LoadingCache<Pair<EAnalysisTool, String>, String> cache = CacheBuilder.newBuilder().maximumSize(2_000)
			.build(new CacheLoader<>() {
				@Override
				public String load(@NonNull Pair<EAnalysisTool, String> key) {
					return fetchDescriptionFromFile(key.getFirst(), key.getSecond());
				}
			});

	/**
	 * All available description keys for the files in that folder. They have to be loaded manually to be not re-read
	 * every single time. Null = uninitialized.
	 */
	private Set<Pair<EAnalysisTool, String>> availableDescriptionsKeys = null;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Clears the cached descriptions and the available description keys.
	 */
	@Override
	public void invalidateThreadSafe() {
		cache.invalidateAll();
		// Not atomic with invalidateAll: a reader running in between may briefly see old keys with
		// an empty cache.
		availableDescriptionsKeys = null;
	}

	/**
	 * Changes the description to a custom description if such a description is present. If so, the custom description of
	 * the finding type is returned. Otherwise the given finding type description is returned again.
	 */
	public FindingTypeDescription adjustDescription(FindingTypeDescription typeDescription) {
		String description = getDescription(typeDescription.getTool(), typeDescription.getName());
		if (description != null) {
			// Builds a new instance through the JSON constructor, so property descriptions from
			// the original are not copied over.
			return new FindingTypeDescription(typeDescription.getName(), handlePrefixCustomFindingDescriptionFeatureToggle(description,
					typeDescription.getDescription()), typeDescription.getTool());
		}

		return typeDescription;
	}

	/**
	 * Changes the description to a custom description if such a description is present. If so, the custom description of
	 * the {@link FindingDescriptor} is returned. Otherwise the given finding descriptor is returned again.
	 */
	public FindingDescriptor adjustDescription(FindingDescriptor descriptor) {
		String description = getDescription(descriptor.getTool(), descriptor.getReadableName());
		if (description != null) {
			return new FindingDescriptor(descriptor.getName(), descriptor.getReadableName(), descriptor.getTool(),
					descriptor.getLanguages(), descriptor.getEnablement(), handlePrefixCustomFindingDescriptionFeatureToggle(description,
					descriptor.getDescription()));
		}

		return descriptor;
	}

	/**
	 * Tries to load the highlight description from a file named like the name with markdown extension in a folder named
	 * like the tool. Returns null if the file can't be found.
	 */
	private @Nullable String getDescription(EAnalysisTool tool, String name) {
		ensureCacheIsValid();
		try {
			// The key is the escaped file name, so lookups match files named by toValidFileName.
			String escapedName = FileSystemUtils.toValidFileName(name);
			// The known key set comes from one directory scan, so a lookup for a name with no file
			// avoids disk access.
			if (!availableDescriptionsKeys.contains(Pair.createPair(tool, escapedName))) {
				return null;
			}
			return cache.get(Pair.createPair(tool, escapedName));
		} catch (ExecutionException e) {
			LOGGER.catching(e);
		}
		return null;
	}

	private static String handlePrefixCustomFindingDescriptionFeatureToggle(String customDescription, String originalDescirption) {
		if (EFeatureToggle.PREFIX_CUSTOM_FINDING_DESCRIPTION.isEnabled()) {
			// The custom text comes first, then a markdown horizontal rule, then the built-in
			// description.
			return customDescription + "\n\n---\n\n" + originalDescirption;
		}
		return customDescription;
	}

	/** Returns an unmodifiable set of of the existing description keys. */
	public Set<Pair<EAnalysisTool, String>> getAllCacheKeys() {
		ensureCacheIsValid();
		return availableDescriptionsKeys;
	}

	private void ensureCacheIsValid() {
		if (availableDescriptionsKeys == null) {
			initializeCache();
		}
	}

	/**
	 * Trys to fetch a custom description from a {@value #CUSTOM_DESCRIPTION_EXTENSION} file. Returns it if it exists,
	 * otherwise returns null.
	 */
	protected @Nullable String fetchDescriptionFromFile(EAnalysisTool tool, String name) {
		Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
		if (pathOptional.isPresent()) {
			Path descriptionPath = Paths.get(pathOptional.get().getAbsolutePath(), tool.name(),
					name + CUSTOM_DESCRIPTION_EXTENSION);
			if (Files.exists(descriptionPath)) {
				try {
					return FileSystemUtils.readFileUTF8(descriptionPath.toAbsolutePath());
				} catch (IOException e) {
					LOGGER.catching(e);
					return null;
				}
			} else {
				LOGGER.warn(String.format("File %s cannot be found in %s", descriptionPath, pathOptional.get()));
			}
		}
		return null;
	}

	/** Loads the keys of the existing descriptions into the cache. */
	private void initializeCache() {
		if (availableDescriptionsKeys == null) {
			availableDescriptionsKeys = new HashSet<>();
		}

		for (File descriptionFile : getCustomDescriptionFiles()) {
			getKeyFromPath(descriptionFile).ifPresent(availableDescriptionsKeys::add);
		}
		// Wrapped as unmodifiable, so getAllCacheKeys callers cannot change the set; later edits
		// must replace it.
		availableDescriptionsKeys = CollectionUtils.asUnmodifiable(availableDescriptionsKeys);
	}

	/** Loads all custom description files. */
	protected List<File> getCustomDescriptionFiles() {
		Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
		if (pathOptional.isPresent()) {
			File path = pathOptional.get();
			return FileSystemUtils.listFilesRecursively(path, new FileExtensionFilter("md"));
		}
		return CollectionUtils.emptyList();
	}

	/**
	 * Returns an {@link Optional} of the key the file would be if it is a custom description of a finding on the
	 * correct path. Otherwise returns an empty {@link Optional}.
	 */
	private static Optional<Pair<EAnalysisTool, String>> getKeyFromPath(File file) {
		List<String> segments = Arrays.asList(FileSystemUtils.getPathSegments(file.getPath()));
		// Keeps segments from the finding-descriptions folder onward, so only files of the form
		// folder/TOOL/name.md give size 3.
		List<String> findingDescriptionList = segments.subList(segments.indexOf(FINDING_DESCRIPTION_FOLDER), segments.size());
		if (findingDescriptionList.size() == 3) {
			// Parent folder names are matched to tool constants ignoring case, while file reads
			// use tool.name() exactly.
			EAnalysisTool tool = EnumUtils.valueOfIgnoreCase(EAnalysisTool.class, file.getParentFile().getName());
			return Optional.of(Pair.createPair(tool, FileSystemUtils.getFilenameWithoutExtension(file.toPath())));
		}
		return Optional.empty();
	}

	/** Only used by the tests. This adds a description to the cache without writing the file. Always returns an empty string. */
	String addCustomDescriptionTestOnly(FindingTypeDescription typeDescription) {
		ensureCacheIsValid();
		Pair<EAnalysisTool, String> key = Pair.createPair(typeDescription.getTool(), typeDescription.getName());
		// Copies the set because the current one is unmodifiable, then swaps in a new unmodifiable
		// set.
		Set<Pair<EAnalysisTool, String>> keys = new HashSet<>(availableDescriptionsKeys);
		keys.add(key);
		availableDescriptionsKeys = CollectionUtils.asUnmodifiable(keys);
		cache.asMap().put(key, typeDescription.getDescription());
		return "";
	}
}
