package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the ProjectConfiguration to normalize repository names by removing surrounding whitespace and
 * leading/trailing slashes from the repository name option in connectors.
 */
public class ProjectVersion47NormalizeRepositoryName {

    private static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

    /**
     * Normalizes the repository name in all connector configurations by removing surrounding whitespace and
     * leading and trailing slashes.
     */
    public static String migrate(String json) throws JsonSerializationException {
        ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

        holder.connectors.replaceAll(ProjectVersion47NormalizeRepositoryName::normalizeRepositoryName);

        return JsonUtils.serializeToJSON(holder);
    }

    private static ConnectorConfiguration normalizeRepositoryName(ConnectorConfiguration connectorConfiguration) {
        String repositoryName = connectorConfiguration.getOptionValue(REPOSITORY_NAME_OPTION_NAME);

        // Connectors without this option are left as they are; no option is added.
        if (repositoryName != null) {
            // Trimming whitespace first lets the slashes at the ends be reached, e.g. " /org/repo/
            // " becomes "org/repo". Stripping removes every leading and trailing slash, so "//a//"
            // becomes "a" and "/" becomes an empty name.
            connectorConfiguration.setOptionValue(REPOSITORY_NAME_OPTION_NAME,
                    StringUtils.strip(repositoryName.trim(), "/"));
        }

        return connectorConfiguration;
    }
}
