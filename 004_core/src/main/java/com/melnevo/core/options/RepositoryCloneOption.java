/*
 * Stores the directory where remote repositories are cloned, as a server option that defaults to
 * the relative path 'repo'. The stored string becomes a path by resolving relative values against
 * the working directory supplied by FileSystemUtils. validate checks that resolved path first for
 * syntax and then for writeability. A static helper reads the option from the server option index
 * and applies the same resolution.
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

@ExportToTypeScript
@Option(id = RepositoryCloneOption.OPTION_ID, name = RepositoryCloneOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.GIT, orderingHint = 500)
@IndexValueClass(containedInBackup = true)
public class RepositoryCloneOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Internal option id. */
	public static final String OPTION_ID = "git.clone.directory";

	/** Human readable option name. */
	public static final String OPTION_NAME = "Code Repository Cloning";

	/** The directory used for cloning remote repositories. */
	@JsonProperty("cloneDirectory")
	@OptionFieldDescription(name = "Repository Clone Directory", description = "Path to the directory that is used for cloning remote repositories. " +
			"Path has to be absolute or relative to the working directory.")
	private String cloneDirectory = "repo";

	public RepositoryCloneOption() {
	}

	/**
	 * Lets tests supply a directory string directly instead of storing it through the option
	 * registry.
	 */
	@VisibleForTesting
	public RepositoryCloneOption(String cloneDirectory) {
		this.cloneDirectory = cloneDirectory;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Validation runs on the resolved path, so a relative value is checked at the location
		// where it will actually be used.
		String resolvedCloneDirectory = getRepositoryCloneDirectory().toString();
		if (!FileSystemUtils.isValidPath(resolvedCloneDirectory)) {
			return "The git cloning directory is not a valid path: '" + resolvedCloneDirectory + "'. " +
					"Path separators have to be used according to the server OS ('/' on unix, '\\' on Windows) and paths must not contain the respective other separator.";
		}
		// Reached only once the path is syntactically valid; the first failing check decides the
		// returned message.
		if (!FileSystemUtils.isPathWriteable(Paths.get(resolvedCloneDirectory))) {
			return "The git cloning directory path is not a writeable path: " + resolvedCloneDirectory;
		}
		return null;
	}

	/**
	 * Returns the resolved path of the stored option, using the same rules as the instance method
	 * below.
	 */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		RepositoryCloneOption option = ServerOptionRegistry.getInstance()
				.getServerOption(RepositoryCloneOption.OPTION_ID, RepositoryCloneOption.class, serverOptionIndex);
		return option.getRepositoryCloneDirectory();
	}

	/**
	 * Resolution example: '/data/clones' is returned unchanged, the default 'repo' becomes
	 * '<working dir>/repo', and an empty string yields the working directory itself.
	 */
	public Path getRepositoryCloneDirectory() {
		if (StringUtils.isEmpty(cloneDirectory)) {
			return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath();
		}
		Path path = Path.of(cloneDirectory);
		if (path.isAbsolute()) {
			return path;
		}
		return FileSystemUtils.getJvmWorkingDirOrTempForDevMode().toPath().resolve(path);
	}
}
