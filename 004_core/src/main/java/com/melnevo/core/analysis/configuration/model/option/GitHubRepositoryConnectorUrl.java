package com.melnevo.core.analysis.configuration.model.option;

/** An object representing a GitHub Repository Connector url for configuration. */
public record GitHubRepositoryConnectorUrl(String url) {
}
