package com.melnevo.index.code_clones.suffixtree;

import com.melnevo.index.code_clones.core.Clone;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A reporter for clones found during duplicate search. Enforces the following call protocol:
 * <ol>
 * <li> Report that a clone class of a given size is found calling {@link #startCloneClass(int,int)}.
 * <li> Add a all contained code clones calling {@link #addClone(int,int)}.
 * <li> If necessary, report the whole class calling {@link #completeCloneClass()}
 * </ol>
 */
public interface ICloneReporter {
    /**
     * Called to signal that we are about to add a clone class to the reporter.
     * <p>
     * You <b>must</b> call {@link #addClone(int, int)} and {@link #completeCloneClass()} to signal that the cone class
     * has been completed.
     *
     * @param normalizedLength the length of the clones in this clone class.
     * @param numberOfClones   the number of clones in this clone class.
     * @return true if we should add this clone class or false to skip this clone class.
     */
    boolean startCloneClass(int normalizedLength, int numberOfClones);

    /**
     * Call to report a clone that is part of the previously reported {@link #startCloneClass(int, int)}.
     *
     * @param startIndex index of the first element in the clone
     * @param length     the length of the clone
     */
    Clone addClone(int startIndex, int length) throws StorageException;

    /**
     * Call to signal that we have completed adding all contained clones by calling {@link #addClone(int, int)}.
     *
     * @return true if everything went according to plan or false if the last initiated clone class should be discarded
     *         (e.g. because the clone class did not consist of at least two clones after splitting it into several
     *         maximal clones).
     */
    boolean completeCloneClass() throws StorageException;
}
