/*
 * Binds the Parasoft C/C++test tool identifier to ExternalAnalysisFindingsConfiguration and passes
 * the given GlobalStorageSystem through. Nothing is overridden, so all behaviour comes from that
 * base class.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Trigger configuration for Parasoft C/C++test analyses */
public class ParasoftCppTestConfiguration extends ExternalAnalysisFindingsConfiguration {

	/** Instantiate ParasoftCppTestConfiguration */
	public ParasoftCppTestConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(EAnalysisTool.PARASOFT_CPP_TEST, globalStorageSystem);
	}
}
