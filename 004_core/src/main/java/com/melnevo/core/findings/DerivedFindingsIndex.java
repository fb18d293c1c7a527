package com.melnevo.core.findings;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index collecting the list of derived findings of a project.
 */
@Index(name = DerivedFindingsIndex.INDEX_NAME, valueClasses = IndexFinding.class, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.ABBREVIATE_STRINGS })
public class DerivedFindingsIndex extends FindingsIndexBase implements IProjectIndex {

	/**
	 * {@link Index} name of this index.
	 */
	public static final String INDEX_NAME = "derived-findings";

	/**
	 * Prefix for all messages of findings derived from findings in generated code.
	 */
	public static final String DERIVED_FINDING_MESSAGE_PREFIX = "Generated code has: ";

	/** Creates a new {@link DerivedFindingsIndex} with the given store. */
	public DerivedFindingsIndex(IStore store) {
		// All storage logic is in FindingsIndexBase; this class differs from FindingsIndex only in
		// its index name, so both can share one store.
		super(store);
	}
}
