/*
 * Rewrites a serialized project configuration by deserializing the JSON into a holder, resetting
 * each connector's Partition Pattern when it exactly equals one of the old defaults, and
 * serializing the holder back.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the old default values for the <b>Partition Pattern</b> option of the connectors to the new default value.
 */
public class ProjectVersion46ABAPDefaultPartitionPatternMigration {

    private static final String PARTITION_PATTERN_OPTION_NAME = "Partition Pattern";
    private static final Set<String> PREVIOUS_DEFAULT_PARTITION_PATTERN_VALUE = Set.of(
            "\\.(sci)$|^coverage/.*([$]).*\\.scov$|^coverage/.*\\.(scov)$",
            "\\.(sci)$|^coverage/.*\\.(scov)$"
    );

    /** Replaces the old default partition pattern in all connectors with the new default partition pattern. */
    public static String migrate(String json) throws JsonSerializationException {
        ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

        // replaceAll stores each returned connector back into the list, and the helper changes and
        // returns the same instance.
        holder.connectors.replaceAll(
                ProjectVersion46ABAPDefaultPartitionPatternMigration::replacePartitionPatternDefaultValue);

        return JsonUtils.serializeToJSON(holder);
    }

    private static ConnectorConfiguration replacePartitionPatternDefaultValue(
            ConnectorConfiguration connectorConfiguration
    ) {
        String value = connectorConfiguration.getOptionValue(PARTITION_PATTERN_OPTION_NAME);

        // Only exact matches with one of the old defaults are replaced, so any customized pattern
        // is kept as is, and a connector without a value is skipped.
        if (value != null && PREVIOUS_DEFAULT_PARTITION_PATTERN_VALUE.contains(value)) {
            connectorConfiguration.setOptionValue(
                    PARTITION_PATTERN_OPTION_NAME,
                    "\\.(sci)$|^coverage/.*([%$]).*\\.scov$|^coverage/.*\\.(scov)$"
            );
        }

        return connectorConfiguration;
    }
}
