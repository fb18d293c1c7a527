/*
 * Import info meant for metric IDs paired with serializable values for one uniform path; its
 * constructor takes only the path, which the base class null-checks and interns.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;

import java.io.Serializable;

/**
 * List of metric IDs and values.
 */
public class V86ExternalAnalysisImportInfoMetrics
		extends V86ExternalAnalysisImportInfo<V48PairList<String, Serializable>> {

	private static final long serialVersionUID = 1L;

	/** The actual data */
	private V48PairList<String, Serializable> metrics;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoMetrics(String uniformPath) {
		super(uniformPath);
	}
}
