package com.melnevo.index.portfolio;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The possible quality goals for the Melnevo entry code quality.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EQualityGoal {
    /** The quality goal is not defined. */
    QG1("No Goal", "Project has no quality goal."),

    /**
     * New findings in code are not acceptable, findings in modified code are
     * acceptable.
     */
    QG2("Preserving", "No new findings."),

    /**
     * New findings in code and findings in modified code are not acceptable.
     */
    QG3("Improving", "No new findings and no findings in modified code."),

    /** All findings in code are not acceptable. */
    QG4("Perfective", "No findings in the codebase."),

    /** The quality goal is not set or undefined. */
    NOT_SET("Not Set", "Quality goal not set or undefined.");

    /** The quality goal name. */
    private final String readableName;

    /** The quality goal description. */
    private final String description;

    /**
     * The readable name and description are fixed per constant and never change after
     * construction.
     */
    @JsonCreator
    EQualityGoal(String readableName, String description) {
        this.readableName = readableName;
        this.description = description;
    }

    /** Returns the quality goal name. */
    public String getReadableName() {
        return readableName;
    }

    /** Returns the quality goal description. */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the lower-case identifier of the quality goal (i.e. "qg1" for
     * {@link #QG1}).
     */
    @Override
    public String toString() {
        // Locale-independent alternatives aside, this lowers the constant name, so renaming a
        // constant changes the string callers see; QG1 yields "qg1".
        return name().toLowerCase();
    }
}
