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

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains the default and validation info regarding the access to files on the system */
@ExportToTypeScript
@Option(id = FileSystemAccessOption.OPTION_ID, name = FileSystemAccessOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 1500)
@IndexValueClass(containedInBackup = true)
public class FileSystemAccessOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "file-system-access";

	/** Human readable option name. */
	public static final String OPTION_NAME = "File System Access";

	/**
	 * The absolute paths of all directories on the server where file system connectors should be granted recursive
	 * read access (one path per line). To avoid potential security problems, this is a required setting for using file
	 * system connectors.
	 */
	@JsonProperty("accessibleFilepaths")
	@MultilineOption
	@OptionFieldDescription(name = "Accessible Server Paths", description = "The absolute paths of all directories on the server where file system connectors should be granted recursive read access (one path per line). "
			+ "To avoid potential security problems, this is a required setting for using file system connectors.")
	private String accessibleFilepaths = "";

	/**
	 * Parsed form of accessibleFilepaths, built on first access and then reused. Being transient,
	 * it is rebuilt after deserialization; it is not refreshed if accessibleFilepaths changes on
	 * the same instance.
	 */
	private transient List<Path> accessibleFilepathsList = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		List<String> invalidPaths = new ArrayList<>();
		// Each configured path must resolve to a real path; toRealPath throws IOException when the
		// path does not exist or cannot be read, and such paths are gathered for one combined
		// message.
		for (Path path : getAccessibleFilepaths()) {
			try {
				path.toRealPath();
			} catch (IOException e) {
				invalidPaths.add(path.toString());
			}
		}

		// Null signals a valid option. An empty setting yields no paths and so also passes here;
		// validateConnectorAccess rejects that case later.
		if (invalidPaths.isEmpty()) {
			return null;
		} else {
			return "Some paths could not be accessed. Please check if they really exist and Melnevo "
					+ "has the proper access rights: " + StringUtils.concat(invalidPaths, ", ") + ".";
		}
	}

	/** Returns the list of all accessible filepaths on the server as list. */
	public List<Path> getAccessibleFilepaths() {
		if (accessibleFilepathsList == null) {
			accessibleFilepathsList = extractAccessibleFilePathsList(accessibleFilepaths);
		}
		return accessibleFilepathsList;
	}

	/**
	 * Splits on line breaks, trims each line and normalizes it, so " /a/./b " becomes /a/b. Blank
	 * lines are not dropped and still reach Paths.get.
	 */
	private static List<Path> extractAccessibleFilePathsList(String accessibleFilepaths) {
		return StringUtils.splitLinesAsList(accessibleFilepaths).stream().map(String::trim).map(Paths::get)
				.map(Path::normalize).collect(Collectors.toList());
	}

	/**
	 * Validates the access to a path.
	 * <ul>
	 * <li>check if dev mode is enabled and return if it is</li>
	 * <li>check if the filepaths whitelist is empty and throw if it is empty</li>
	 * <li>check if the path is accessible and throw if it is not</li>
	 * </ul>
	 */
	public void validateConnectorAccess(Path path) throws ConnectorValidationException {
		try {
			// Dev mode skips every check, including the empty-allowlist rule below.
			if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
				return;
			}

			// An empty allowlist denies every path, so file system connectors cannot be used until
			// paths are configured.
			if (getAccessibleFilepaths().isEmpty()) {
				throw new ConnectorValidationException(
						"File system access is forbidden for all paths (under 'file-system-access' in the Melnevo global server settings). "
								+ "Please contact your Melnevo instance administrator.");
			}

			if (!isAccessible(path)) {
				throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
			}

		} catch (IOException e) {
			throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
		}
	}

	/**
	 * Validates the access to a path. Check if it is accessible and throw if it is not
	 */
	public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
		// Unlike validateConnectorAccess, an IOException from resolving the path propagates to the
		// caller here.
		if (!isAccessible(path)) {
			throw new RepositoryException(createInvalidAccessErrorMessage(path));
		}
	}

	private static String createInvalidAccessErrorMessage(Path path) {
		return "File system access is forbidden for path '" + path.normalize() + "' "
				+ "(under 'File System Access' in the Melnevo global server settings). "
				+ "Please contact your Melnevo instance administrator. ";
	}

	private boolean isAccessible(Path path) throws IOException {
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return true;
		}

		// toRealPath resolves symlinks and "..", so a link inside an allowed directory that points
		// outside it is checked against its target.
		Path pathToCheck = (path.toRealPath()).normalize();
		// startsWith compares whole path elements, not characters: /data/x is under /data, but
		// /database is not.
		return getAccessibleFilepaths().stream().anyMatch(pathToCheck::startsWith);
	}

	/** Returns the file system access option from the Melnevo global server settings. */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		// When no option is stored, a fresh instance with an empty allowlist is used, which
		// forbids connector access.
		return Optional
				.ofNullable(ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
						FileSystemAccessOption.class, serverOptionIndex))
				.orElse(new FileSystemAccessOption());
	}
}
