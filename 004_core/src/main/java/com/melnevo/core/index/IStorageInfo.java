package com.melnevo.core.index;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Provides the project ids and the storage systems of a project.
 */
public interface IStorageInfo {
	/**
	 * Obtain the internal id of the project.
	 *
	 * @see org.solmerio.engine.index.shared.ProjectInfo
	 */
	InternalProjectId getInternalId();

	/** Obtain one of the public ids of the project. Mostly useful for logging operations. */
	PublicProjectId getPrimaryPublicId();

	/** Project storage instance to use while processing this context. */
	ProjectStorageSystem getProjectStorageSystem();

	/** Global storage instance to use while processing this context. */
	GlobalStorageSystem getGlobalStorageSystem();

	/** Creates a new instance of {@link IStorageInfo}. */
	static IStorageInfo create(ProjectInfo projectInfo, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem) {
		// Each call returns a fresh view; project ids are read from projectInfo on every access,
		// while storage systems are fixed at creation.
		return new IStorageInfo() {
			@Override
			public InternalProjectId getInternalId() {
				return projectInfo.getInternalId();
			}

			@Override
			public PublicProjectId getPrimaryPublicId() {
				return projectInfo.getPrimaryPublicId();
			}

			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}
}
