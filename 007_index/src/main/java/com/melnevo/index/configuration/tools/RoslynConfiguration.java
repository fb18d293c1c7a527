/*
 * Enables import of Roslyn findings by passing the ROSLYN tool identifier and the given storage
 * system to the generic external-findings configuration, with no behaviour of its own.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Configuration to enable import of Roslyn findings.
 */
public class RoslynConfiguration extends ExternalAnalysisFindingsConfiguration {
	public RoslynConfiguration(GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(EAnalysisTool.ROSLYN, globalStorageSystem);
	}
}
