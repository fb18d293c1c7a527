package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.external.ExternalStorageBackendOption;
import com.melnevo.index.external.GloballyEnforceDefaultStorageOption;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Util class for resolving the storage backend to use for reading or writing analysis results.
 * <p>
 * The following list documents the different scenarios to consider when determining the storage:
 * <ol>
 *     <li>
 *         In case a default storage backend is configured globally and it is enforced to use that storage backend
 *         in each project, the <code>defaultExternalStorageBackend</code> global option will be chosen.
 *     </li>
 *     <li>
 *         A storage backend is configured for the project and the storage backend option is not enforced:
 *         The <code>ProjectConfiguration.externalStorageBackend</code> is chosen.
 *     </li>
 *     <li>
 *         No storage backend is configured for the project, and a default storage backend is defined that is not
 *         enforced: The <code>defaultExternalStorageBackend</code> global option will be chosen.
 *     </li>
 *     <li>
 *         No storage backend is defined/found at all, the storage backends option was not enforced. In this case,
 *         internal storage is used for legacy compatibility.
 *     </li>
 * </ol>
 */
public class StorageBackendLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * <ul>
	 *     <li>
	 *         In case a default storage backend is configured globally and it is enforced to use that storage backend
	 *         in each project, the <code>defaultExternalStorageBackend</code> global option will be chosen.
	 *     </li>
	 *     <li>
	 *         A storage backend is configured for the project and the storage backend option is not enforced:
	 *         The <code>ProjectConfiguration.externalStorageBackend</code> is chosen.
	 *     </li>
	 *     <li>
	 *         No storage backend is configured for the project, and a default storage backend is defined that is not
	 *         enforced: The <code>defaultExternalStorageBackend</code> global option will be chosen.
	 *     </li>
	 *     <li>
	 *         No storage backend is defined/found at all, the storage backends option was not enforced. In this case,
	 *         internal storage is used for legacy compatibility.
	 *     </li>
	 * </ul>
	 *
	 * @return <code>Optional.empty()</code> if internal storage should be used. Otherwise, the external storage backend
	 * 		   to use.
	 */
	public static Optional<ExternalStorageBackend> selectStorageBackend(GlobalStorageSystem globalStorage,
			ProjectStorageSystem projectStorage) throws StorageException {
		Optional<String> name = selectExternalStorageBackendName(globalStorage, projectStorage);
		// An empty name means internal storage, so no index lookup is attempted.
		if (name.isEmpty()) {
			return Optional.empty();
		}
		Optional<ExternalStorageBackend> externalStorageBackend =
				globalStorage.openGlobalIndex(ExternalStorageBackendIndex.class).getExternalStorageBackend(name.get());
		// A name that is configured but has no stored definition is only logged; the caller still
		// receives empty and falls back to internal storage.
		if (externalStorageBackend.isEmpty()) {
			Optional<ProjectConfiguration> projectConfiguration = loadProjectConfiguration(projectStorage);
			// The project configuration is loaded again here only to put the project id into the
			// warning; without a configuration the message omits the project.
			projectConfiguration.ifPresentOrElse(project -> LOGGER
							.warn("Failed to load external storage backend '{}' for project '{}'.", name::get,
									project::getPrimaryPublicId),
					() -> LOGGER.warn("Failed to load external storage backend '{}'.", name::get));
		}
		return externalStorageBackend;
	}

	private static Optional<String> selectExternalStorageBackendName(GlobalStorageSystem globalStorage,
			ProjectStorageSystem projectStorage) throws StorageException {
		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		Optional<String> globalDefault = getGlobalDefaultStorageBackend(serverOptionIndex);
		// Enforcement wins over any project setting, and if no global default is set the result is
		// empty, meaning internal storage even when the project names a backend.
		if (GloballyEnforceDefaultStorageOption.readFrom(serverOptionIndex)) {
			return globalDefault;
		}
		Optional<ProjectConfiguration> projectConfiguration = loadProjectConfiguration(projectStorage);
		// A missing project configuration deliberately skips the global default.
		if (projectConfiguration.isEmpty()) {
			LOGGER.warn(
					"Failed to read project configuration. Falling back to internal storage for legacy compatibility.");
			// In case of unavailable configuration, don't use global default but internal storage for legacy
			// compatibility.
			return Optional.empty();
		}
		// Without enforcement a project that names no backend gets empty here, so the non-enforced
		// global default is not applied by this method.
		return Optional.ofNullable(projectConfiguration.get().getExternalStorageBackend());
	}

	public static Optional<String> getGlobalDefaultStorageBackend(ServerOptionIndex optionIndex)
			throws StorageException {
		// A missing option object or an unset field both give an empty Optional.
		return Optional.ofNullable(
						ServerOptionRegistry.getInstance().getOption("server",
								"default-external-storage-backend", null, ExternalStorageBackendOption.class,
								optionIndex))
				.map(option -> option.defaultExternalStorageBackend);
	}

	private static Optional<ProjectConfiguration> loadProjectConfiguration(ProjectStorageSystem projectStorage)
			throws StorageException {
		// Reads the project configuration from the non-historized meta index; absent configuration
		// gives empty.
		return Optional.ofNullable(
				projectStorage.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class));
	}

	private StorageBackendLookup() {
	}
}
