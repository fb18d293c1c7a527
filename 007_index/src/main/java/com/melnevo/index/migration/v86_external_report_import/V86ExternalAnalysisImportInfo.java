package com.melnevo.index.migration.v86_external_report_import;

import com.google.common.base.Preconditions;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Information about a single found item (e.g. a finding or a clone).
 */
public abstract class V86ExternalAnalysisImportInfo<ImportType> implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The uniform path of this item */
	private final String uniformPath;

	/** Optional partition for this item. */
	private @Nullable String partition = null;

	/** Optional reportUniformPath, which refers to a report. */
	private @Nullable String reportUniformPath = null;

	/** Constructor */
	protected V86ExternalAnalysisImportInfo(String uniformPath) {
		// A null path fails here with NullPointerException, before any state is set.
		Preconditions.checkNotNull(uniformPath);
		// Interned so that repeated paths share one instance across many infos.
		this.uniformPath = StringPool.intern(uniformPath);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the finding's partition. */
	public @Nullable String getPartition() {
		// Null unless setPartition was called with a value.
		return partition;
	}

	/** Returns the finding's reportUniformPath. */
	public @Nullable String getReportUniformPath() {
		// Null unless setReportUniformPath was called with a value.
		return reportUniformPath;
	}

	/**
	 * Sets the reportUniformPath.
	 */
	public void setReportUniformPath(@Nullable String reportUniformPath) {
		this.reportUniformPath = reportUniformPath;
	}

	/** Sets the {@link #partition}. */
	public void setPartition(@Nullable String partition) {
		this.partition = partition;
	}

}
