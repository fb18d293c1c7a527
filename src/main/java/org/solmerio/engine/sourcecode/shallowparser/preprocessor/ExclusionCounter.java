package org.solmerio.engine.sourcecode.shallowparser.preprocessor;

/**
 * Counts the nesting of exclusion regions opened and closed by markers in the code (e.g. coverage exclusion comments
 * or skip pragmas). An exclusion is active while more regions were opened than closed; closing more regions than
 * were opened is ignored.
 */
public class ExclusionCounter {

	/** The number of currently open exclusion regions. */
	private int openRegions = 0;

	/** Signals that an exclusion region starts. */
	public void signalExclusionStart() {
		openRegions++;
	}

	/** Signals that an exclusion region ends. An end without an open region is ignored. */
	public void signalExclusionEnd() {
		if (openRegions > 0) {
			openRegions--;
		}
	}

	/** Returns whether at least one exclusion region is open. */
	public boolean isExclusionActive() {
		return openRegions > 0;
	}
}
