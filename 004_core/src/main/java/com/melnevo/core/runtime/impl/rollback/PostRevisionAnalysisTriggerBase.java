package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.utils.ProjectUtils;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class for privileged triggers that run late in an analysis job and
 * provide helpers to open global and project indices.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/**
	 * @return Layer to read indices.
	 */
	protected IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/**
	 * Opens the global index system.
	 */
	protected GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	/**
	 * Opens the specified index in the global storage system.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return (T) openGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/**
	 * Opens the project index system.
	 */
	protected ProjectStorageSystem openProjectStorageSystem() throws StorageException {
		// The project storage system is opened fresh on each call, scoped to the job's internal
		// project id.
		return indexLayer.openProjectStorageSystem(getProjectId());
	}

	/**
	 * Opens the specified index in the current project without a history
	 * access option.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass) throws StorageException {
		// A null history access option opens the index without a history access option.
		return openIndexInProject(indexClass, null);
	}

	/**
	 * Opens the specified index in the current project with the given history
	 * access option.
	 */
	protected <T extends IProjectIndex> T openIndexInProject(Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens the specified index with the given name in the current project.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IProjectIndexWithDynamicName> T openNamedIndexInProject(String indexName,
			Class<T> indexClass, HistoryAccessOption historyAccessOption) throws StorageException {
		// This relies on the storage system returning the type requested by indexClass, and the
		// cast is unchecked.
		return (T) openProjectStorageSystem().openIndex(indexClass, indexName, historyAccessOption, null);
	}

	/** Returns the {@link InternalProjectId}. */
	protected InternalProjectId getProjectId() {
		return jobDescriptor.getInternalProjectId();
	}

	/**
	 * Returns the primary {@link PublicProjectId} of the current
	 * {@link #jobDescriptor}.
	 */
	protected PublicProjectId getPrimaryPublicId() throws StorageException {
		// This opens the global storage system on each call to map the internal id to its primary
		// public id.
		return ProjectUtils.resolveToPrimaryPublicId(jobDescriptor.getInternalProjectId(),
				openGlobalStorageSystem());
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// Two below the largest int, so these triggers sort after nearly all others in a job,
		// leaving the two higher slots free.
		return Integer.MAX_VALUE - 2;
	}

	/** {@inheritDoc} */
	@Override
	public boolean preserveInCaseOfRollback() {
		// Returning false means this trigger is not kept when a rollback discards the job's work.
		return false;
	}

}
