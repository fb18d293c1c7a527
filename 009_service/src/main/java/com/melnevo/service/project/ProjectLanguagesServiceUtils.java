package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.index.IndexLayer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility class to enable getting the project languages without REST calls, i.e. internal usages and better performance due to
 * less dependencies with Open API. */
public class ProjectLanguagesServiceUtils {

	/** Returns the list of configured languages for the given project. */
	public static List<ELanguage> getProjectLanguages(IndexLayer indexLayer,
			PublicProjectId projectId)
			throws StorageException {
		ProjectConfiguration configuration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		// Copies the configured languages into a list that cannot be modified, in the iteration
		// order of the configuration.
		return configuration.getConfiguredLanguages().stream().toList();
	}
}
