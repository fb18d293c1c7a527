package com.melnevo.index.code_clones.report;

import com.melnevo.index.code_clones.core.CloneClass;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A reporter for clone classes found during duplicate search.
 * <p>
 * The communication protocol for reporting clone classes is in several steps:
 * <ol>
 * <li> Report that a clone class of a given size is found calling
 * {@link #shouldReport(int, int)}.
 * <li> If the method returned true, call {@link #report(CloneClass)}.
 * </ol>
 */
public interface ICloneClassReporter {

	/**
	 * Returns true if the number of matched clones with the given length should be
	 * reported. If this method returns true, {@link #report(CloneClass)} is
	 * guaranteed to be called for the same clone class.
	 * 
	 * @param normalizedLength
	 *            the length of the clones in this clone class.
	 * @param numberOfClones
	 *            the number of clones in this clone class.
	 */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/**
	 * Reports the given clone class to the store after all clones have been added
	 * to it.
	 * <p>
	 * This will always be preceded by a call to
	 * {@link #shouldReport(int, int)} returning <code>true</code>.
	 */
	void report(CloneClass cloneClass) throws StorageException;
}
