package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index for storing changes in each commit on a given repository regarding
 * spec items.
 */
@Index(name = SpecItemChangesIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = {
		RepositoryChangeEntry.class })
public class SpecItemChangesIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Name of the index containing the changes for each commit. */
	public static final String INDEX_NAME = "single-specitemchanges";

	// Set by the index layer through setName, since each repository gets its own instance name;
	// null until then.
	private String indexInstanceName;

	/** Constructor */
	public SpecItemChangesIndex(IStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return indexInstanceName;
	}

	@Override
	public void setName(String indexName) {
		indexInstanceName = indexName;
	}

	/**
	 * Returns the index name for a repository.
	 *
	 * @param repositoryIdentifier the identifier of the repository
	 */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// For repository "repo1" this gives "repo1-single-specitemchanges".
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

}
