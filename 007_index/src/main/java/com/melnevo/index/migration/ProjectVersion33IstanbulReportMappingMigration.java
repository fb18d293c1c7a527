/*
 * Deserializes a project configuration, strips every pair whose format part is ISTANBUL from each
 * connector's analysis report mapping option, and serializes the result. The option string is
 * parsed into a PairList, filtered in place, and written back as a string. Any
 * ProjectConfigurationException raised while parsing propagates out of migrate, so no JSON is
 * returned for that input.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Removes the ISTANBUL report mapping from the "Analysis report mapping" option
 */
public class ProjectVersion33IstanbulReportMappingMigration {

	private static final String ANALYSIS_REPORT_MAPPING_OPTION = "Analysis report mapping";
	private static final String ISTANBUL_REPORT_FORMAT = "ISTANBUL";

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException,
			ProjectConfigurationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.connectors) {
			migrateAnalysisReportMapping(connector);
		}

		return JsonUtils.serializeToJSON(holder);
	}

	private static void migrateAnalysisReportMapping(ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		String optionValue = connectorConfiguration.getOptionValue(ANALYSIS_REPORT_MAPPING_OPTION);
		// Connectors with a missing or empty mapping are skipped, so they are never parsed and
		// never get a rewritten value.
		if (StringUtils.isEmpty(optionValue)) {
			return;
		}
		PairList<String, String> pairs = StringValuePairListOptionDescriptor.parseFromString(optionValue);

		// The index steps back after each removal, so adjacent matches are all caught: for
		// [(a,ISTANBUL),(b,ISTANBUL),(c,X)], i=0 removes a, b moves to index 0 and is removed on
		// the recheck, and c is kept.
		for (int i = 0; i < pairs.size(); i++) {
			String format = pairs.getSecond(i);
			if (ISTANBUL_REPORT_FORMAT.equals(format)) {
				pairs.remove(i);
				i--;// we need to check this index again, as the next element now moved down one index
			}
		}

		// The value is written back even when nothing was removed, so the stored string is
		// re-rendered in the format that getValueAsString produces.
		connectorConfiguration.setOptionValue(ANALYSIS_REPORT_MAPPING_OPTION,
				PairListOptionDescriptorBase.getValueAsString(pairs));
	}
}
