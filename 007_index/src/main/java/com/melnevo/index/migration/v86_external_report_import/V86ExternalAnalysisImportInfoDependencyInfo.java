package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalDependencyInfo;

/**
 * Include dependencies of a uniform path.
 */
public class V86ExternalAnalysisImportInfoDependencyInfo
		extends V86ExternalAnalysisImportInfo<V48ExternalDependencyInfo> {

	private static final long serialVersionUID = 1L;

	/** Linked pairs of destination path and dependency type. */
	private final V48ExternalDependencyInfo dependencyInfo;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoDependencyInfo(String srcPath, V48ExternalDependencyInfo dependencyInfo) {
		// The path is checked for null and interned by the base class.
		super(srcPath);
		this.dependencyInfo = dependencyInfo;
	}
}
