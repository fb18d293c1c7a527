package com.melnevo.index.migration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the analysis granularity of a project configuration to a branching configuration with start dates.
 */
public class ProjectVersion30GranularityToStartDateMigration {

	/**
	 * Granularity used when the configuration contains none: a single configuration matching all branches with a
	 * periodicity of 0 and no age boundaries.
	 */
	private static final String DISABLED_ANALYSIS_GRANULARITY = "{"
			+ "\"ageBoundaries\" : [ ], "
			+ "\"branchConfigurations\" : [ {"
			+ "\"branchNamePattern\" : \".*\", "
			+ "\"periodicitySeconds\" : [ 0 ]"
			+ "}]"
			+ "}";

	/**
	 * Replaces the analysis granularity of the given configuration JSON with a branching configuration.
	 */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration = JsonUtils
				.deserializeFromJson(json, ProjectConfigurationHolder.class);

		// Removing the key means the old granularity never appears in the output alongside the new
		// branching configuration.
		Object analysisGranularity = projectConfiguration.getAdditionalProperties().remove("analysisGranularity");
		if (analysisGranularity == null) {
			// With no granularity present, this default produces one branch configuration with
			// periodicity 0, which gives the start date 1970-01-01.
			analysisGranularity = JsonUtils.deserializeFromJson(DISABLED_ANALYSIS_GRANULARITY);
		}

		// A value that is not a JSON object is dropped without adding a branching configuration.
		if (analysisGranularity instanceof Map) {
			Map<String, Object> analysisGranularityMap = (Map<String, Object>) analysisGranularity;
			projectConfiguration.setAdditionalProperty("branchingConfiguration", convertGranularity(analysisGranularityMap));
		}

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	/**
	 * Converts a granularity JSON map into a branching configuration.
	 */
	private static Map<String, Object> convertGranularity(Map<String, Object> analysisGranularity) {
		List<Map<String, Object>> configurations = new ArrayList<>();

		List<String> ageBoundaries = (List<String>) analysisGranularity.get("ageBoundaries");
		List<Map<String, Object>> branchConfigurations = (List<Map<String, Object>>) analysisGranularity.get("branchConfigurations");

		for (Map<String, Object> branchConfiguration : branchConfigurations) {
			String branchNamePattern = (String) branchConfiguration.get("branchNamePattern");
			List<Integer> periodicitySeconds = (List<Integer>) branchConfiguration.get("periodicitySeconds");

			// The index picks the oldest interval that still has a non-negative periodicity. For
			// example, boundaries ["2020-01-01"] with periodicities [60, -1] give index 0 and the
			// start date "2020-01-01".
			int lastNonNegativeIndex = findLastNonNegativeIndex(periodicitySeconds);

			/*
			 * Since the new periodicity doesn't use ranges anymore, we just use the start date of the oldest interval
			 * for which a periodicity exists.
			 */
			String startDate;
			if (lastNonNegativeIndex < 0) {
				// If no interval has a non-negative periodicity, analysis is disabled. We represent disabled analysis as
				// a period starting 2050-01-01.
				startDate = "2050-01-01";
			} else if (lastNonNegativeIndex >= ageBoundaries.size()) {
				/*
				 * If the last period with a non-negative periodicity is the last one, it is open ended (i.e., "infinite
				 * age"), so we express this with a very old start date of 1970-01-01
				 */
				startDate = "1970-01-01";
			} else {
				startDate = ageBoundaries.get(lastNonNegativeIndex);
			}

			Map<String, Object> configuration = new LinkedHashMap<>();
			configuration.put("branchNamePattern", branchNamePattern);
			configuration.put("startDate", startDate);
			configurations.add(configuration);
		}
		return new LinkedHashMap<>(Map.of("branchConfigurations", configurations));
	}

	/**
	 * Finds the index of the last non-negative value in the list. Returns -1 if no such value exists.
	 */
	private static int findLastNonNegativeIndex(List<Integer> periodicitySeconds) {
		// The search runs from the end so that the oldest analysed interval wins. An empty list
		// returns -1.
		for (int i = periodicitySeconds.size() - 1; i >= 0; --i) {
			if (periodicitySeconds.get(i) >= 0) {
				return i;
			}
		}
		return -1;
	}

}
