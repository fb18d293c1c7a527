package com.melnevo.index.code_clones.detection;

import com.melnevo.index.code_clones.report.ICloneClassReporter;

import java.util.Collection;
import java.util.Set;

/**
 * Finds the clones of the given elements within one architecture component: the given chunks are those of the
 * component's elements only, and the found clones are marked with the component.
 */
public class IntraComponentCloneIndexCloneSearcher extends CloneIndexCloneSearcher {

	/**
	 * Constructor.
	 *
	 * @param component
	 *            the name of the component
	 * @param uniformPaths
	 *            the elements of the component whose clones are searched
	 * @param reporter
	 *            receives the found clone classes
	 * @param minLength
	 *            the minimal clone length in units
	 * @param chunks
	 *            the chunks of the component's elements whose hash occurs more than once
	 * @param chunkLength
	 *            the number of units per chunk
	 */
	public IntraComponentCloneIndexCloneSearcher(String component, Set<String> uniformPaths,
			ICloneClassReporter reporter, int minLength, Collection<CloneChunk> chunks, int chunkLength) {
		super(uniformPaths, reporter, minLength, chunks, chunkLength, component);
	}
}
