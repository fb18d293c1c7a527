package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for finding the right cached {@link FileTestGapTrendData} when the metrics to architecture mapping index was
 * adjusted or a file was added or removed.
 *
 */
interface ITgaTrendAdjuster {

	/**
	 * Files in the cached data that may have been found in the previously calculated commits
	 * but now do not belong to a folder anymore and need to be removed from further processing.
	 */
	void invalidateRemovedFiles();

	/**
	 * Filters the touched methods down to those that still need an update, i.e. those in the architecture or
	 * code scope.
	 */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

	/**
	 * Files which have to be recalculated: touched files still in scope plus files newly added to it.
	 */
	Set<UniformPath> adjustFilesThatNeedToBeRecalculated(Set<UniformPath> touchedFiles);
}
