package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;

import eu.galriro.check.framework.core.CheckInfo;

import java.util.Map;

/**
 * Holds the configured values necessary for the different
 * {@link AnalysisProfileDocumentationBuilder}.
 */
public class AnalysisProfileDocumentationBuilderConfiguration {

	private final ConfigurationTemplate template;
	private final Map<String, CheckInfo> checkInfoMap;

	/** Basic constructor, sets the values this object holds. */
	public AnalysisProfileDocumentationBuilderConfiguration(ConfigurationTemplate template,
			Map<String, CheckInfo> checkInfoMap) {
		this.template = template;
		this.checkInfoMap = checkInfoMap;
	}

	public ConfigurationTemplate getTemplate() {
		return template;
	}

	public Map<String, CheckInfo> getCheckInfoMap() {
		return checkInfoMap;
	}
}
