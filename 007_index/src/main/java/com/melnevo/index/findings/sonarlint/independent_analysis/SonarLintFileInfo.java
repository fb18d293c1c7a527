package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Pairs a file's path with its hash for transfer from an independent SonarLint analysis. The path is assumed to be a
 * {@code UniformPath} string.
 */
@IndexValueClass
public record SonarLintFileInfo(@JsonProperty(PATH_PROPERTY_NAME) String uniformPath,
                                @JsonProperty(HASH_PROPERTY_NAME) String hash) implements Serializable {

    /**
     * Stored via Java serialization, so changing the components requires changing this value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * JSON names differ from the component names: the path is sent as "path".
     */
    private static final String PATH_PROPERTY_NAME = "path";
    private static final String HASH_PROPERTY_NAME = "hash";

    @SuppressWarnings("unused")
    @JsonCreator
    public SonarLintFileInfo {
    }
}
