/*
 * Names version control systems. The GIT and SVN labels double as the readable names, and
 * therefore lookup keys, of the matching ERepositoryConnector constants.
 */
package com.melnevo.core.analysis.configuration.model;

public enum EVersionControlSystemType {

    GIT("Git"),
    SVN("Subversion"),

    NONE("No version control system");

    EVersionControlSystemType(String label) {
        this.label = label;
    }

    private final String label;

    public String getLabel() {
        return label;
    }
}
