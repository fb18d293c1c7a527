/*
 * Stores one TestImplementation per test uniform path and hands all storage to a
 * uniform-path-to-value index whose keys are written by a segment-abbreviating serializer. Reads
 * pass straight through to that delegate. The batch setter first loads the stored values, writes
 * only entries that differ, and sets or carries forward the last implementation-hash-change
 * timestamp. resolveDelta decodes raw store keys with the same serializer instance the delegate
 * uses, so both must stay in step.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IDeltaTranslatingIndex;
import com.melnevo.core.analysis.KeyDelta;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.UniformPathSerializer;
import org.solmerio.engine.persistence.index.UniformPathToValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IAbbreviationStoreCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index storing {@link TestImplementation}s for each unique test in the project.
 *
 * Maps from the {@link UniformPath} of individual tests to their {@link TestImplementation}.
 */
@Index(name = TestImplementationIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.ABBREVIATE_STRINGS,
		EStorageOption.BRANCHED
})
public class TestImplementationIndex implements IProjectIndex, IDeltaTranslatingIndex<TestImplementationIndexDelta> {

	// Name under which the @Index annotation registers this index.
	public static final String INDEX_NAME = "tests";

	/** This is the same serializer used in the underlying uniform path index. */
	private final UniformPathSerializer keySerializer;

	private final UniformPathToValueIndex<TestImplementation> delegate;

	public TestImplementationIndex(IStore store) {
		// Construction fails if the store offers no abbreviation capability, since the abbreviator
		// is required to build the key serializer.
		keySerializer = UniformPathSerializer.segmentAbbreviatingSerializer(store
				.getCapability(IAbbreviationStoreCapability.class)
				.orElseThrow().abbreviator());
		// Passing the shared keySerializer here is what lets resolveDelta decode the delegate's
		// raw keys correctly.
		delegate = UniformPathToValueIndex.of(store, keySerializer, ISerializer.forSerializable());
	}

	@Override
	public @NonNull TestImplementationIndexDelta resolveDelta(@NonNull KeyDelta storeDelta) throws StorageException {
		// Store deltas carry keys as bytes written by keySerializer, so they must be decoded with
		// that same serializer to yield matching paths.
		List<UniformPath> addedOrChanged = keySerializer.deserializeAll(storeDelta.getAddedOrChangedKeysAsBytes());
		List<UniformPath> deleted = keySerializer.deserializeAll(storeDelta.getDeletedKeysAsBytes());
		return new TestImplementationIndexDelta(addedOrChanged, deleted);
	}

	public Map<UniformPath, TestImplementation> getAllTestImplementations() throws StorageException {
		return delegate.getAllEntries();
	}

	public @Nullable TestImplementation getTestImplementation(UniformPath uniformPath) throws StorageException {
		// A test missing from the index yields null rather than an empty Optional.
		return delegate.getValue(uniformPath).orElse(null);
	}

	public List<@Nullable TestImplementation> getTestImplementations(List<String> uniformPaths)
			throws StorageException {
		// String paths are converted to UniformPath and then looked up in one batch.
		return getTestImplementationsForPaths(UniformPathCompatibilityUtil.convertCollection(uniformPaths));
	}

	public List<@Nullable TestImplementation> getTestImplementationsForPaths(List<UniformPath> uniformPaths)
			throws StorageException {
		return delegate.getValues(uniformPaths);
	}

	/** Ensure the implementation value for all given test selectors. */
	public void setTestImplementation(
			CommitDescriptor lastChangedCommit,
			PairList<UniformPath, TestImplementation> uniformPathsAndTestImplementations
	) throws StorageException {
		// Only entries that actually differ from the stored value are collected, so unchanged
		// tests cause no write.
		PairList<UniformPath, TestImplementation> uniformPathsAndTestImplementationsToUpdate = new PairList<>();
		// One batched lookup; the loop reads element i as the previous value for pair i, or null
		// for a new test, so the results must line up with the requested paths.
		List<TestImplementation> previousValues = delegate.getValues(uniformPathsAndTestImplementations.getFirstList());
		for (int i = 0; i < uniformPathsAndTestImplementations.size(); i++) {
			UniformPath uniformPath = uniformPathsAndTestImplementations.getFirst(i);
			TestImplementation testImplementation = uniformPathsAndTestImplementations.getSecond(i);
			TestImplementation predecessor = previousValues.get(i);
			// An entry equal to the stored one in hash, properties and location is skipped
			// entirely.
			if (predecessor == null || hasChanged(predecessor, testImplementation)) {
				// Example: a test stored with hash h1 and timestamp 100 arrives at commit 200 with
				// hash h1 and new properties, so it keeps 100; if it arrives with hash h2 or is
				// new, it gets 200.
				if (predecessor == null || hasImplementationChanged(testImplementation, predecessor)) {
					// This mutates the caller's TestImplementation object before it is stored.
					testImplementation.setLastImplementationHashChangedTimestamp(lastChangedCommit.getTimestamp());
				} else {
					testImplementation.setLastImplementationHashChangedTimestamp(predecessor.getLastImplementationHashChangedTimestamp());
				}
				uniformPathsAndTestImplementationsToUpdate.add(uniformPath, testImplementation);
			}
		}

		// If nothing changed, the list is empty and no entries are set.
		delegate.setValues(uniformPathsAndTestImplementationsToUpdate);
	}

	// Any one of the three comparisons is enough to force a write.
	private static boolean hasChanged(@NonNull TestImplementation predecessor, @NonNull TestImplementation testImplementation) {
		return hasImplementationChanged(testImplementation, predecessor) ||
			hasPropertiesChanged(testImplementation, predecessor) ||
			hasLocationChanged(testImplementation, predecessor);
	}

	private static boolean hasImplementationChanged(TestImplementation testImplementation, @NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getImplementationHash(), predecessor.getImplementationHash());
	}

	private static boolean hasPropertiesChanged(TestImplementation testImplementation, @NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getProperties(), predecessor.getProperties());
	}

	private static boolean hasLocationChanged(TestImplementation testImplementation, @NonNull TestImplementation predecessor) {
		// Both location forms are compared, so a change that appears only in the
		// location-with-comment still counts as a change.
		return !Objects.equals(testImplementation.getLocation(), predecessor.getLocation()) ||
			!Objects.equals(testImplementation.getLocationWithComment(), predecessor.getLocationWithComment());
	}

	/** Removes the values for the given tests. */
	public void removeTestImplementations(List<UniformPath> deletedTests) throws StorageException {
		delegate.removeValues(deletedTests);
	}

	/** Return the uniform paths for all tests known to this index. */
	public Set<UniformPath> getAllTestUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Set the given {@link TestImplementation} for the given uniform path. */
	public void setTestImplementation(
			UniformPath testUniformPath,
			TestImplementation testImplementation
	) throws StorageException {
		// Unlike the batch setter, this overwrites unconditionally and leaves the timestamp as the
		// caller set it.
		delegate.setValue(testUniformPath, testImplementation);
	}
}
