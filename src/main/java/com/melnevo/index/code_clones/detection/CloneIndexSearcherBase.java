package com.melnevo.index.code_clones.detection;

import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.code_clones.report.ICloneClassReporter;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the searchers that find clones in the clone chunk index. Two regions of units are clones of each
 * other if their consecutive chunks (windows of {@link #chunkLength} units) have the same hashes; a run of {@code k}
 * matching chunks makes a clone of {@code k + chunkLength - 1} units.
 */
public abstract class CloneIndexSearcherBase {

	/** The reporter the found clone classes are handed to. */
	private final ICloneClassReporter reporter;

	/** The minimal length of a clone in units. */
	protected final int minLength;

	/** The number of units per chunk. */
	protected final int chunkLength;

	/** The component the clones are found in, or null if the search is not component-aware. */
	private final @Nullable String component;

	/** Constructor. */
	protected CloneIndexSearcherBase(ICloneClassReporter reporter, int minLength, int chunkLength,
			@Nullable String component) {
		this.reporter = reporter;
		this.minLength = minLength;
		this.chunkLength = chunkLength;
		this.component = component;
	}

	/** Searches the clones and reports them to the reporter. */
	public abstract void reportClones() throws StorageException;

	/** Returns the length in units of a clone made of the given number of consecutive chunks. */
	protected int unitLength(int chunkCount) {
		return chunkCount + chunkLength - 1;
	}

	/**
	 * Creates the clone covering the chunks from the first to the last one (of the same element). The chunk's end
	 * offset and end line are exclusive, the clone's inclusive.
	 */
	protected Clone createClone(CloneChunk firstChunk, CloneChunk lastChunk) {
		TextRegionLocation location = new TextRegionLocation(firstChunk.getOriginId(),
				firstChunk.getRawStartOffset(), lastChunk.getRawEndOffset() - 1, firstChunk.getFirstRawLineNumber(),
				Math.max(firstChunk.getFirstRawLineNumber(), lastChunk.getLastRawLineNumber() - 1));
		int length = lastChunk.getFirstUnitIndex() - firstChunk.getFirstUnitIndex() + chunkLength;
		return new Clone(null, location, component, firstChunk.getFirstUnitIndex(), length);
	}

	/**
	 * Reports a clone class of the given clones (all of the given normalized length) if it has at least two clones
	 * and the reporter accepts it.
	 */
	protected void reportCloneClass(int normalizedLength, List<Clone> clones) throws StorageException {
		if (clones.size() < 2 || !reporter.shouldReport(normalizedLength, clones.size())) {
			return;
		}
		CloneClass cloneClass = new CloneClass(normalizedLength);
		clones.forEach(cloneClass::add);
		reporter.report(cloneClass);
	}
}
