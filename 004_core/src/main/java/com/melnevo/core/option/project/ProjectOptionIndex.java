package com.melnevo.core.option.project;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Stores the project-specific {@link IOption} values.
 *
 * @see OptionIndexBase
 * @see ProjectOptionRegistry
 */
@Index(name = ProjectOptionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP, EStorageOption.ENCRYPTED})
public class ProjectOptionIndex extends OptionIndexBase implements IProjectIndex {

	/** The option category for project options. */
	public static final String PROJECT_OPTION_CATEGORY = "<p>";

	/** Name of the index. */
	public static final String INDEX_NAME = "project-options";

	/** Constructor. */
	public ProjectOptionIndex(IStore store) {
		// The index name and storage options come from the class annotation; the store passed here
		// is handed to the base class unchanged.
		super(store);
	}
}
