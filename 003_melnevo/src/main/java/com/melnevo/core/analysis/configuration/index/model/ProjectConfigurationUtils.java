package com.melnevo.core.analysis.configuration.index.model;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for ProjectConfiguration
 */
public class ProjectConfigurationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checks the project configuration for reserved identifiers, invalid identifiers and duplicate project
	 * names/public ids.
	 */
	public static void checkProjectNameAndIds(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		// Every ID must pass both checks before the name is looked at. The first reserved or
		// invalid ID aborts the whole check with that ID's message.
		List<PublicProjectId> publicIds = projectConfiguration.getPublicIds();
		if (CollectionUtils.isNullOrEmpty(publicIds)) {
			throw new ProjectConfigurationException("Missing project IDs!");
		}

		for (PublicProjectId publicId : publicIds) {
			// The comparison uses the string form of the ID and is case-sensitive, so only the
			// exact spelling "__global__" is rejected here.
			if ("__global__".equals(publicId.toString())) {
				throw new ProjectConfigurationException(
						"__global__ is a reserved identifier and cannot be used as project ID.");
			}

			if (!PublicProjectId.isValidId(publicId)) {
				throw new ProjectConfigurationException(
						"Invalid project ID \"" + publicId
								+ "\"! May only contain alphanumeric characters, underscore, hyphen and dot.");
			}
		}

		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}

		// Runs only after the local format checks pass, so no index is read for a configuration
		// that is malformed on its face.
		checkDuplicateId(indexLayer, projectConfiguration);
	}

	/**
	 * Checks if the parent project can be resolved.
	 *
	 * @param validateProject if true, an exception is thrown in case the parent project could not be found.
	 * @return true if the parent project can be found or no parent project ID is set.
	 */
	public static boolean parentProjectCanBeResolved(IndexLayer indexLayer,
			ProjectConfiguration projectConfiguration,
			boolean validateProject) throws StorageException, ProjectConfigurationException {
		IProjectId parentProjectId = projectConfiguration.getParentProjectId();
		// A missing parent ID counts as resolvable, so a project without a parent always yields
		// true.
		if (parentProjectId != null) {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(parentProjectId);
			if (projectInfo.isEmpty()) {
				// In non-validating mode an unknown parent is logged at error level and reported
				// as false instead of aborting.
				if (validateProject) {
					throw new ProjectConfigurationException("Parent project " + parentProjectId + " not found!");
				}
				LOGGER.error("Could not find parent project {}.", parentProjectId);
				return false;
			}
		}
		return true;
	}

	/** Checks if a project configuration with the same ID already exists. */
	private static void checkDuplicateId(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		// The internal ID is checked first so that re-adding the same project fails with the
		// plainer "already exists" message.
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		if (projectIndex.getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).isPresent()) {
			throw new ProjectConfigurationException(
					"Project with ID " + projectConfiguration.getInternalId() + " already exists!");
		}

		// Compares the new public IDs against every stored project's public IDs, so a single
		// shared alias rejects the configuration. The message lists every overlapping ID for that
		// project, but only the first clashing project is reported.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			HashSet<PublicProjectId> publicIdIntersectionSet = CollectionUtils.intersectionSet(
					projectConfiguration.getPublicIds(), projectInfo.getPublicIds());
			if (!publicIdIntersectionSet.isEmpty()) {
				throw new ProjectConfigurationException("One or more projects of the same name(s) %s already exist. You need to rename or remove said projects, before adding this one."
						.formatted(publicIdIntersectionSet));
			}
		}
	}

	/**
	 * Determines the analysis profile to be used by the given project based on the provided configuration. Embedded
	 * analysis profiles take precedence over referenced ones.
	 */
	public static AnalysisProfile determineAnalysisProfile(IndexLayer indexLayer, ProjectConfiguration projectConfiguration, CodeScopeName codeScopeName)
			throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile(codeScopeName);

		String profileName = projectConfiguration.getAnalysisProfileName(codeScopeName);
		// A referenced profile is present when its name is non-empty. Having both a referenced and
		// an embedded profile is rejected rather than resolved silently.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}

		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile profile = embeddedProfile;
		// Reaching this point with no embedded profile means the profile name is non-empty,
		// because of the two checks above.
		if (profile == null) {
			AnalysisProfileIndex profileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			profile = profileIndex.getProfile(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/**
	 * Returns the analysis profile name of the given project's configuration.
	 */
	public static String getAnalysisProfileNameForProject(IProjectId projectId, IndexLayer indexLayer,
			CodeScopeName codeScopeName) throws StorageException {
		// Returns the name as stored for the scope and does not resolve embedded profiles, so a
		// project using only an embedded profile may yield an empty or null name.
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectId, indexLayer);
		return projectConfiguration.getAnalysisProfileName(codeScopeName);
	}

	/**
	 * Returns the current existing project configuration that has been persisted during the initial addition.
	 */
	public static ProjectConfiguration getProjectConfiguration(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(project), false);
	}

	/**
	 * Returns the current existing project configuration that has been persisted during the initial addition.
	 */
	public static ProjectConfiguration getProjectConfiguration(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(projectId), false);
	}

	/**
	 * Loads the configuration from the project's meta index. With removeEmbeddedProfile set, every
	 * embedded profile is cleared on the returned object before it is handed back.
	 */
	public static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem,
			boolean removeEmbeddedProfile) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return getProjectConfiguration(projectMetaIndex, removeEmbeddedProfile);
	}

	public static ProjectConfiguration getProjectConfiguration(MetaIndex projectMetaIndex,
			boolean removeEmbeddedProfile) throws StorageException {
		// The cast assumes a configuration was stored under this class key. A project without one
		// yields whatever getValue returns for a missing key, and the removal step below would
		// then dereference it.
		ProjectConfiguration projectConfiguration = (ProjectConfiguration) projectMetaIndex
				.getValue(ProjectConfiguration.class);
		if (removeEmbeddedProfile) {
			// Clears embedded profiles on every code scope the configuration lists, leaving
			// referenced profile names untouched.
			projectConfiguration.getCodeScopeNames().forEach(
					codeScope -> projectConfiguration.setEmbeddedProfile(null, codeScope)
			);
		}
		return projectConfiguration;
	}

	/**
	 * Returns the project configuration for a list of public ids.
	 */
	public static List<ProjectConfiguration> getProjectConfigurations(List<PublicProjectId> projects,
			IndexLayer indexLayer) throws StorageException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		// Keeps the input order, one configuration per ID. The first project that cannot be loaded
		// aborts the whole list with its StorageException.
		for (PublicProjectId project : projects) {
			projectConfigurations.add(getProjectConfiguration(project, indexLayer));
		}
		return projectConfigurations;
	}

	/**
	 * Loads the triggers specified for this project when it was first added.
	 */
	public static @Nullable List<AnalysisTrigger> loadPreviousTriggers(
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);

		// Compile failures are not propagated. Callers must treat null as "no usable previous
		// triggers", which is distinct from an empty list.
		try {
			return new TriggerCompiler(projectStorageSystem.getSchema(), globalStorageSystem.getSchema())
					.compile(triggerIndex.getAllTriggers());
		} catch (TriggerCompilationException e) {
			LOGGER.error("Could not re-compile previous triggers, continuing without them", e);
			return null;
		}
	}

	/**
	 * Loads the branching configuration of the given project as specified when it was first added.
	 */
	public static ProjectBranchingConfiguration loadPreviousBranchingConfiguration(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The cast assumes the meta index holds a branching configuration under this class key.
		return (ProjectBranchingConfiguration) projectMetaIndex.getValue(ProjectBranchingConfiguration.class);
	}

	/**
	 * Returns all connectors of the provided project configuration that are requirements management tools.
	 */
	public static List<ConnectorConfiguration> getRequirementConnectors(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectorsByNames(ERequirementsManagementTool.getReadableNames());
	}

	/**
	 * Returns all connectors of the provided project configuration that are an {@link EIssueTracker}.
	 */
	public static List<ConnectorConfiguration> getIssueConnectors(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectorsByNames(EIssueTracker.getReadableNames());
	}

}
