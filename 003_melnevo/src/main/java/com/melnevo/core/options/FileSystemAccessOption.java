package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.repository.RepositoryException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

/**
 * Option restricting the server paths that file system connectors may access.
 */
@ExportToTypeScript
@Option(
        id = FileSystemAccessOption.OPTION_ID,
        name = FileSystemAccessOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER,
        orderingHint = 1500)
@IndexValueClass(containedInBackup = true)
public class FileSystemAccessOption implements IOption {

    private static final long serialVersionUID = 1L;

    /** Option ID. */
    public static final String OPTION_ID = "file-system-access";

    /** Option name. */
    public static final String OPTION_NAME = "File System Access";

    /**
     * Line-separated list of paths.
     */
    @MultilineOption
    @JsonProperty
    @OptionFieldDescription(name = "Accessible Server Paths", description =
            "The absolute paths of all directories on the server where file system connectors should be granted"
            + " recursive read access (one path per line)."
            + " To avoid potential security problems, this is a required setting for using file system connectors.")
    private String accessibleFilepaths = "";

    /** Lazy initialization of {@link #extractAccessibleFilePathsList(String)}. */
    private transient List<Path> accessibleFilepathsList = null;

    /**
     * Default constructor.
     */
    public FileSystemAccessOption() {
    }

    @TestOnly
    public FileSystemAccessOption(String accessibleFilepaths) {
        this.accessibleFilepaths = accessibleFilepaths;
    }

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        List<String> invalidPaths = new ArrayList<>();
        // Every configured path must resolve through toRealPath, so a path that does not exist or
        // cannot be read makes the whole option invalid and all such paths are listed together.
        for (Path path : getAccessibleFilepaths()) {
            try {
                path.toRealPath();
            } catch (IOException e) {
                invalidPaths.add(path.toString());
            }
        }

        if (invalidPaths.isEmpty()) {
            return null;
        }

        String message = "Some paths could not be accessed. Please check if they really exist and Melnevo has the" +
                " proper access rights: ";
        return message + StringUtils.concat(invalidPaths, ", ") + ".";
    }

    /** Returns a list of all accessible {@link Path}s. */
    public List<Path> getAccessibleFilepaths() {
        // Parsed once per instance and kept; the string field is not re-read after the first call.
        if (accessibleFilepathsList == null) {
            accessibleFilepathsList = extractAccessibleFilePathsList(accessibleFilepaths);
        }
        return accessibleFilepathsList;
    }

    /** Extract a list of all accessible {@link Path}s from the given string. */
    private static List<Path> extractAccessibleFilePathsList(String accessibleFilepaths) {
        // Each line becomes a normalized path; blank lines are not filtered here.
        return StringUtils.splitLinesAsList(accessibleFilepaths)
                .stream()
                .map(String::trim)
                .map(Paths::get)
                .map(Path::normalize)
                .collect(Collectors.toList());
    }

    /**
     * Throws an exception if access to the given path is forbidden.
     *
     * @throws ConnectorValidationException always when access was forbidden.
     */
    public void validateConnectorAccess(Path path) throws ConnectorValidationException {
        try {
            // In dev mode all access is allowed, even when no paths are configured.
            if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
                return;
            }
            // An empty list denies everything rather than allowing everything, so file system
            // connectors require explicit configuration.
            if (getAccessibleFilepaths().isEmpty()) {
                throw new ConnectorValidationException(createInvalidAccessErrorMessage("all paths"));
            }
            if (!isAccessible(path)) {
                throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
            }
        } catch (IOException e) {
            // A path that cannot be resolved, for example because it does not exist, is reported
            // as forbidden rather than as an I/O error.
            throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
        }
    }

    /** Throws an exception if access to the given path is forbidden. */
    public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
        // Unlike the connector check, an empty list needs no separate branch here: nothing
        // matches, so access is denied, and resolution errors propagate as IOException.
        if (!isAccessible(path)) {
            throw new RepositoryException(createInvalidAccessErrorMessage(path));
        }
    }

    /** The error message shown when an attempt is made to access a directory that is not allowed */
    private static String createInvalidAccessErrorMessage(Path path) {
        return createInvalidAccessErrorMessage("path '" + path.normalize() + "'");
    }

    /** The error message shown when an attempt is made to access a directory that is not allowed */
    private static String createInvalidAccessErrorMessage(String locationMessagePart) {
        return "File system access is forbidden for " + locationMessagePart +
                        " (configure under Admin > Settings > Server Settings > File System Access" +
                        " or contact your Melnevo administrator. ";
    }

    /**
     * Checks if a path is accessible.
     *
     * @param path The path we want to check for access
     * @return true if the path is accessible
     * @throws IOException If the real path of the given path cannot be resolved
     */
    private boolean isAccessible(Path path) throws IOException {
        if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
            return true;
        }
        // Resolving the real path follows symlinks and removes "..", so a link inside an allowed
        // directory pointing outside it is rejected, e.g. /allowed/link -> /etc is checked as
        // /etc.
        Path pathToCheck = path.toRealPath().normalize();
        // Path.startsWith compares whole name elements, so /data/projects2 does not match an
        // allowed /data/projects.
        return getAccessibleFilepaths()
                .stream()
                .anyMatch(pathToCheck::startsWith);
    }

    /** Helper method for retrieving the option. */
    public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
        // Falls back to an empty option, which denies all connector access outside dev mode.
        return Optional.ofNullable(ServerOptionRegistry.getInstance().getServerOption(
                OPTION_ID, FileSystemAccessOption.class, serverOptionIndex)).orElse(new FileSystemAccessOption());
    }
}
