/*
 * Index holding RepositoryChangeEntry values with commit-isolated storage. Its annotation name is
 * only a placeholder: each instance gets its real name through setName, and
 * getIndexNameForConnector derives the per-connector name from a connector id and that
 * placeholder.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the changes that occurred in a single work item. This is used as a cache
 * for additional interactions with the source.
 */
@Index(name = SpecItemChangesIndex.PLACEHOLDER, options = EStorageOption.COMMIT_ISOLATED,
		valueClasses = RepositoryChangeEntry.class)
public class SpecItemChangesIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	public static final String PLACEHOLDER = "single-specitem-changes-placeholder";
	/**
	 * Null until setName is called, and getName returns exactly the value last set.
	 */
	private String indexInstanceName;

	public SpecItemChangesIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	@Override
	public void setName(String name) {
		indexInstanceName = name;
	}

	public static String getIndexNameForConnector(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}
}
