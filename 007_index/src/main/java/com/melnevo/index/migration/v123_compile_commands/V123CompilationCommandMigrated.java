/*
 * Holds one compilation command as an include-path detail plus a detail of prepended directives,
 * both fixed at construction. toString renders them as a compiler-like command line: search-path
 * entries first, then directives.
 */
package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Encapsulates the include search paths and the in-prepend directives (such as #define).
 */
public class V123CompilationCommandMigrated implements Serializable {
    private static final long serialVersionUID = 1;

    private final V123IncludePathDetailMigrated includePathDetail;

    private final V123PrependDirectivesDetail definitions;

    /**
     * Constructor
     */
    public V123CompilationCommandMigrated(V123IncludePathDetailMigrated includePathDetail,
                                          V123PrependDirectivesDetail definitions) {
        this.includePathDetail = includePathDetail;
        this.definitions = definitions;
    }

    public V123IncludePathDetailMigrated getIncludePathDetail() {
        return includePathDetail;
    }

    /**
     * Returns the prepend directives detail
     */
    public V123PrependDirectivesDetail getDefinitions() {
        return definitions;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Command: ");

        // Each search-path entry adds a space and then its own toString text; a null detail passed
        // to the constructor makes this loop throw a NullPointerException.
        for (V123IncludeSearchPathEntry entry : includePathDetail.getIncludeSearchPathEntries()) {
            builder.append(" ");
            builder.append(entry.toString());
        }

        for (V123IToken directiveToken : definitions.getPrependDirectiveTokens()) {
            // A token such as "#define X 1" becomes " -DX 1" because the prefix, trailing space
            // included, is cut off and replaced by -D; any other directive is appended verbatim
            // after a space.
            if (directiveToken.getText().startsWith("#define ")) {
                builder.append(" -D" + directiveToken.getText().substring("#define ".length()));
            } else {
                builder.append(" " + directiveToken.getText());
            }
        }

        return builder.toString();
    }


}
