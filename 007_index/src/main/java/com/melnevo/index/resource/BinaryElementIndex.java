package com.melnevo.index.resource;

import com.melnevo.wia.MelnevoIssue;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores raw file bytes per uniform path; the bytes are compressed by the storage option, not by
 * this class.
 */
@Index(name = BinaryElementIndex.INDEX_NAME, valueClasses = MelnevoIssue.class, options = {EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED})
public class BinaryElementIndex implements IProjectIndex {

	// Name under which this index is registered through the Index annotation.
	public static final String INDEX_NAME = "binary-content";

	private final ValueIndex<byte[]> delegate;

	public BinaryElementIndex(IStore store) {
		// The identity serializer stores the byte arrays exactly as given, with no framing or
		// conversion.
		this.delegate = ValueIndex.of(store, ISerializer.identity());
	}

	// Stores the content under the string key exactly as passed, without any conversion.
	public void setContent(String uniformPath, byte[] binaryContent) throws StorageException {
		delegate.setValue(uniformPath, binaryContent);
	}

	/** Sets the binary content for the given uniform path. */
	public void setContent(UniformPath uniformPath, byte[] binaryContent) throws StorageException {
		// UniformPath keys go through toStringAsMigrationFrontier, so string and UniformPath
		// callers must agree on that form to reach the same entry.
		delegate.setValue(uniformPath.toStringAsMigrationFrontier(), binaryContent);
	}

	/** Returns the binary content for the given path or null if the path does not exist. */
	public byte @Nullable [] getContent(String uniformPath) throws StorageException {
		return delegate.getValue(uniformPath);
	}

	/**
	 * Returns all binary contents with the given paths in the given order. uniformPaths that do not exist return null.
	 */
	public List<byte@Nullable[]> getContents(List<String> uniformPaths) throws StorageException {
		// The result is parallel to the input, with null for each path that has no content.
		return delegate.getValues(uniformPaths);
	}

	/** returns the content for the given uniform path */
	public byte @Nullable [] getContent(UniformPath uniformPath) throws StorageException {
		return getContent(uniformPath.toStringAsMigrationFrontier());
	}

	/** Removes the given path from this index. */
	public void removeContent(UniformPath uniformPath) throws StorageException {
		delegate.removeValue(uniformPath.toStringAsMigrationFrontier());
	}

	/** Removes the given paths from this index. */
	public void removeContents(Collection<String> uniformPaths) throws StorageException {
		delegate.removeValues(uniformPaths);
	}

	/** Retrieves all binary contents in the index as a pair list of uniform path strings and content byte arrays */
	public PairList<String, byte[]> getAllContents() throws StorageException {
		return delegate.getAllEntries();
	}

	/** sets binary contents as pairs of UniformPaths and byte arrays. */
	public void setContents(PairList<UniformPath, byte[]> binaryElementValues) throws StorageException {
		// Only the keys are converted to strings; the byte arrays are passed on unchanged.
		delegate.setValues(binaryElementValues.map(UniformPath::toStringAsMigrationFrontier, Function.identity()));
	}

	/**
	 * Returns all uniformPaths of contents that are associated in the index.
	 */
	public List<String> getAllElements() throws StorageException {
		return delegate.getAllKeys();
	}
}
