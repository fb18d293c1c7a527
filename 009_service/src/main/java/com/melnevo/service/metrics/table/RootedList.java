package com.melnevo.service.metrics.table;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Represents a tree with one root and arbitrarily many children. The children are divided into a normal children
 * list and a "meta children" list.
 *
 * @param root         the root; may be null
 * @param metaChildren the "meta children".
 * @param children     the "normal children".
 * @param <N>          the type of the members of the tree
 */
public record RootedList<N>(@Nullable N root, List<N> metaChildren, List<N> children) {

	/**
	 * Yields the root first (even when it is null), then the meta children, then the normal
	 * children.
	 */
	public Stream<N> streamRootAndChildren() {
		return Streams.stream(asIterableWithRootAndChildren());
	}

	private Iterable<N> asIterableWithRootAndChildren() {
		// Collections.singletonList accepts a null element, so a null root still takes the first
		// slot and keeps positions aligned for bulkMap.
		return Iterables.concat(Collections.singletonList(root), metaChildren, children);
	}

	/**
	 * Applies the mapper to the root too, so it must accept a null root; order within each list is
	 * preserved.
	 */
	public <D, E extends Exception> RootedData<N, D> map(FunctionWithException<N, D, E> mapper) throws E {
		return new RootedData<>(this, mapper.apply(root), CollectionUtils.mapWithException(metaChildren, mapper),
				CollectionUtils.mapWithException(children, mapper));
	}

	/**
	 * Maps the tree using a "bulk mapper". This method works like {@link #map(FunctionWithException)}, however the
	 * mapper operates on all elements at once (root, meta children and children in this order).
	 *
	 * @param mapper the mapper
	 */
	public <D, E extends Exception> RootedData<N, D> bulkMap(
			FunctionWithException<Iterable<N>, Iterable<D>, E> mapper) throws E {
		// The mapper must return exactly one result per input, in input order; otherwise next()
		// throws or data gets misassigned.
		Iterator<D> mapped = mapper.apply(asIterableWithRootAndChildren()).iterator();

		D rootData = mapped.next();
		List<D> metaChildrenData = new ArrayList<>();
		Iterator<N> metaIt = metaChildren.iterator();
		// Walks metaChildren only to count how many mapped results belong to them; everything left
		// over becomes the child data.
		while (metaIt.hasNext()) {
			metaChildrenData.add(mapped.next());
			metaIt.next();
		}

		return new RootedData<>(this, rootData, metaChildrenData, Lists.newArrayList(mapped));
	}

	/**
	 * Represents the "data" version of {@link RootedList}, i.e. the result of {@link RootedList#map(FunctionWithException)}.
	 */
	public record RootedData<N, D>(RootedList<N> tree, D rootData, List<D> metaChildData, List<D> childData) {

		/**
		 * Streams.zip stops at the shorter list, so a size mismatch silently drops entries rather
		 * than failing.
		 */
		public Stream<Map.Entry<N, D>> childEntries() {
			return Streams.zip(tree.children.stream(), childData.stream(), Map::entry);
		}

		public Stream<Map.Entry<N, D>> metaChildEntries() {
			return Streams.zip(tree.metaChildren.stream(), metaChildData.stream(), Map::entry);
		}

		public Map.@Nullable Entry<N, D> rootEntry() {
			if (tree.root() == null) {
				return null;
			}
			return Map.entry(tree.root(), rootData());
		}

		/**
		 * With a null root this returns nothing at all, not even the meta or normal children;
		 * Map.entry would reject a null key anyway.
		 */
		public Stream<Map.Entry<N, D>> rootAndChildEntries() {
			if (tree.root == null) {
				return Stream.empty();
			}
			return Streams.concat(Stream.of(rootEntry()),
					Streams.zip(tree.metaChildren.stream(), metaChildData.stream(), Map::entry),
					Streams.zip(tree.children.stream(), childData.stream(), Map::entry));
		}
	}
}
