package com.melnevo.index.repository;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index storing the repository changes of a single repository, with a dynamic index name.
 */
@Index(name = "(dynamic)", valueClasses = RepositoryChangeEntry.class, options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Repository changes suffix. */
	private static final String REPOSITORY_CHANGES_SUFFIX = "-repositorychanges";

	/** The index name. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/** Used as the repository identifier for external analysis upload indices */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** The index instance Name. */
	private String indexInstanceName;

	/** Constructor. */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the index name for the given repository identifier.
	 */
	public static @NonNull String getIndexName(String repositoryIdentifier) {
		// For example, the repository identifier "repo1" gives the index name
		// "repo1-repositorychanges".
		return repositoryIdentifier + REPOSITORY_CHANGES_SUFFIX;
	}

	/** {@inheritDoc}. */
	@Override
	public String getName() {
		// Null until setName has been called.
		return indexInstanceName;
	}

	/** {@inheritDoc}. */
	@Override
	public void setName(String name) {
		indexInstanceName = name;
	}
}
