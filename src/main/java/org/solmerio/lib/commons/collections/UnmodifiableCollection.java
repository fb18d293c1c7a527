package org.solmerio.lib.commons.collections;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collection;

/**
 * A collection that cannot be changed through this interface: all modifying methods throw an
 * {@link UnsupportedOperationException}. It may still be a view of a collection that is changed elsewhere.
 *
 * @param <E>
 *            the element type.
 */
@JsonDeserialize(as = UnmodifiableCollectionImpl.class)
public interface UnmodifiableCollection<E> extends Collection<E> {
}
