package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.date.DurationFormat;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;

/**
 * Rewrites duration-valued connector options into their canonical form via
 * {@link DurationFormat#parse(String, EDurationUnit)} + {@link DurationFormat#format(java.time.Duration)}.
 *
 * <p>Empty option values are skipped.
 *
 * <p>Values that fail to parse are logged at ERROR and left unchanged.</p>
 */
public class ProjectVersion65CanonicalizeDurationOptionsMigration {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Options whose value accepts "<code>-1</code>" as "disabled" and must NOT be rewritten to {@code 0}.
	 */
	private static final Set<String> OPTIONS_ACCEPTING_DISABLE_ALIAS = Set.of(
			"Full Scan Interval");

	/**
	 * Duration options to canonicalize, mapped to the unit used to interpret a raw integer value.
	 */
	private static final Map<String, EDurationUnit> DURATION_OPTIONS = Map.ofEntries(
			Map.entry("Polling interval", EDurationUnit.SECONDS),
			Map.entry("Polling interval (seconds)", EDurationUnit.SECONDS),
			Map.entry("Maximum Change Aggregation Span", EDurationUnit.SECONDS),
			Map.entry("Maximum Change Aggregation Session Length", EDurationUnit.SECONDS),
			Map.entry("Max Change Detection Age", EDurationUnit.DAYS),
			Map.entry("Full Scan Interval", EDurationUnit.SECONDS),
			Map.entry("Read Timeout", EDurationUnit.SECONDS),
			Map.entry("Build polling interval", EDurationUnit.SECONDS),
			Map.entry("Merge request polling interval", EDurationUnit.SECONDS));

	public static String migrate(@Language("JSON") String projectConfigurationJson)
			throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.connectors) {
			canonicalizeDurationOptions(connector);
		}

		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

	/**
	 * Options absent from DURATION_OPTIONS are never touched, and each listed option is handled on
	 * its own, so one bad value does not stop the others.
	 */
	private static void canonicalizeDurationOptions(ConnectorConfiguration connector) {
		for (Map.Entry<String, EDurationUnit> entry : DURATION_OPTIONS.entrySet()) {
			String optionName = entry.getKey();
			String stored = connector.getOptionValue(optionName);
			// Null and empty values are both skipped, so nothing is written for options the
			// connector does not set.
			if (StringUtils.isEmpty(stored)) {
				continue;
			}

			// Trimming is only used for the "-1" check; parsing below still receives the untrimmed
			// stored value.
			String trimmed = stored.trim();
			// "-1" means "disabled" for some options (see OPTIONS_ACCEPTING_DISABLE_ALIAS); those keep their value.
			if ("-1".equals(trimmed)) {
				// For these options "-1" is kept as stored, so the disable meaning survives
				// instead of becoming a zero duration.
				if (OPTIONS_ACCEPTING_DISABLE_ALIAS.contains(optionName)) {
					continue;
				}
				// All other options get "0" instead of "-1".
				connector.setOptionValue(optionName, "0");
				continue;
			}

			try {
				// The unit applies to a bare integer, so "30" for "Max Change Detection Age" is
				// read as 30 days, while the same value for "Read Timeout" is read as 30 seconds.
				Duration parsed = DurationFormat.parse(stored, entry.getValue());
				connector.setOptionValue(optionName, DurationFormat.format(parsed));
			} catch (IllegalArgumentException unparseable) {
				// The value stays unchanged and the migration continues; the error is only logged.
				LOGGER.error(
						"Could not canonicalize duration option {} = '{}' on connector {}; "
								+ "value will fail to parse when the connector is loaded. "
								+ "Fix the value in the project configuration.",
						optionName, stored, connector.getType());
			}
		}
	}
}
