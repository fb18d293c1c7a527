/*
 * An immutable record wraps an IndexDelta keyed by test uniform paths, which
 * TestImplementationIndex.resolveDelta builds from decoded store keys. size and split pass through
 * to the wrapped delta, and each split chunk is wrapped again. combine folds later deltas of the
 * same type into this one so that the latest change to a path wins. The string accessors render
 * paths with toString for callers that work with string keys.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Delta of the {@link TestImplementationIndex}, as produced by its delta resolving function. Wraps an
 * {@link IndexDelta} of the added or changed and deleted test uniform paths.
 */
@IndexValueClass
public record TestImplementationIndexDelta(IndexDelta<UniformPath> indexDeltaDelegate) implements IIndexDelta {

	public TestImplementationIndexDelta(Collection<UniformPath> addedOrChanged, Collection<UniformPath> deleted) {
		this(new IndexDelta<>(addedOrChanged, deleted));
	}

	public int size() {
		return indexDeltaDelegate.size();
	}

	/**
	 * Each chunk returned by the wrapped delta is rewrapped so callers keep the typed accessors.
	 */
	public @Unmodifiable List<TestImplementationIndexDelta> split(int maxDeltaSize) {
		return indexDeltaDelegate.split(maxDeltaSize).stream().map(TestImplementationIndexDelta::new).toList();
	}

	@Override
	public TestImplementationIndexDelta combine(Collection<? extends IIndexDelta> deltas) {
		// Aggregation starts from this delta's own paths; the sets drop duplicates, and the order
		// of the resulting lists does not follow the order of the input.
		Set<UniformPath> aggregatedAddedOrChanged = new HashSet<>(getAddedOrChangedPaths());
		Set<UniformPath> aggregatedDeleted = new HashSet<>(getDeletedPaths());
		for (IIndexDelta delta : deltas) {
			if (delta instanceof TestImplementationIndexDelta testImplementationIndexDelta) {
				// Later deltas override earlier ones. Example: this delta adds A and the next one
				// deletes A, so A moves to deleted only; if a third delta re-adds A, it ends in
				// added only.
				CollectionUtils.removeAll(aggregatedAddedOrChanged, testImplementationIndexDelta.getDeletedPaths());
				CollectionUtils.removeAll(aggregatedDeleted, testImplementationIndexDelta.getAddedOrChangedPaths());
				aggregatedAddedOrChanged.addAll(testImplementationIndexDelta.getAddedOrChangedPaths());
				aggregatedDeleted.addAll(testImplementationIndexDelta.getDeletedPaths());
			} else {
				// A delta of any other type aborts the whole combine; nothing is partially
				// returned.
				throw new IllegalArgumentException(
						"Unexpected delta type '" + delta.getClass() + "', expected '" + TestImplementationIndexDelta.class
								+ "'");
			}
		}
		return new TestImplementationIndexDelta(aggregatedAddedOrChanged, aggregatedDeleted);
	}

	public IndexDelta<String> asLogDelta() {
		return indexDeltaDelegate.asLogDelta();
	}

	public UnmodifiableList<UniformPath> getAddedOrChangedPaths() {
		return indexDeltaDelegate.getAddedOrChangedKeys();
	}

	public UnmodifiableList<UniformPath> getDeletedPaths() {
		return indexDeltaDelegate.getDeletedKeys();
	}

	public List<String> getAddedOrChangedKeysAsStrings() {
		return CollectionUtils.map(getAddedOrChangedPaths(), UniformPath::toString);
	}

	public List<String> getDeletedKeysAsStrings() {
		return CollectionUtils.map(getDeletedPaths(), UniformPath::toString);
	}

	public List<String> getAllKeysAsStrings() {
		// The union lists a path only once even if it appears both as added and as deleted.
		return new ArrayList<>(CollectionUtils.unionSet(getAddedOrChangedKeysAsStrings(), getDeletedKeysAsStrings()));
	}

	public static TestImplementationIndexDelta empty() {
		return new TestImplementationIndexDelta(IndexDelta.empty());
	}
}
