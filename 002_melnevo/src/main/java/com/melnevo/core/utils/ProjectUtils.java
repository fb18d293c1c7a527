package com.melnevo.core.utils;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Project related utility methods. */
@NullMarked
public final class ProjectUtils {
	/**
	 * Resolves the given projectId (possibly an old private ID or a public ID) to its primary public ID (never an
	 * alias or private ID).
	 */
	public static PublicProjectId resolveToPrimaryPublicId(IProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The lookup always goes through the global project index, so an alias or an old private
		// ID resolves to the same primary public ID as the project itself.
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class);
		return projectIndex.resolveProject(projectId).getPrimaryPublicId();
	}

	/** Maps the given {@code projectInfoList} to the Public IDs of its items. */
	public static List<PublicProjectId> resolveToPrimaryPublicId(List<ProjectInfo> projectInfoList) {
		// Each input item maps to one output item in the same order. Nothing is de-duplicated or
		// filtered.
		return CollectionUtils.map(projectInfoList, ProjectInfo::getPrimaryPublicId);
	}

	/** Provides the project configuration (if existing) for the given project. */
	public static @Nullable ProjectConfiguration retrieveProjectConfig(
			ProjectInfo projectInfo, IndexLayer indexLayer) throws StorageException {
		// Looks the project up by its internal ID rather than by a public ID.
		return retrieveProjectConfig(projectInfo.getInternalId(), indexLayer);
	}

	/** Provides the project configuration (if existing) for the given project. */
	public static @Nullable ProjectConfiguration retrieveProjectConfig(
			IProjectId projectId, IndexLayer indexLayer) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		// A project without a stored configuration yields null instead of an exception.
		if (projectConfiguration == null) {
			return null;
		}

		// The stored configuration is returned only after its connectors have been initialized and
		// sorted, so callers never see raw option maps.
		return retrieveProjectConfig(projectConfiguration);
	}

	/** Loads the {@link ProjectConfiguration} from the given meta index. */
	public static ProjectConfiguration retrieveProjectConfig(MetaIndex metaIndex) throws StorageException {
		// This assumes the meta index always holds a configuration. If it does not, a
		// NullPointerException is thrown instead of returning null.
		return retrieveProjectConfig(Objects.requireNonNull(ProjectConfigurationUtils
				.getProjectConfiguration(metaIndex)));
	}

	/** Initializes and sorts the given project configuration's connectors and their options. */
	public static ProjectConfiguration retrieveProjectConfig(ProjectConfiguration projectConfiguration) throws StorageException {
		// This mutates and returns the same instance that was passed in. Calling it twice repeats
		// the defaults initialization and the sort on that object.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// An unknown raw connector type fails the whole configuration, and the message names
			// both the type and the project.
			ConnectorDescriptorBase connectorDescriptor = ObjectUtils.requireNonNullElseThrow(
					ConfigRegistry.getInstance().createConnectorDescriptor(connectorConfiguration.getRawType()),
					() -> new IllegalArgumentException("Unknown connector type '%s' used in project %s.".formatted(
							connectorConfiguration.getRawType(), projectConfiguration.getPrimaryPublicId())));

			var configOptions = connectorDescriptor.getVisibleOptions();
			// Defaults are filled in only for visible options. Options missing from
			// getVisibleOptions are not initialized here.
			connectorConfiguration.initializeDefaults(configOptions);
			// Options are sorted by the descriptor comparator so that the option map order does
			// not depend on storage order.
			connectorConfiguration.sortOptionMap(CollectionUtils.sort(configOptions,
					ConfigOptionDescriptorBase.getComparator()));
		}
		return projectConfiguration;
	}

	private ProjectUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
