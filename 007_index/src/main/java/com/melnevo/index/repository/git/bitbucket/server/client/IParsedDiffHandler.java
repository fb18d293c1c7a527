package com.melnevo.index.repository.git.bitbucket.server.client;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Handler that collects the results of parsing a pull request diff. T is the element type of the
 * right-side diffs it gathers.
 */
public interface IParsedDiffHandler<T> {

	/**
	 * Returns an in-memory map that contains as keys the file paths and as values the
	 * PairList of the ranges in the right file side that were included in a diff. As first
	 * element of the PairList is the source line of the hunk with the lowest line number and
	 * as second element the source line of the hunk with the highest line number.
	 *
	 * @return nested diff lines as defined above
	 */
	public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap();

	/**
	 * Returns an in-memory map that contains as keys the file paths and as values a map with destination
	 * line numbers as key and source line numbers as value. This map contains information about
	 * lines included in a diff. All destination lines map back to their source lines or one -1
	 * in case the line is added for example.
	 *
	 * @return nested destination to source lines as defined above
	 */
	public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap();

	/**
	 * This returns the collected right-side diff entries of type T, as accumulated by the handler.
	 */
	public List<T> getRightSideDiffs();
}
