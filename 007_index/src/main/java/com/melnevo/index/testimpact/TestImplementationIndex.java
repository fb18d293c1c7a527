/*
 * Stores one test implementation per test in a compressed, branched value index, keyed by the
 * string form of its uniform path, and hands every read, write and removal to a single ValueIndex.
 * The bulk setter first loads the stored predecessors, compares implementation hash, properties
 * and both locations, and writes only entries that are new or differ. It also keeps a
 * last-implementation-change timestamp that moves to the commit's timestamp only when the hash
 * changes. The single-entry setter and the remover write straight through without any comparison.
 */
package com.melnevo.index.testimpact;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index storing the test implementations for all tests of a test suite branch.
 */
@Index(name = TestImplementationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class TestImplementationIndex implements IProjectIndex {

	/** Name of the Index */
	public static final String INDEX_NAME = "tests";

	/** Delegate */
	private final ValueIndex<TestImplementation> delegate;

	/** Constructor */
	public TestImplementationIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns map from uniform path to test implementation for all tests. */
	public Map<UniformPath, TestImplementation> getAllTestImplementations() throws StorageException {
		// Keys are held as strings in the delegate, so each is converted back to a UniformPath
		// before the map is built.
		return delegate.getAllEntries().mapFirst(UniformPathCompatibilityUtil::convert).toMap();
	}

	/** Returns TestImplementation with the given uniform path or null */
	public TestImplementation getTestImplementation(UniformPath uniformPath) throws StorageException {
		// The lookup key is uniformPath.toString(), the same form every setter writes under.
		return delegate.getValue(uniformPath.toString());
	}

	/**
	 * Returns {@link TestImplementation}s that exist in this index and have one
	 * of the given uniform paths as their key.
	 */
	public List<TestImplementation> getTestImplementations(List<String> uniformPaths) throws StorageException {
		// The strings must already be in the UniformPath.toString() form used as keys.
		return delegate.getValues(uniformPaths);
	}

	/**
	 * Saves the given test implementations for the provided test cases.
	 */
	public void setTestImplementation(CommitDescriptor lastChangedCommit,
			PairList<UniformPath, TestImplementation> uniformPathsAndTestImplementations) throws StorageException {
		PairList<String, TestImplementation> uniformPathsAndTestImplementationsToUpdate = new PairList<>();
		// The loop reads previousValues.get(i) as the stored value for the i-th input pair, with
		// null standing for a path that has no stored entry yet.
		List<TestImplementation> previousValues = delegate.getValues(
				CollectionUtils.map(uniformPathsAndTestImplementations.extractFirstList(), UniformPath::toString));
		for (int i = 0; i < uniformPathsAndTestImplementations.size(); i++) {
			UniformPath uniformPath = uniformPathsAndTestImplementations.getFirst(i);
			TestImplementation testImplementation = uniformPathsAndTestImplementations.getSecond(i);
			TestImplementation predecessor = previousValues.get(i);
			// Entries equal in hash, properties and both locations are skipped, so an unchanged
			// test causes no write at all.
			if (predecessor == null || hasChanged(predecessor, testImplementation)) {
				// Example: a stored entry with hash A and new properties but still hash A keeps
				// its old timestamp; a new entry or one whose hash moves from A to B gets this
				// commit's timestamp.
				if (predecessor == null || hasImplementationChanged(testImplementation, predecessor)) {
					// The caller's TestImplementation object is modified here before it is stored.
					testImplementation.setLastImplementationHashChangedTimestamp(lastChangedCommit.getTimestamp());
				} else {
					testImplementation
							.setLastImplementationHashChangedTimestamp(predecessor
									.getLastImplementationHashChangedTimestamp());
				}
				uniformPathsAndTestImplementationsToUpdate.add(uniformPath.toString(), testImplementation);
			}
		}
		// All changed entries go out in one batched write; the list is empty when nothing changed.
		delegate.setValues(uniformPathsAndTestImplementationsToUpdate);
	}

	private static boolean hasChanged(@NonNull TestImplementation predecessor,
			@NonNull TestImplementation testImplementation) {
		// A hash change alone is enough; properties and location are only compared when the hash
		// is equal.
		return hasImplementationChanged(testImplementation, predecessor)
				|| hasPropertiesChanged(
				testImplementation, predecessor)
				|| hasLocationChanged(testImplementation, predecessor);
	}

	private static boolean hasImplementationChanged(TestImplementation testImplementation,
													@NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getImplementationHash(), predecessor.getImplementationHash());
	}

	private static boolean hasPropertiesChanged(TestImplementation testImplementation,
												@NonNull TestImplementation predecessor) {
		return !Objects.equals(testImplementation.getProperties(), predecessor.getProperties());
	}

	private static boolean hasLocationChanged(TestImplementation testImplementation,
			@NonNull TestImplementation predecessor) {
		// Either the plain location or the location with comment differing counts as a change.
		return !Objects.equals(testImplementation.getLocation(),
				predecessor.getLocation())
				|| !Objects.equals(testImplementation.getLocationWithComment(),
				predecessor.getLocationWithComment());
	}

	/**
	 * Removes test implementations by their uniform paths.
	 */
	public void removeTestImplementations(List<String> deletedTests) throws StorageException {
		delegate.removeValues(deletedTests);
	}

	/**
	 * Returns all uniform paths of test for this test suite.
	 */
	public List<String> getAllTestUniformPaths() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Sets the TestImplementation for the test with the given uniform path. */
	public void setTestImplementation(String testUniformPath,
			TestImplementation testImplementation) throws StorageException {
		// Unlike the bulk setter, this overwrites without comparing and leaves the change
		// timestamp as the caller set it.
		delegate.setValue(testUniformPath, testImplementation);

	}

}
