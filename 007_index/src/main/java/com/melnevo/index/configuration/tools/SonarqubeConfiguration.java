package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Sonarqube base tool configuration. */
public class SonarqubeConfiguration extends ExternalAnalysisFindingsConfiguration {

	/** The category where all SonarQube findings should be put on the backend. */
	public static final String SONARQUBE_FINDINGS_CATEGORY_NAME = "SonarQube";

	/** Constructor */
	public SonarqubeConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(EAnalysisTool.SONARQUBE, globalStorageSystem);
		// SonarQube findings come from external analysis results stored in the global storage
		// system.
		declareCodeScopeAware();
	}

}
