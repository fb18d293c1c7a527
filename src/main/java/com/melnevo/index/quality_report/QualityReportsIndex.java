package com.melnevo.index.quality_report;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of the {@link QualityReport}s, by their id. The reports are stored uncompressed; the render data of their
 * slides is kept apart.
 */
@Index(name = QualityReportsIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class QualityReportsIndex extends QualityArtifactIndexBase<QualityReport> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "quality-reports-index";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns all reports in the index with their ids. */
	public PairList<String, QualityReport> getAllQualityReports() throws StorageException {
		return getAllQualityArtifacts();
	}
}
