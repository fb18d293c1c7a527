package com.melnevo.core.authenticate.github;

/**
 * A descriptor for an authentication against a GitHub application using App installation
 * for API access.
 *
 * @param name Unique identification name of this authentication description.
 * @param applicationDescription  The app.
 */
public record NamedApplication(String name, GitHubApplicationDescription applicationDescription) {
    @Override
    public String toString() {
        return name;
    }
}
