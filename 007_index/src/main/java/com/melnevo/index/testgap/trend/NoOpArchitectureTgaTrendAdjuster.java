package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;

/** No-Op implementation which can be used when an architecture is not set. */
class NoOpArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

    @Override
    public void invalidateFilesRemovedFromTheArchitecture() {
    }

    /**
     * Without an architecture no method is filtered out and no paths are added, so the inputs are
     * returned unchanged.
     */
    @Override
    public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
        return methods;
    }

    @Override
    public Set<String> adjustFilesThatNeedToBeRecalculated(Set<String> touchedFiles) {
        return touchedFiles;
    }
}
