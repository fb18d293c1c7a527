package com.melnevo.index.migration.v86_external_report_import;

import java.io.Serializable;

/**
 * Base class for token element detail data types.
 */
public abstract class V86TokenElementDetailBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Unique name for the detail type */
	@SuppressWarnings("unused")
	private final String detailType = getClass().getSimpleName();

	/** Constructor */
	protected V86TokenElementDetailBase() {
		// no explicit logic required
	}
}
