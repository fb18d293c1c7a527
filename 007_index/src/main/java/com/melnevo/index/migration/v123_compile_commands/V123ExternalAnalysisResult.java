/*
 * Serializable base for external analysis results; each subclass chooses what getData returns,
 * typed by ResultType.
 */
package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * @category entity
 *
 */
public abstract class V123ExternalAnalysisResult<ResultType> implements Serializable {

    /** Version ID for serialization. */
    private static final long serialVersionUID = 1;

    public abstract ResultType getData();
}
