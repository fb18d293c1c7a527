package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Token element detail, which stores the include search paths. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class IncludePathDetail extends TokenElementDetailBase {

    private static final long serialVersionUID = 1L;

    /** The search paths for "include" commands. */
    @JsonProperty("includeSearchPaths")
    private @ExportAsType("Array<{searchPathType: EIncludePathSearchType, searchPath: string}>")
    List<IncludeSearchPathEntry> includeSearchPaths;

    /** Creates an empty detail. */
    public IncludePathDetail() {
        // Starts mutable so the addToPath overloads can append to it.
        this.includeSearchPaths = new ArrayList<>();
    }

    /** Adds the given path element with its path type to the storage paths. */
    public void addToPath(EIncludePathSearchType searchType, String pathElement) {
        includeSearchPaths.add(new IncludeSearchPathEntry(searchType, pathElement));
    }

    /** Adds the given {@link IncludePathDetail}'s search path to the storage paths. */
    public void addToPath(IncludePathDetail includePathDetail) {
        // Entries are appended without removing duplicates, and the order of the other detail is
        // kept.
        includeSearchPaths.addAll(includePathDetail.includeSearchPaths);
    }

    /** Adds the given paths to the storage paths. */
    public void addToPath(Collection<String> pathElements) {
        // Plain paths are all treated as GCC "-I" directories, so "/a" becomes the option -I "/a".
        pathElements
                .forEach(path -> includeSearchPaths.add(new IncludeSearchPathEntry(EIncludePathSearchType.I_GCC, path)));
    }

    /** Removes the include search paths that match the given pattern */
    public void removeSearchPathsWithMatching(Pattern searchPattern) {
        // The whole path must match the pattern, not just a part of it.
        includeSearchPaths.removeIf(searchPath -> searchPattern.matcher(searchPath.searchPath()).matches());
    }

    /** Returns the paths to search for imports. */
    public List<String> getResolvedIncludeSearchPaths() {
        // Sysroot entries are expanded, so "--sysroot /opt" resolves to "/opt/usr/include".
        return includeSearchPaths.stream().map(IncludeSearchPathEntry::resolvedSearchPath).toList();
    }

    /** Returns the include paths as options as they are required for the compiler. */
    public List<String> getIncludePathOptions() {
        // Uses the entry's toString, which quotes the path, as in -I "/a".
        return includeSearchPaths.stream().map(Objects::toString).toList();
    }

    public List<IncludeSearchPathEntry> getIncludeSearchPathEntries() {
        // Returns the live list, so changes by callers affect this detail.
        return includeSearchPaths;
    }
}
