package com.melnevo.core.utils;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;

import java.util.List;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Utilities for working with projects in the Melnevo Core. */
public class ProjectUtils {

	/**
	 * Resolves the passed project id to the primary public project id using the {@link ProjectIndex}.
	 */
	public static PublicProjectId resolveToPrimaryPublicId(IProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		// Any accepted id form is mapped to the single primary public id of that project.
		return projectIndex.resolveProject(projectId).getPrimaryPublicId();
	}

	/**
	 * Resolves the list of ProjectInfos into a list of primary public project ids.
	 */
	public static List<PublicProjectId> resolveToPrimaryPublicId(List<ProjectInfo> projects) {
		return CollectionUtils.map(projects, ProjectInfo::getPrimaryPublicId);
	}

	/**
	 * Retrieves the project config for the given project.
	 *
	 * @return the project config or null when no config was found
	 */
	public static ProjectConfiguration retrieveProjectConfig(ProjectInfo project,
			IndexLayer indexLayer) throws StorageException {
		return retrieveProjectConfig(project.getInternalId(), indexLayer);
	}

	/**
	 * Retrieves the project config for the given project id from the given index layer. Returns null if no config was
	 * found.
	 */
	public static ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				projectId, indexLayer);

		if (projectConfiguration == null) {
			return null;
		}

		return retrieveProjectConfig(projectConfiguration);
	}

	/**
	 * Retrieves the project config from the passed {@link MetaIndex}.
	 */
	public static ProjectConfiguration retrieveProjectConfig(MetaIndex metaIndex)
			throws StorageException {
		// Unlike the index-layer lookup there is no null check here, so a missing configuration in
		// the meta index fails inside the next call.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(metaIndex, false);
		return retrieveProjectConfig(projectConfiguration);
	}

	/**
	 * Initializes the default options of all connectors of the given config and sorts their options.
	 */
	public static ProjectConfiguration retrieveProjectConfig(ProjectConfiguration projectConfiguration)
			throws StorageException {
		// The passed configuration is changed in place and the same instance is returned.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			String connectorType = connectorConfiguration.getType();
			ConnectorDescriptorBase connectorDescriptor = ConfigRegistry.getInstance()
					.createConnectorDescriptor(connectorType);
			// A connector type with no registered descriptor is an assertion failure rather than
			// being skipped.
			CCSMAssert.isNotNull(connectorDescriptor,
					"Unknown connector type '" + connectorType + "' used in project " + projectConfiguration
							.getPrimaryPublicId());

			// Only visible options receive defaults and take part in the sort order.
			UnmodifiableList<ConfigOptionDescriptorBase> configOptions = connectorDescriptor.getVisibleOptions();
			connectorConfiguration.initializeDefaults(configOptions);
			// Sort the options by visibility
			connectorConfiguration
					.sortOptionMap(CollectionUtils.sort(configOptions,
							ConfigOptionDescriptorBase.getByVisibilityComparator()));
		}

		return projectConfiguration;
	}

}
