/*
 * Stores the Polarion work item types of each project in a global serializable value index without
 * rollback. The store method and the read method both build their key through
 * buildPolarionIndexKey. The key is the lowercased readable name of the Polarion tool, then '#',
 * then the project id. Changing that format makes earlier entries unreachable through these
 * methods.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index mapping project IDs to {@link PolarionWorkItemType}s. */
@Index(name = "work-item-types", options = EStorageOption.NO_ROLLBACK)
public class PolarionWorkItemTypeIndex implements IGlobalIndex {

	private final ValueIndex<ArrayList<PolarionWorkItemType>> delegate;

	public PolarionWorkItemTypeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the given work item types for a project ID. */
	public void storeWorkItemTypes(String projectId, List<PolarionWorkItemType> workItemTypes) throws StorageException {
		// The list is copied into an ArrayList because the delegate is typed to hold ArrayList
		// values; this lets callers pass any List implementation.
		delegate.setValue(buildPolarionIndexKey(projectId), new ArrayList<>(workItemTypes));
	}

	private static String buildPolarionIndexKey(String projectId) {
		// For project id ABC, the key is the lowercased Polarion readable name followed by #ABC.
		return ERequirementsManagementTool.POLARION.getReadableName().toLowerCase() + "#" + projectId;
	}

	/** Returns the stored work item types for a project ID. */
	public List<PolarionWorkItemType> getWorkItemTypes(String projectId) throws StorageException {
		return delegate.getValue(buildPolarionIndexKey(projectId));
	}

}
