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

/** Utility methods to work with a {@link ProjectConfiguration}. */
public class ProjectConfigurationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Checks for name duplicates and invalid IDs. */
	public static void checkProjectNameAndIds(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		// All public IDs are checked before the name, so a configuration with both a bad ID and an
		// empty name reports the ID problem first.
		List<PublicProjectId> publicIds = projectConfiguration.getPublicIds();
		if (CollectionUtils.isNullOrEmpty(publicIds)) {
			throw new ProjectConfigurationException("Missing project IDs!");
		}
		for (PublicProjectId publicId : publicIds) {
			// The reserved word is compared on the string form, so it is rejected here even if
			// PublicProjectId.isValidId would accept it.
			if ("__global__".equals(publicId.toString())) {
				throw new ProjectConfigurationException(
						"__global__ is a reserved identifier and cannot be used as project ID.");
			}
			if (!PublicProjectId.isValidId(publicId)) {
				throw new ProjectConfigurationException("Invalid project ID \"" + publicId
						+ "\"! May only contain alphanumeric characters, underscore, hyphen and dot.");
			}
		}
		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}
		// The storage lookups run last, only after all local checks have passed.
		checkDuplicateId(indexLayer, projectConfiguration);
	}

	/**
	 * Determines if the parent project according to the given project configuration can be resolved.
	 *
	 * @throws ProjectConfigurationException
	 *             if the parent project could not be resolved and true was passed in the parameter validateProject.
	 * @return true it the parent project could be resolved or has no parent project and false otherwise.
	 */
	public static boolean parentProjectCanBeResolved(IndexLayer indexLayer,
			ProjectConfiguration projectConfiguration, boolean validateProject)
			throws StorageException, ProjectConfigurationException {
		IProjectId parentProjectId = projectConfiguration.getParentProjectId();
		if (parentProjectId != null) {
			ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
			Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(parentProjectId);
			// An unresolvable parent either throws or logs and returns false, depending on
			// validateProject. A configuration with no parent always counts as resolvable.
			if (projectInfo.isEmpty()) {
				if (validateProject) {
					throw new ProjectConfigurationException("Parent project " + parentProjectId + " not found!");
				} else {
					LOGGER.error("Could not find parent project {}.", parentProjectId);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Checks for duplicate IDs with already existing projects.
	 */
	private static void checkDuplicateId(IndexLayer indexLayer, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		// The internal ID is looked up without resolving public IDs, so only an exact internal ID
		// clash is caught here.
		if (projectIndex.getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).isPresent()) {
			throw new ProjectConfigurationException(
					"Project with ID " + projectConfiguration.getInternalId() + " already exists!");
		}
		// Every existing project is scanned, so the cost grows with the number of projects. The
		// first overlap of public IDs aborts the check, and the message lists only that project's
		// shared IDs.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			HashSet<PublicProjectId> publicIdIntersectionSet = CollectionUtils.intersectionSet(
					projectConfiguration.getPublicIds(), projectInfo.getPublicIds());
			if (!publicIdIntersectionSet.isEmpty()) {
				throw new ProjectConfigurationException(
						"One or more projects of the same name(s) %s already exist. You need to rename or remove said projects, before adding this one."
								.formatted(publicIdIntersectionSet));
			}
		}
	}

	/** Determines the analysis profile for the given project and partition. */
	public static AnalysisProfile determineAnalysisProfile(IndexLayer indexLayer,
			ProjectConfiguration projectConfiguration, CodeScopeName codeScopeName)
			throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile(codeScopeName);
		String profileName = projectConfiguration.getAnalysisProfileName(codeScopeName);

		// Exactly one source of profile is allowed. Both an embedded profile and a name, or
		// neither, is rejected before any index is opened.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}

		// An empty name counts as absent, just like null, because StringUtils.isEmpty is used.
		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile profile = embeddedProfile;
		if (profile == null) {
			// The global profile index is consulted only when no embedded profile exists.
			AnalysisProfileIndex profileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
			profile = profileIndex.getProfile(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/**
	 * Retrieves the analysis profile name of a project for a given code scope.
	 */
	public static String getAnalysisProfileNameForProject(IProjectId projectId, IndexLayer indexLayer,
			CodeScopeName codeScopeName) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		return projectConfiguration.getAnalysisProfileName(codeScopeName);
	}

	/** Gets the project configuration for the project. */
	public static ProjectConfiguration getProjectConfiguration(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(project), false);
	}

	/** Gets the project configuration for the project. */
	public static ProjectConfiguration getProjectConfiguration(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(projectId), false);
	}

	/**
	 * Gets the project configuration from the project storage system. If removeEmbeddedProfile is set, any embedded
	 * profiles are replaced with a null value.
	 */
	public static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem,
			boolean removeEmbeddedProfile) throws StorageException {
		// The null argument to openProjectIndex is passed as is.
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return getProjectConfiguration(projectMetaIndex, removeEmbeddedProfile);
	}

	/** Loads the configuration from the project's meta index with every embedded profile removed. */
	public static ProjectConfiguration getProjectConfigurationWithoutEmbeddedProfile(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return getProjectConfiguration(projectStorageSystem, true);
	}

	/**
	 * Gets the project configuration from the project meta index. If removeEmbeddedProfile is set, any embedded
	 * profiles are replaced with a null value.
	 */
	public static ProjectConfiguration getProjectConfiguration(MetaIndex projectMetaIndex,
			boolean removeEmbeddedProfile)
			throws StorageException {
		// This mutates the configuration returned by the meta index instead of a copy made here.
		// Whether that affects stored state depends on getValue.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		if (removeEmbeddedProfile) {
			// Embedded profiles are cleared per code scope name. A scope added later is not
			// affected.
			projectConfiguration.getCodeScopes().forEach(codeScope -> {
				projectConfiguration.setEmbeddedProfile(null, codeScope.getName());
			});
		}
		return projectConfiguration;
	}

	/** Gets the project configurations for the given projects. */
	public static List<ProjectConfiguration> getProjectConfigurations(List<PublicProjectId> projects,
			IndexLayer indexLayer)
			throws StorageException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		for (PublicProjectId project : projects) {
			// The result keeps the order of the input list, and the first failing lookup aborts
			// the whole call.
			projectConfigurations.add(getProjectConfiguration(project, indexLayer));
		}
		return projectConfigurations;
	}

	/**
	 * Loads the previous triggers from the index, potentially re-compiling triggers if necessary.
	 *
	 * @return Returns the {@link List} of the previous triggers or null if the triggers could not have been loaded.
	 */
	@Nullable
	public static List<AnalysisTrigger> loadPreviousTriggers(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		try {
			// A compilation failure returns null rather than an empty list, so callers can tell
			// "no triggers" from "could not load". StorageException still propagates.
			return new TriggerCompiler(projectStorageSystem.getSchema(), globalStorageSystem.getSchema())
					.compile(triggerIndex.getAllTriggers());
		} catch (TriggerCompilationException e) {
			LOGGER.error("Could not re-compile previous triggers, continuing without them", e);
		}
		return null;
	}

	/**
	 * Loads the previous branching configuration.
	 */
	public static ProjectBranchingConfiguration loadPreviousBranchingConfiguration(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return projectMetaIndex.getValue(ProjectBranchingConfiguration.class);
	}

	/**
	 * Returns the {@link ConnectorConfiguration}s used to obtain requirements for the provided
	 * {@link ProjectConfiguration}.
	 */
	public static List<ConnectorConfiguration> getRequirementConnectors(ProjectConfiguration projectConfiguration) {
		// Connectors are selected by the readable tool names, so a connector whose name is not in
		// that set is not returned.
		return projectConfiguration.getConnectorsByNames(ERequirementsManagementTool.getReadableNames());
	}

	/**
	 * Returns the {@link ConnectorConfiguration}s used to obtain issues for the provided {@link ProjectConfiguration}.
	 */
	public static List<ConnectorConfiguration> getIssueConnectors(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectorsByNames(EIssueTracker.getReadableNames());
	}
}
