package com.melnevo.core.utils;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Provides utility methods for projects. */
@NullMarked
public final class ProjectUtils {

	/**
	 * Resolves the given potentially non-primary {@link IProjectId} into the {@link PublicProjectId} of the project's
	 * primary id.
	 */
	public static PublicProjectId resolveToPrimaryPublicId(
			IProjectId projectId, GlobalStorageSystem globalStorageSystem) throws StorageException {
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		// resolveProject maps any id, including non-primary ones, to the project, whose primary
		// public id is returned.
		return projectIndex.resolveProject(projectId).getPrimaryPublicId();
	}

	/**
	 * Resolve each {@link ProjectInfo} in the given list to its primary {@link PublicProjectId}.
	 */
	public static List<PublicProjectId> resolveToPrimaryPublicId(List<ProjectInfo> projects) {
		// One id per project, in list order.
		return CollectionUtils.map(projects, ProjectInfo::getPrimaryPublicId);
	}

	/**
	 * Get a flattened list of all public IDs of each given {@link ProjectInfo}.
	 */
	public static List<PublicProjectId> resolveToAllPublicIds(List<ProjectInfo> projects) {
		List<PublicProjectId> result = new ArrayList<>();
		for (ProjectInfo project : projects) {
			// All public ids, primary and otherwise, of every project in one flat list; ids are
			// not deduplicated.
			result.addAll(project.getAllPublicIds());
		}
		return result;
	}

	/**
	 * Retrieves the {@link ProjectConfiguration} of the given {@link ProjectInfo} with all default values in all
	 * connectors correctly resolved.
	 */
	public static @Nullable ProjectConfiguration retrieveProjectConfig(ProjectInfo project, IndexLayer indexLayer)
			throws StorageException {
		return retrieveProjectConfig(project.getInternalId(), indexLayer);
	}

	/**
	 * See {@link #retrieveProjectConfig(ProjectInfo, IndexLayer)}.
	 */
	public static @Nullable ProjectConfiguration retrieveProjectConfig(IProjectId projectId, IndexLayer indexLayer)
			throws StorageException {
		// Null when the project has no stored configuration; that is passed through as a null
		// result.
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		if (projectConfiguration == null) {
			return null;
		}
		return retrieveProjectConfig(projectConfiguration);
	}

	/**
	 * See {@link #retrieveProjectConfig(ProjectInfo, IndexLayer)}.
	 */
	public static ProjectConfiguration retrieveProjectConfig(MetaIndex metaIndex) throws StorageException {
		// Unlike the overloads above, a missing configuration throws NullPointerException here
		// instead of returning null.
		return retrieveProjectConfig(Objects.requireNonNull(ProjectConfigurationUtils.getProjectConfiguration(metaIndex)));
	}

	/**
	 * Resolves all default values in all connectors of the given {@link ProjectConfiguration} and returns it.
	 */
	public static ProjectConfiguration retrieveProjectConfig(ProjectConfiguration projectConfiguration)
			throws StorageException {
		// Modifies the given configuration in place and returns the same instance.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {

			// An unregistered connector type aborts the whole resolution with an
			// IllegalArgumentException that names the type and the project.
			ConnectorDescriptorBase connectorDescriptor =
					ObjectUtils.requireNonNullElseThrow(ConfigRegistry.getInstance()
									.createConnectorDescriptor(connectorConfiguration.getRawType()),
							() -> new IllegalArgumentException(("Unknown connector type '%s' used in project %s."
									+ ""
									+ "").formatted(connectorConfiguration.getRawType(),
									projectConfiguration.getPrimaryPublicId())))
			;

			// Only visible options get defaults and take part in the ordering.
			UnmodifiableList<ConfigOptionDescriptorBase> configOptions = connectorDescriptor.getVisibleOptions();

			// initializeDefaults populates option values with defaults if they are not specified by the user.
			connectorConfiguration.initializeDefaults(configOptions);

			// Reorders the option map by the descriptors' comparator so that its order is stable.
			connectorConfiguration.sortOptionMap(CollectionUtils.sort(configOptions,
					ConfigOptionDescriptorBase.getComparator()));
		}
		return projectConfiguration;
	}

	private ProjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
