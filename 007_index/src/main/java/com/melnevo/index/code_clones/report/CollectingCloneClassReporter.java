package com.melnevo.index.code_clones.report;

import com.melnevo.index.code_clones.core.CloneClass;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Collects all clone classes.
 */
public class CollectingCloneClassReporter implements ICloneClassReporter {

	/** List of cloneClasses */
	private final List<CloneClass> cloneClasses = new ArrayList<>();

	@Override
	public void report(CloneClass cloneClass) {
		cloneClasses.add(cloneClass);
	}

	/**
	 * Returns all clone classes that were reported.
	 */
	@NonNull
	public List<CloneClass> getCloneClasses() {
		// The live internal list is returned, so later reports show up in a list obtained earlier
		// and callers can change the collected state.
		return cloneClasses;
	}

	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// Accepts every clone class regardless of length or count, so each one reaches report.
		return true;
	}

}
