package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class to restore missing references between a {@link ProjectConfiguration} and the
 * global {@link AnalysisProfileIndex}.
 */
public final class AnalysisProfileReferencePatcher {

	private static final Logger LOGGER = LogManager.getLogger();

	private AnalysisProfileReferencePatcher() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Checks for projects with an embedded analysis profile being used for a code scope, but no matching
	 * reference to a global profile and restores the reference. Embedded analysis profiles are identified by name,
	 * so if no analysis profile with that name exists in the global {@link AnalysisProfileIndex}, no reference will
	 * be restored.
	 */
	public static void restoreDroppedReferences(IndexLayer indexLayer) throws StorageException {
		// The global profile index is opened once and reused for all projects.
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		int repairedProjectCount = 0;
        for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			// An error in one project is logged and does not stop the others from being repaired.
			try {
				if (restoreDroppedReferences(indexLayer, analysisProfileIndex, project)) {
					repairedProjectCount++;
				}
			} catch (Exception e) {
				LOGGER.error("Failed to restore the analysis profile reference for project {}",
						project.getPrimaryPublicId(), e);
			}
		}

		// Logs only when at least one project was repaired.
		if (repairedProjectCount > 0) {
			LOGGER.info("Restored dropped analysis profile references for {} project(s).", repairedProjectCount);
		}
	}

	private static boolean restoreDroppedReferences(
			IndexLayer indexLayer, AnalysisProfileIndex analysisProfileIndex, ProjectInfo project
	) throws StorageException {
		MetaIndex projectMetaIndex = indexLayer.openMetaIndex(project.getInternalId());
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			return false;
		}

		boolean changed = false;
		for (CodeScopeName codeScopeName : projectConfiguration.getCodeScopeNames()) {
			// Code scopes that already have a reference are left unchanged.
			if (projectConfiguration.getAnalysisProfileName(codeScopeName) != null) {
				continue;
			}

			AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile(codeScopeName);
			// A reference is restored only when a global profile with the embedded profile's name
			// exists.
			if (embeddedProfile != null && analysisProfileIndex.getProfile(embeddedProfile.getName()) != null) {
				projectConfiguration.setAnalysisProfileName(embeddedProfile.getName(), codeScopeName);
				changed = true;
				LOGGER.info("Restored analysis profile reference '{}' for code scope '{}' of project {}.",
						embeddedProfile.getName(), codeScopeName, project.getPrimaryPublicId());
			}
		}

		// The configuration is written back only when it changed.
		if (changed) {
			projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		}
		return changed;
	}
}
