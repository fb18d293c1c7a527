package com.melnevo.service.framework;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.user.User;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * What queries on the data of one project need: the storage of the project and of the server, and the user whose
 * permissions and settings the queries apply. A service request is one such context ({@link IMelnevoServiceInfo}); a
 * background job acting for a user creates one with {@link #create(IndexLayer, InternalProjectId, User)}.
 */
public interface IStorageQueryContext extends IStorageInfo {

	/** The index layer that gives access to all storage of the server. */
	IndexLayer getIndexLayer();

	/** The storage system of the project. */
	@Override
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** The user the queries are run for. */
	@Nullable
	User getUser();

	/** Opens an index of the project, at the given point of its history (the latest state if <code>null</code>). */
	default <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Creates the context of the given project and user, opening the project's storage system. */
	static IStorageQueryContext create(IndexLayer indexLayer, InternalProjectId projectId, User user)
			throws StorageException {
		ProjectInfo project = indexLayer.resolveProject(projectId);
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		return new IStorageQueryContext() {
			@Override
			public InternalProjectId getInternalId() {
				return project.getInternalId();
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return project.getPrimaryPublicId();
			}

			@Override
			public CommitResolvingStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}

			@Override
			public IndexLayer getIndexLayer() {
				return indexLayer;
			}

			@Override
			public User getUser() {
				return user;
			}
		};
	}
}
