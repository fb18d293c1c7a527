/*
 * Translates a SonarQube issue type string into a quality indicator name through a fixed lookup
 * table. Types missing from the table are logged as errors and mapped to the default indicator, so
 * a returned value is never null.
 */
package com.melnevo.index.upload.sonarqube.data;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Maps SonarQube issue types to Melnevo quality indicators. */
public final class SonarqubeQualityIndicatorMapping {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Immutable table. Only these four types resolve without a logged fallback.
	 */
	private static final Map<String, String> QUALITY_INDICATOR_BY_TYPE = Map.ofEntries(
			Map.entry("CODE_SMELL", "Maintainability"),
			Map.entry("BUG", "Maintainability"),
			Map.entry("VULNERABILITY", "Security"),
			Map.entry("SECURITY_HOTSPOT", "Security"));

	private static final String DEFAULT_QUALITY_INDICATOR = "Maintainability";

	private SonarqubeQualityIndicatorMapping() {
	}

	public static String getQualityIndicator(String type) {
		String qualityIndicator = QUALITY_INDICATOR_BY_TYPE.get(type);
		if (qualityIndicator == null) {
			LOGGER.error("Unknown SonarQube issue type '{}'. Falling back to quality indicator '{}'.", type,
					DEFAULT_QUALITY_INDICATOR);
			return DEFAULT_QUALITY_INDICATOR;
		}
		return qualityIndicator;
	}
}
