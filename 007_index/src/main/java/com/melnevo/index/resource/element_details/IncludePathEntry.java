package com.melnevo.index.resource.element_details;

import java.io.Serializable;

/**
 * Stores the path type and the path string, which are necessary for {@link IncludePathDetail}s.
 */
public record IncludePathEntry(EIncludePathSearchType searchPathType, String searchPath) implements Serializable {

    @Override
    public String toString() {
        // The path is not quoted here, unlike IncludeSearchPathEntry, so a path with spaces yields
        // an ambiguous option.
        return searchPathType.getOptionString() + " " + searchPath;
    }
}
