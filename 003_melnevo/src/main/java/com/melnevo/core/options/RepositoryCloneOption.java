/*
 * Stores the directory that remote repositories are cloned into and resolves it to a Path. An
 * empty setting falls back to the JVM working directory (or a temp directory in dev mode), an
 * absolute path is used as is, and a relative path is resolved against that same base. validate
 * works on the resolved path, checking first that it is a valid path string and then that it is
 * writeable. The static accessor reads the stored option from the server option index and
 * delegates resolution to the instance method.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * When the Melnevo system is using a cloned repository, the option allows the configuration where to
 * clone the repositories to.
 */
@ExportToTypeScript
@Option(id = RepositoryCloneOption.OPTION_ID, name = RepositoryCloneOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GIT, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class RepositoryCloneOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "git.clone.directory";
	public static final String OPTION_NAME = "Code Repository Cloning";

	/**
	 * The default "repo" is relative, so it resolves to a "repo" folder under the working
	 * directory.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Repository Clone Directory", description = "Path to the directory that is used for cloning remote repositories. Path "
			+ "has to be absolute or relative to the working directory.")
	private String cloneDirectory = "repo";

	public RepositoryCloneOption() {
		// For jackson
	}

	@VisibleForTesting
	public RepositoryCloneOption(String cloneDirectory) {
		// Stores the value without validation; validate must be called separately.
		this.cloneDirectory = cloneDirectory;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Validation runs on the resolved path, so a relative value such as "repo" is checked as
		// its full absolute form.
		String resolvedCloneDirectory = getRepositoryCloneDirectory().toString();
		if (!FileSystemUtils.isValidPath(resolvedCloneDirectory)) {
			return "The git cloning directory is not a valid path: '" + resolvedCloneDirectory
					+ "'. Path separators have to be used according to the server OS ('/' on unix, '\\' on Windows) and paths must not contain the respective " +
					"other separator.";
		}
		// Only reached once the path string has passed the validity check.
		if (!FileSystemUtils.isPathWriteable(Paths.get(resolvedCloneDirectory))) {
			return "The git cloning directory path is not a writeable path: " + resolvedCloneDirectory;
		}
		// A null result means the directory is valid.
		return null;
	}

	/** Returns the path where remote repositories should be cloned to. */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Fetches the stored option by its id; resolution then uses that option's own
		// cloneDirectory.
		RepositoryCloneOption option = ServerOptionRegistry.getInstance()
				.getServerOption(RepositoryCloneOption.OPTION_ID, RepositoryCloneOption.class, serverOptionIndex);
		return option.getRepositoryCloneDirectory();
	}

	/** Returns the path where remote repositories should be cloned to. */
	public Path getRepositoryCloneDirectory() {
		// An empty value means cloning into the base directory itself rather than into a
		// subfolder.
		if (StringUtils.isEmpty(cloneDirectory)) {
			return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath();
		}
		// Path.of throws InvalidPathException for strings the file system rejects, so validate can
		// fail before its own checks run.
		Path path = Path.of(cloneDirectory);
		// For example, "/data/repos" is returned unchanged.
		if (path.isAbsolute()) {
			return path;
		}
		// For example, "clones/git" becomes the base directory plus "clones/git".
		return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath().resolve(path);
	}
}
