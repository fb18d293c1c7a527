package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implementation is used in case no architecture or code scope is specified, therefore no adjustments
 * have to be made.
 *
 */
class NoOpTgaTrendAdjuster implements ITgaTrendAdjuster {

	/**
	 * Without a scope every cached file stays valid.
	 */
	@Override
	public void invalidateRemovedFiles() {
		// Nothing to be invalidated here
	}

	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Without a scope every method needs an update, so the input is returned unchanged.
		return methods;
	}

	@Override
	public Set<UniformPath> adjustFilesThatNeedToBeRecalculated(Set<UniformPath> touchedFiles) {
		// No files enter or leave a scope, so only touched files are recalculated.
		return touchedFiles;
	}

}
