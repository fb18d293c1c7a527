/*
 * Unlike the numbered migrations, this one is created with one report format name and applied
 * through IJsonMigrator. For each connector it parses the Analysis report mapping option into a
 * pair list, drops pairs whose second element equals that format, and writes the list back as a
 * string. Parse and serialization errors are wrapped in MigrationException.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Removes the given report format from all options of all connector
 * configurations where it is still used.
 */
public class ReportFormatDeletion implements IJsonMigrator {

	private static final String ANALYSIS_REPORT_MAPPING_OPTION = "Analysis report mapping";

	/**
	 * Compared with the second element of each mapping pair.
	 */
	private final String reportFormat;

	public ReportFormatDeletion(String reportFormat) {
		this.reportFormat = reportFormat;
	}

	@Override
	public @NonNull String migrate(String projectConfigurationAsJson) throws MigrationException {
		try {
			ProjectConfigurationHolder projectConfiguration =
					JsonUtils.deserializeFromJson(projectConfigurationAsJson, ProjectConfigurationHolder.class);
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.connectors) {
				migrateAnalysisReportMapping(connectorConfiguration);
			}
			return JsonUtils.serializeToJSON(projectConfiguration);
		} catch (JsonSerializationException | ProjectConfigurationException e) {
			throw new MigrationException(e);
		}
	}

	private void migrateAnalysisReportMapping(ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		String optionValue = connectorConfiguration.getOptionValue(ANALYSIS_REPORT_MAPPING_OPTION);
		// Connectors with a missing or empty mapping are left untouched and aren't rewritten.
		if (StringUtils.isEmpty(optionValue)) {
			return;
		}

		PairList<String, String> pairs = StringValuePairListOptionDescriptor.parseFromString(optionValue);
		// Removing while moving forward needs the i-- below. With pairs (a,X),(b,X),(c,Y) and
		// format X, i=0 removes (a,X). The decrement then makes the next pass check (b,X) at index
		// 0, which is removed too. Without it, (b,X) would be skipped.
		for (int i = 0; i < pairs.size(); i++) {
			String format = pairs.getSecond(i);
			if (reportFormat.equals(format)) {
				pairs.remove(i);

				// adjust position for next element
				i--;
			}
		}

		// The value is rewritten even when nothing was removed, so it takes the form produced by
		// getValueAsString. If every pair was removed, the empty list is written.
		connectorConfiguration.setOptionValue(ANALYSIS_REPORT_MAPPING_OPTION,
				PairListOptionDescriptorBase.getValueAsString(pairs));
	}
}
