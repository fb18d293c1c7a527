/*
 * Removes every pair in a connector's "Analysis report mapping" option whose second element equals
 * the report format given to the constructor, then writes the remaining pairs back. It
 * deserializes the project configuration, processes each connector and serializes the result. JSON
 * and option-parsing failures are wrapped in a MigrationException.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Removes all entries with the given report format from the {@code Analysis report mapping} option of all
 * connectors.
 */
public class ReportFormatDeletion implements CustomJsonMigrator {

	private static final String ANALYSIS_REPORT_MAPPING_OPTION = "Analysis report mapping";

	/**
	 * Compared by equals against the second element of each mapping pair, so the match is
	 * case-sensitive.
	 */
	private final String reportFormat;

	public ReportFormatDeletion(String format) {
		this.reportFormat = format;
	}

	@Override
	public @NonNull String migrate(String projectConfigurationJson) throws MigrationException {
		try {
			ProjectConfigurationHolder projectConfigurationHolder = JsonUtils
					.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);
			for (ConnectorConfiguration connectorConfiguration : projectConfigurationHolder.connectors) {
				migrateAnalysisReportMapping(connectorConfiguration);
			}
			return JsonUtils.serializeToJSON(projectConfigurationHolder);
		} catch (JsonSerializationException | ProjectConfigurationException e) {
			// Wrapping both failure types lets callers handle a single MigrationException.
			throw new MigrationException(e);
		}
	}

	private void migrateAnalysisReportMapping(ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		String optionValue = connectorConfiguration.getOptionValue(ANALYSIS_REPORT_MAPPING_OPTION);
		// A null or empty option is skipped and is not rewritten.
		if (StringUtils.isEmpty(optionValue)) {
			return;
		}

		PairList<String, String> pairs = StringValuePairListOptionDescriptor.parseFromString(optionValue);
		for (int i = 0; i < pairs.size(); i++) {
			String format = pairs.getSecond(i);
			if (reportFormat.equals(format)) {
				pairs.remove(i);
				// Stepping back re-checks the index the next pair has moved into. For example,
				// with formats [A, X, X, B] and X removed, both X entries go, whereas without it
				// the second X would be skipped.
				--i;
			}
		}
		// The option is written back even when nothing matched, so its value is always reformatted
		// by getValueAsString.
		connectorConfiguration.setOptionValue(ANALYSIS_REPORT_MAPPING_OPTION,
				PairListOptionDescriptorBase.getValueAsString(pairs));
	}
}
