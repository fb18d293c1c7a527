package com.melnevo.index.repository;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.jspecify.annotations.NonNull;

/**
 * Represents a {@link RepositoryChangeIndexBase} which name can be set
 * dynamically.
 */
@Index(name = RepositoryChangeIndex.PLACEHOLDER, options = EStorageOption.COMMIT_ISOLATED, valueClasses = {
		RepositoryChangeEntry.class})
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Placeholder for the index name. */
	public static final String PLACEHOLDER = "repository-changes-placeholder";

	/** The static name for the single-repository change index */
	public static final String INDEX_NAME = getIndexName("single");

	/** the index instance name. */
	private String indexInstanceName;

	/** @see IndexBase#IndexBase(IStore) */
	public RepositoryChangeIndex(IStore store) {
		// The instance name stays unset until setName is called, so getName returns null before
		// that.
		super(store);
	}

	/** Returns the index name for the propagated repository */
	public static @NonNull String getIndexName(String repositoryIdentifier) {
		// Each repository identifier yields its own index name derived from the placeholder,
		// keeping change entries of different repositories apart.
		return IProjectIndexWithDynamicName.createIndexName(repositoryIdentifier, PLACEHOLDER);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return indexInstanceName;
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}
}
