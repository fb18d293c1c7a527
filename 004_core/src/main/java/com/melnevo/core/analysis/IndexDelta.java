package com.melnevo.core.analysis;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A delta containing all added/changed keys and all deleted keys.
 */
@IndexValueClass
public sealed class IndexDelta<T extends Serializable> implements IIndexDelta permits KeyDelta {

	private static final long serialVersionUID = 1L;

	/** List of keys that were added/changed, sorted if a comparator is given. */
	private final UnmodifiableList<T> addedOrChanged;

	/** List of keys that were deleted, sorted if a comparator is given. */
	private final UnmodifiableList<T> deleted;

	/** The optional comparator used for sorting of the keys. */
	private final transient @Nullable Comparator<T> comparator;

	/** Constructor. */
	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted) {
		this(addedOrChanged, deleted, null);
	}

	/** Constructor sorts the lists if a comparator is given. */
	public IndexDelta(Collection<? extends T> addedOrChanged, Collection<? extends T> deleted,
			@Nullable Comparator<? super T> comparator) {
		// Both lists are copied into new lists before sorting, so later changes to the caller's
		// collections do not reach this delta.
		this.addedOrChanged = sorted(addedOrChanged, comparator);
		this.deleted = sorted(deleted, comparator);
		// The cast only widens the comparator's type for storage; it is transient, so a
		// deserialized delta has a null comparator and deltas created from it are no longer
		// sorted.
		this.comparator = (Comparator<T>) comparator;
	}

	/** Creates an empty delta. */
	public static <T extends Serializable> IndexDelta<T> empty() {
		return new IndexDelta<>(Collections.emptyList(), Collections.emptyList());
	}

	/** Sorts the given delta entries. */
	private static <T> UnmodifiableList<T> sorted(Collection<? extends T> deltaEntries,
			@Nullable Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(deltaEntries);
		if (comparator != null) {
			result.sort(comparator);
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/** Returns the added/changed keys. */
	public UnmodifiableList<T> getAddedOrChangedKeys() {
		return addedOrChanged;
	}

	/** Returns the deleted keys. */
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
		// A delta that already fits is returned as is, not copied. A maxDeltaSize of zero or less
		// on a larger delta makes Lists.partition throw IllegalArgumentException.
		if (size() <= maxDeltaSize) {
			return Collections.singletonList(this);
		}

		List<IndexDelta<T>> result = new ArrayList<>();
		if (!addedOrChanged.isEmpty()) {
			// Each chunk holds only one kind of key. With 5 added, 3 deleted and a maximum of 4,
			// the result is [4 added], [1 added], [3 deleted], so one chunk never holds both
			// kinds.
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
		// Sets drop duplicate keys across the inputs, so the resulting lists come back in set
		// order and are ordered again only if a comparator is passed on.
		Set<T> addedOrChanged = new HashSet<>(this.addedOrChanged);
		Set<T> deleted = new HashSet<>(this.deleted);
		forEach(deltas, delta -> {
			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		});
		// In a combination, a key that was added or changed in any delta wins over its deletion,
		// whatever the order of the deltas.
		deleted.removeAll(addedOrChanged);

		return createNewInstance(addedOrChanged, deleted);
	}

	/** {@inheritDoc} */
	@Override
	public IndexDelta<T> aggregate(Collection<? extends IIndexDelta> deltas) {
		Set<T> addedOrChanged = new HashSet<>(this.addedOrChanged);
		Set<T> deleted = new HashSet<>(this.deleted);
		forEach(deltas, delta -> {
			// Unlike combine, the order of the deltas counts here: a later delta overrides earlier
			// state. For example, a key added and then deleted ends up only in deleted, and a key
			// deleted and then added ends up only in added.
			CollectionUtils.removeAll(addedOrChanged, delta.deleted);
			CollectionUtils.removeAll(deleted, delta.addedOrChanged);

			addedOrChanged.addAll(delta.addedOrChanged);
			deleted.addAll(delta.deleted);
		});

		return createNewInstance(addedOrChanged, deleted);
	}

	@Override
	public IndexDelta<String> asLogDelta() {
		// Null comparator: the string keys stay in the current order of this delta.
		return map(String::valueOf, null);
	}

	/**
	 * Maps entries to a different type and optionally reorders entries using the given comparator.
	 */
	public <S extends Serializable> IndexDelta<S> map(Function<? super T, ? extends S> mapper,
			@Nullable Comparator<? super S> comparator) {
		// The result is always a plain IndexDelta, even when this is a subclass, because create is
		// not used here.
		return new IndexDelta<>(
				addedOrChanged.stream().map(mapper).toList(),
				deleted.stream().map(mapper).toList(),
				comparator);
	}

	/**
	 * Creates a new delta instance of this class with the given keys and
	 * {@link #comparator}.
	 */
	private IndexDelta<T> createNewInstance(Collection<T> addedOrChanged, Collection<T> deleted) {

		IndexDelta<T> result = create(addedOrChanged, deleted, comparator);
		// Subclasses must override create so that split, combine and aggregate return their own
		// type; the subclass casts of those results rely on this check.
		CCSMAssert.isTrue(
				getClass().equals(result.getClass()),
				() -> "'create' did not return an instance of this class %s, but of %s".formatted(getClass(),
						result.getClass())
		);
		return result;
	}

	/** Creates a new instance with the same type and the given values. */
	protected IndexDelta<T> create(Collection<T> addedOrChanged, Collection<T> deleted,
			@Nullable Comparator<T> comparator) {
		return new IndexDelta<>(addedOrChanged, deleted, comparator);
	}

	/**
	 * Calls the given {@link Consumer} for each input delta. Throws an
	 * {@link IllegalArgumentException} for deltas that are no {@link IndexDelta}.
	 */
	private void forEach(Iterable<? extends IIndexDelta> deltas, Consumer<IndexDelta<T>> consumer) {
		for (IIndexDelta keyDelta : deltas) {
			// The check only uses the raw type, so a delta with a different key type passes here
			// and its keys are mixed into the result unchecked.
			if (keyDelta instanceof IndexDelta<?>) {
				@SuppressWarnings("unchecked")
				IndexDelta<T> delta = (IndexDelta<T>) keyDelta;
				consumer.accept(delta);
			} else {
				throw new IllegalArgumentException("Unexpected delta type: " + keyDelta.getClass());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "added/changed: " + addedOrChanged + ", deleted: " + deleted;
	}
}
