/*
 * Restores a project from a "tsproject" file. The file is read as UTF-8 JSON and turned into a
 * ProjectConfiguration at the current configuration version. The project is then created through
 * ProjectCreator with the BACKUP initialization reason. Failures while parsing or creating become
 * an IOException naming the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads melnevo projects from file.
 */
@FileLoader(extension = ProjectFileLoader.EXTENSION)
public class ProjectFileLoader implements IFileLoader {

	/** The extension of a project backup file. */
	public static final String EXTENSION = "tsproject";

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		// Reading happens outside the try, so an IOException from reading propagates as is,
		// without the file-specific wrapper below.
		String projectFile = FileSystemUtils.readFileUTF8(file);
		try {
			// Deserializes the versioned JSON against the current project configuration version; a
			// MigrationException from this step is caught below.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
					"project configuration");
			// The BACKUP reason tells ProjectCreator that the project is initialized from a backup
			// rather than created fresh.
			new ProjectCreator(indexLayer, ConfigurationInitializationContext.EInitializationReason.BACKUP)
					.createProject(projectConfiguration);
		} catch (InternalServerErrorException | StorageException | TriggerCompilationException
				 | ProjectConfigurationException | MigrationException e) {
			// All five caught types, including the unchecked InternalServerErrorException, are
			// rethrown as IOException with the original as cause.
			throw new IOException("Failed to load project from file: " + file, e);
		}

		return "Successfully loaded: " + file;
	}
}
