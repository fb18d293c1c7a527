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
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Loads descriptions from a <code>finding-descriptions</code> folder that override finding descriptions. The
 * description is loaded from the file whose name is the finding name and whose directory name is the tool.
 */
public class FindingsDescriptionOverrideCache extends StorageCacheBase {

    /** Relative default sub-path for the finding descriptions. */
    public static final String FINDING_DESCRIPTION_FOLDER = "finding-descriptions";

    /** Extension of the finding description files */
    protected static final String CUSTOM_DESCRIPTION_EXTENSION = ".md";

    /**
     * Cache that lazily loads descriptions from the files in the {@link #FINDING_DESCRIPTION_FOLDER}.
     */
    private final LoadingCache<Pair<EAnalysisTool, String>, String> cache = CacheBuilder.newBuilder().maximumSize(2000)
            .build(new CacheLoader<>() {
                @Override
                public String load(@NonNull Pair<EAnalysisTool, String> key) {
                    return fetchDescriptionFromFile(key.getFirst(), key.getSecond());
                }
            });

    /** Keys of the available override descriptions, or {@code null} if not yet initialized. */
    private Set<Pair<EAnalysisTool, String>> availableDescriptionsKeys = null;

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void invalidateThreadSafe() {
        // The entries are dropped first and the key set after, so the next lookup rescans the
        // folder. The two fields are not updated together atomically.
        cache.invalidateAll();
        availableDescriptionsKeys = null;
    }

    /**
     * Attempts to adjust the tool's description for a guideline by looking for a custom description in the project
     * installation.
     *
     * @param typeDescription new rule's description.
     */
    public FindingTypeDescription adjustDescription(FindingTypeDescription typeDescription) {
        String description = getDescription(typeDescription.getTool(), typeDescription.getName());
        if (description != null) {
            // The copy keeps the name and tool but drops the property descriptions, because this
            // constructor starts with an empty map.
            return new FindingTypeDescription(typeDescription.getName(),
                    handlePrefixCustomFindingDescriptionFeatureToggle(description, typeDescription.getDescription()),
                    typeDescription.getTool());
        }
        return typeDescription;
    }

    /**
     * Attempts to adjust the tool's description for a finding by looking for a custom description in the project
     * installation.
     *
     * @param descriptor finding descriptor for which an updated description should be returned.
     */
    public FindingDescriptor adjustDescription(FindingDescriptor descriptor) {
        String description = getDescription(descriptor.getTool(), descriptor.getReadableName());
        if (description != null) {
            return descriptor.cloneWithUpdatedFindingDescription(
                    handlePrefixCustomFindingDescriptionFeatureToggle(description, descriptor.getDescription()));
        }
        return descriptor;
    }

    /**
     * Retrieves the description for the given finding from the cache. The given {@code name} is converted to a valid
     * file name first using {@link FileSystemUtils#toValidFileName(String)}.
     *
     * @param name the new finding's readable name
     * @param tool the finding's analysis tool
     * @return {@literal null} if no description could be found
     */
    private @Nullable String getDescription(EAnalysisTool tool, String name) {
        ensureCacheIsValid();
        try {
            // Keys are built from file names on disk, so the readable name must be escaped the
            // same way before it can match one.
            String escapedName = FileSystemUtils.toValidFileName(name);
            // The key set is checked first so that names with no override file never reach the
            // loader. A loader result of null would make the cache throw rather than store it.
            if (!availableDescriptionsKeys.contains(Pair.createPair(tool, escapedName))) {
                return null;
            }
            // An escaped name that is in the key set but whose file has since gone yields a null
            // load. The cache rejects that, and the exception lands in the catch below.
            return cache.get(Pair.createPair(tool, escapedName));
        } catch (ExecutionException e) {
            LOGGER.catching(e);
            return null;
        }
    }

    private static String handlePrefixCustomFindingDescriptionFeatureToggle(String customDescription,
                                                                            String originalDescirption) {
        if (EFeatureToggle.PREFIX_CUSTOM_FINDING_DESCRIPTION.isEnabled()) {
            // With the toggle on, the custom text is followed by a blank line, a markdown
            // horizontal rule, another blank line, and then the tool's original text. For example,
            // "A" and "B" become "A\n\n---\n\nB".
            return customDescription + "\n\n---\n\n" + originalDescirption;
        }
        return customDescription;
    }

    /**
     * Retrieve all keys of available finding descriptions
     *
     * @return {@link Pair<EAnalysisTool,String>} set of available description keys
     */
    public Set<Pair<EAnalysisTool, String>> getAllCacheKeys() {
        ensureCacheIsValid();

        return availableDescriptionsKeys;
    }

    private void ensureCacheIsValid() {
        // The null check is not synchronized. Two threads calling at once may both scan; the last
        // assignment wins and both results hold the same keys.
        if (availableDescriptionsKeys == null) {
            initializeCache();
        }
    }

    /**
     * Reads the file identified by the given arguments.
     */
    protected @Nullable String fetchDescriptionFromFile(EAnalysisTool tool, String name) {
        // The folder is found again on every load rather than being remembered, so it is resolved
        // from the current installation each time.
        Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
        if (pathOptional.isPresent()) {
            Path descriptionPath = Paths.get(pathOptional.get()
                    .getAbsolutePath(), tool.name(), name + CUSTOM_DESCRIPTION_EXTENSION);
            if (Files.exists(descriptionPath)) {
                try {
                    return FileSystemUtils.readFileUTF8(descriptionPath.toAbsolutePath());
                } catch (IOException e) {
                    LOGGER.catching(e);
                    return null;
                }
            }
            // This is reached only when the file is absent. A read error returns earlier without
            // this warning.
            LOGGER.warn(String.format("File %s cannot be found in %s", descriptionPath, pathOptional.get()));
        }
        return null;
    }

    /** Initializes the list of available descriptions */
    private void initializeCache() {
        if (availableDescriptionsKeys == null) {
            availableDescriptionsKeys = new HashSet<>();
        }

        for (File descriptionFile : getCustomDescriptionFiles()) {
            getKeyFromPath(descriptionFile).ifPresent(availableDescriptionsKeys::add);
        }
        // After publication the set is unmodifiable, so any further key must go in through a new
        // copy, as the test helper does.
        availableDescriptionsKeys = CollectionUtils.asUnmodifiable(availableDescriptionsKeys);
    }

    protected List<File> getCustomDescriptionFiles() {
        Optional<File> pathOptional = MelnevoInstallationUtils.locateConfigFile(FINDING_DESCRIPTION_FOLDER);
        if (pathOptional.isPresent()) {
            File path = pathOptional.get();
            // Only the ".md" extension is matched, in line with CUSTOM_DESCRIPTION_EXTENSION.
            return FileSystemUtils.listFilesRecursively(path, new FileExtensionFilter(new String[]{"md"}));
        }
        return CollectionUtils.emptyList();
    }

    /** Returns the key as pair of tool and rule for given file. */
    private static Optional<Pair<EAnalysisTool, String>> getKeyFromPath(File file) {
        List<String> segments = Arrays.asList(FileSystemUtils.getPathSegments(file.getPath()));
        // The sublist starts at the first segment equal to the folder name. If that name is
        // missing, indexOf gives -1 and subList throws.
        List<String> findingDescriptionList = segments.subList(
                segments.indexOf(FINDING_DESCRIPTION_FOLDER), segments.size());
        // <FINDING_DESCRIPTION_FOLDER>/<TOOL>/<NAME>.md
        if (findingDescriptionList.size() == 3) {
            // An unknown directory name gives whatever valueOfIgnoreCase returns for no match, and
            // that value is stored as the tool.
            EAnalysisTool tool = EnumUtils.valueOfIgnoreCase(EAnalysisTool.class, file.getParentFile()
                    .getName());

            return Optional.of(Pair.createPair(tool, FileSystemUtils.getFilenameWithoutExtension(file.toPath())));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Adds the given descriptionName and finding type to the cache.
     *
     * <p>
     * For test purpose only.
     */
    String addCustomDescriptionTestOnly(FindingTypeDescription typeDescription) {
        ensureCacheIsValid();
        Pair<EAnalysisTool, String> key = Pair.createPair(typeDescription.getTool(), typeDescription.getName());
        Set<Pair<EAnalysisTool, String>> keys = new HashSet<>(availableDescriptionsKeys);
        keys.add(key);
        availableDescriptionsKeys = CollectionUtils.asUnmodifiable(keys);
        // The description is put straight into the cache, so no file is read for this key.
        cache.asMap().put(key, typeDescription.getDescription());
        return "";
    }
}
