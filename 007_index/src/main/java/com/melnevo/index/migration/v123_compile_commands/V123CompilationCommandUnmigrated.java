package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Encapsulates the include search paths and the in-prepend directives (such as #define).
 */
public class V123CompilationCommandUnmigrated implements Serializable {
    private static final long serialVersionUID = 1;

    /**
     * Holds the include path in its unmigrated form; the migrated counterpart holds the migrated
     * include path detail type.
     */
    private final V123IncludePathDetailUnmigrated includePath;

    private final V123PrependDirectivesDetail definitions;

    /**
     * Constructor
     */
    public V123CompilationCommandUnmigrated(V123IncludePathDetailUnmigrated includePath,
                                            V123PrependDirectivesDetail definitions) {
        this.includePath = includePath;
        this.definitions = definitions;
    }

    public V123IncludePathDetailUnmigrated getIncludePath() {
        return includePath;
    }

    /**
     * Returns the prepend directives detail
     */
    public V123PrependDirectivesDetail getDefinitions() {
        return definitions;
    }

}
