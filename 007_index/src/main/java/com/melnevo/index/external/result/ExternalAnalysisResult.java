package com.melnevo.index.external.result;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class for the results of external analyses. */
@IndexValueClass(containedInBackup = true)
public abstract class ExternalAnalysisResult<ResultType> implements Serializable {

	/**
	 * All subclasses are index values kept in backups, so changing the serialized form needs a new
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Gets the contained data.
	 *
	 * @return the data.
	 */
	public abstract ResultType getData();

	/**
	 * Package-private, so only result types in this package can extend it.
	 */
	ExternalAnalysisResult() {
	}

}
