package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Index for mapping uniform paths to lists of {@link TrackedFinding}s. */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tracked-findings";

	/** The delegate which handles storage/retrieval. */
	private final ValueIndex<List<TrackedFinding>> delegate;

	/** Serializer between findings list and byte array. */
	private static final ISerializer<List<TrackedFinding>, byte[]> SERIALIZER = new ISerializer<List<TrackedFinding>, byte[]>() {

		/** {@inheritDoc} */
		@Override
		public byte @NonNull [] serialize(@NonNull List<TrackedFinding> value) throws StorageException {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos)) {
				FindingSerializationUtils.serializeFindingsList(value, dos);
				// Flushing the data stream pushes any bytes it still buffers into the byte array
				// stream, so the array read next holds the whole list.
				dos.flush();
				return bos.toByteArray();
			} catch (IOException e) {
				// Stream failures are wrapped as StorageException, the only checked exception the
				// serializer contract allows.
				throw new StorageException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public @NonNull List<TrackedFinding> deserialize(byte @NonNull [] bytes) throws StorageException {
			// Reading stops where the findings list ends, so the byte array must be exactly what
			// serialize produced.
			try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
				return FindingSerializationUtils.deserializeFindingsList(dis);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	};

	/** Constructor. */
	public TrackedFindingsIndex(IStore store) {
		// All values pass through SERIALIZER, so the stored byte format is that of
		// FindingSerializationUtils and changing it affects existing index data.
		delegate = ValueIndex.of(store, SERIALIZER);
	}

	/**
	 * Returns the findings stored for the paths in the given list.
	 */
	public List<List<TrackedFinding>> getFindings(List<UniformPath> uniformPaths) throws StorageException {
		// Keys are the string form of each uniform path, the same form every setter uses, so reads
		// and writes meet on the same key.
		return delegate.getValues(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/**
	 * Returns the findings stored for the given path.
	 */
	public List<TrackedFinding> getFindings(String uniformPath) throws StorageException {
		// This overload takes the raw string key, so the caller must pass the same string that
		// UniformPath.toString would give.
		return delegate.getValue(uniformPath);
	}

	/** Removes the findings for the given paths. */
	public void removeFindings(Set<UniformPath> uniformPaths) throws StorageException {
		delegate.removeValues(CollectionUtils.map(uniformPaths, UniformPath::toString));
	}

	/** Sets findings for paths in the given list. */
	public void setFindings(PairList<UniformPath, List<TrackedFinding>> uniformPathWithFindings)
			throws StorageException {
		// The pair list is converted to string keys before storing, matching the keys used by the
		// getters and removeFindings.
		delegate.setValues(UniformPathCompatibilityUtil.convertPairList(uniformPathWithFindings));
	}

	/** Sets findings for given path. */
	public void setFindings(UniformPath uniformPath, ArrayList<TrackedFinding> findings) throws StorageException {
		delegate.setValue(uniformPath.toString(), findings);
	}

	/**
	 * Returns findings for elements that start with the given prefix.
	 */
	public PairList<String, List<TrackedFinding>> getFindingsWithKeyPrefix(String uniformPathPrefix)
			throws StorageException {
		// Matching is on the raw key string, so a prefix without a trailing separator also matches
		// sibling paths that share its leading characters.
		return delegate.getEntriesStartingWith(uniformPathPrefix);
	}

	/** Returns all entries of the index. */
	public PairList<String, List<TrackedFinding>> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}
}
