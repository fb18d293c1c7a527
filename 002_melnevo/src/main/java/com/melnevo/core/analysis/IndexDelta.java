package com.melnevo.core.analysis;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * An index delta is a list of added or changed elements of type T together
 * with a list of deleted elements of that type. If a comparator is given, both
 * lists are sorted with it.
 */
@IndexValueClass
public sealed class IndexDelta<T extends Serializable> implements IIndexDelta permits KeyDelta {

	private static final long serialVersionUID = 1L;
	private final UnmodifiableList<T> addedOrChanged;
	private final UnmodifiableList<T> deleted;

	/**
	 * Not serialized, so a deserialized delta has a null comparator and deltas derived from it are
	 * left unsorted.
	 */
	private final transient @Nullable Comparator<T> comparator;

	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted) {
		this(addedOrChanged, deleted, null);
	}

	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted,
			@Nullable Comparator<? super T> comparator) {
		// Both lists are copied, so later changes to the given collections do not affect this
		// delta.
		this.addedOrChanged = sorted(addedOrChanged, comparator);
		this.deleted = sorted(deleted, comparator);
		this.comparator = (Comparator<T>) comparator;
	}

	/** Returns a delta that does not have added/changed or deleted elements. */
	public static <T extends Serializable> IndexDelta<T> empty() {
		return new IndexDelta<>(Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Aggregates the given deltas into one delta. Applying the aggregated delta is equivalent to applying the given
	 * array of deltas. Both given array of deltas and the returned aggregated delta represent the same change to an
	 * existing set.
	 * <p>
	 * An aggregated delta may contain fewer entries than the sum of all given deltas, e.g., if several deltas add or
	 * delete the same elements.
	 */
	@SafeVarargs
	public static <T extends Serializable> IndexDelta<T> aggregateDeltas(IndexDelta<T>... deltas) {
		return aggregateDeltas(Arrays.asList(deltas));
	}

	/**
	 * Aggregates the given deltas into one delta. Applying the aggregated delta is equivalent to applying the given
	 * collection of deltas. Both given collection of deltas and the returned aggregated delta represent the same
	 * change to an existing set.
	 * <p>
	 * An aggregated delta may contain fewer entries than the sum of all given deltas, e.g., if several deltas add or
	 * delete the same elements.
	 * <p>
	 * Note that this implementation does not consider comparators, which means that this method makes no guarantee
	 * about the order in which keys appear in the aggregated delta.
	 */
	public static <T extends Serializable> IndexDelta<T> aggregateDeltas(Collection<? extends IndexDelta<T>> deltas) {
		Set<T> aggregatedAddedOrChanged = new HashSet<>();
		Set<T> aggregatedDeleted = new HashSet<>();

		// Processing deltas in order lets a later delta override an earlier one, e.g. adding x and
		// then deleting x leaves x only among the deleted elements.
		for (IndexDelta<T> delta : deltas) {
			CollectionUtils.removeAll(aggregatedAddedOrChanged, delta.getDeletedKeys());
			CollectionUtils.removeAll(aggregatedDeleted, delta.getAddedOrChangedKeys());

			aggregatedAddedOrChanged.addAll(delta.getAddedOrChangedKeys());
			aggregatedDeleted.addAll(delta.getDeletedKeys());
		}

		// The result is always a plain IndexDelta without a comparator, even when KeyDelta
		// instances are passed in.
		return new IndexDelta<>(aggregatedAddedOrChanged, aggregatedDeleted);
	}

	private static <T> UnmodifiableList<T> sorted(Collection<? extends T> deltaEntries,
			@Nullable Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(deltaEntries);
		if (comparator != null) {
			result.sort(comparator);
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	public UnmodifiableList<T> getAddedOrChangedKeys() {
		return addedOrChanged;
	}

	public UnmodifiableList<T> getDeletedKeys() {
		return deleted;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return addedOrChanged.isEmpty() && deleted.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return addedOrChanged.size() + deleted.size();
	}

	/** {@inheritDoc} */
	@Override
	public List<? extends IndexDelta<T>> split(int maxDeltaSize) {
		// The whole delta is returned unsplit when it fits, so callers may get this instance back.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		List<IndexDelta<T>> result = new ArrayList<>();
		// Added/changed and deleted elements are split into separate deltas.
		if (!addedOrChanged.isEmpty()) {
			// For example, 5 added elements with maxDeltaSize 2 yield deltas of sizes 2, 2 and 1.
			for (Collection<T> sublist : Lists.partition(addedOrChanged, maxDeltaSize)) {
				result.add(createNewInstance(sublist, Collections.emptyList()));
			}
		}
		if (!deleted.isEmpty()) {
			for (Collection<T> sublist : Lists.partition(deleted, maxDeltaSize)) {
				result.add(createNewInstance(Collections.emptyList(), sublist));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public IndexDelta<T> combine(Collection<? extends IIndexDelta> deltas) {
		// Unlike aggregateDeltas, this ignores the order of the deltas: an element both added and
		// deleted anywhere is kept only as added.
		Set<T> addedOrChanged = new HashSet<>(this.addedOrChanged);
		Set<T> deleted = new HashSet<>(this.deleted);

		for (IIndexDelta delta : deltas) {
			// Requires the exact same runtime class, so a plain IndexDelta and a KeyDelta cannot
			// be combined.
			if (!this.getClass().equals(delta.getClass())) {
				throw new IllegalArgumentException(
						"Expected delta of type %s but was %s".formatted(this.getClass(), delta.getClass()));
			}
			@SuppressWarnings("unchecked")
			IndexDelta<T> indexDelta = (IndexDelta<T>) delta;
			addedOrChanged.addAll(indexDelta.addedOrChanged);
			deleted.addAll(indexDelta.deleted);
		}

		// Removing deleted elements that are also added makes additions win over deletions.
		deleted.removeAll(addedOrChanged);
		return createNewInstance(addedOrChanged, deleted);
	}

	@Override
	public IndexDelta<String> asLogDelta() {
		// No comparator is passed, so the string delta keeps the current element order.
		return map(String::valueOf, null);
	}

	/**
	 * Returns a new delta by applying the given function to each element in this delta.
	 */
	public <S extends Serializable> IndexDelta<S> map(Function<? super T, ? extends S> mapper,
			@Nullable Comparator<? super S> comparator) {
		return new IndexDelta<>(addedOrChanged.stream().map(mapper).toList(),
				deleted.stream().map(mapper).toList(), comparator);
	}

	/**
	 * Creates a new delta of this kind with the given added or changed elements and deleted elements.
	 */
	private IndexDelta<T> createNewInstance(Collection<T> addedOrChanged, Collection<T> deleted) {
		IndexDelta<T> result = create(addedOrChanged, deleted, comparator);
		// This guards that subclasses override create, so split and combine return the subclass
		// type.
		CCSMAssert.isTrue(this.getClass().equals(result.getClass()), () ->
				"'create' did not return an instance of this class %s, but of %s".formatted(getClass(),
						result.getClass()));
		return result;
	}

	/**
	 * Creates a new {@link IndexDelta} with the given content. All operations deriving new deltas from this
	 * {@link IndexDelta} are implemented with the use of this method.
	 * <p>
	 * IMPORTANT: Overriding classes should override this method to ensure that behavior like combining works correctly
	 * and ensure the correct types are returned. At a minimum, problems will occur if this method provided by this base
	 * class doesn't return this class.
	 */
	protected IndexDelta<T> create(Collection<T> addedOrChanged, Collection<T> deleted,
			@Nullable Comparator<T> comparator) {
		return new IndexDelta<>(addedOrChanged, deleted, comparator);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}

}
