package com.melnevo.core.findings;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index collecting the list of findings of a project.
 */
@Index(name = FindingsIndex.INDEX_NAME, valueClasses = IndexFinding.class, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS })
public class FindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/**
	 * {@link Index} name of this index.
	 */
	public static final String INDEX_NAME = "findings";

	/** Creates a new {@link FindingsIndex} with the given store. */
	public FindingsIndex(IStore store) {
		// All storage logic is in FindingsIndexBase; the annotation's options and name define how
		// the index is stored.
		super(store);
	}
}
