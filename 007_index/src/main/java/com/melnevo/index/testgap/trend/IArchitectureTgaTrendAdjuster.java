package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;

/**
 * Interface for adjusting existing trend data according to the differences between the current
 * architecture and the architecture the trend data was generated for.
 */
interface IArchitectureTgaTrendAdjuster {

    /**
     * Invalidates files that were previously known but have since been removed from
     * the architecture by either being renamed or deleted. These need to be removed
     * from trend data.
     */
    void invalidateFilesRemovedFromTheArchitecture();

    /**
     * Filters out methods that need no update. Methods that were not originally
     * covered by the TGA trend data as well as previously known methods with new
     * names and/or paths need no update. Previously known methods with the same
     * path and name, however, need to be updated as the TGA trend might have
     * originally counted the findings for this method toward a different path in
     * the previous architecture.
     */
    Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

    /**
     * Returns the file paths which need to be recalculated, based on the given
     * touched files and the architecture.
     */
    Set<String> adjustFilesThatNeedToBeRecalculated(Set<String> touchedFiles);
}
