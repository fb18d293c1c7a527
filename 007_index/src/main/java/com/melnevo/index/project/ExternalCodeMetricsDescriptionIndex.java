package com.melnevo.index.project;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for storing descriptions of the metrics imported through an import table.
 */
@Index(name = ExternalCodeMetricsDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = MetricSchemaChangeEntry.class)
public class ExternalCodeMetricsDescriptionIndex extends ExternalMetricsDescriptionIndexBase {

	/** The name under which the index is registered in the index library. */
	public static final String INDEX_NAME = "external-metrics";

	/** Constructor */
	public ExternalCodeMetricsDescriptionIndex(IStore store) {
		// Storage behaviour comes from the base class, and this subclass only fixes the index name
		// and options.
		super(store);
	}

}
