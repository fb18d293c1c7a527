/*
 * Wraps the ExternalDependencyInfo gathered by an external analysis as a result, which getData
 * returns unchanged.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.dependencies.ExternalDependencyInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultDependencyInfo extends ExternalAnalysisResult<ExternalDependencyInfo> {

	private static final long serialVersionUID = 1;
	
	/** The dependencies gathered during the external analysis. */
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * The reference is stored as passed; no copy or null check is made.
	 */
	public ExternalAnalysisResultDependencyInfo(ExternalDependencyInfo dependencyInfo) {
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		return dependencyInfo;
	}

}
