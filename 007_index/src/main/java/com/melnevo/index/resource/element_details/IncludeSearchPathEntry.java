package com.melnevo.index.resource.element_details;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This class handles the include path type and resolves the actual search path.
 */
@IndexValueClass(containedInBackup = true)
public record IncludeSearchPathEntry(
        EIncludePathSearchType searchPathType,
        String searchPath
) implements Serializable {

    private static final String SYSROOT_DEFAULT_DIRECTORY = "usr/include";

    @Override
    public String toString() {
        // Quotes the path so that a path with spaces stays one option, as in -I "/my dir".
        return searchPathType.getOptionString() + " \"" + searchPath + "\"";
    }

    /**
     * Returns the include path, resolved depending on the include search type.
     *
     * @return for {@link EIncludePathSearchType#ISYSROOT} and {@link EIncludePathSearchType#MINUS_MINUS_SYSROOT} the
     *         path with the "usr/include" subdirectory appended; the unedited path for all others
     */
    public @NonNull
    String resolvedSearchPath() {
        String resolvedPath;

        switch (searchPathType) {
            // A trailing slash is added only if missing, so "/sdk" and "/sdk/" both give
            // "/sdk/usr/include".
            case MINUS_MINUS_SYSROOT, ISYSROOT -> resolvedPath =
                    StringUtils.ensureEndsWith(searchPath, "/") + SYSROOT_DEFAULT_DIRECTORY;
            default -> resolvedPath = searchPath;
        }

        return resolvedPath;
    }
}
