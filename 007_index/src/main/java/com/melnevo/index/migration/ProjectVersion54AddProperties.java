/*
 * Ensures the configuration has a top-level properties entry by adding an empty map only when the
 * key is absent, then serializes the holder back.
 */
package com.melnevo.index.migration;

import java.util.LinkedHashMap;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * v54: Add the `properties` field to the project configuration.
 */
public class ProjectVersion54AddProperties {
    private static final String PROPERTIES_FIELD = "properties";

    public static String migrate(String json) throws JsonSerializationException {
        ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

        if (!holder.getAdditionalProperties().containsKey("properties")) {
            // A LinkedHashMap serializes as an empty JSON object, {}.
            holder.setAdditionalProperty("properties", new LinkedHashMap<>());
        }

        return JsonUtils.serializeToJSON(holder);
    }
}
