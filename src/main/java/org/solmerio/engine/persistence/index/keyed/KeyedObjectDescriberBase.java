package org.solmerio.engine.persistence.index.keyed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for describers: keeps the registered key types (keys without registration are
 * {@link EKeyedObjectType#STRING}) and the unmanaged keys, and stores objects with Java serialization.
 */
public abstract class KeyedObjectDescriberBase<T> implements IKeyedObjectDescriber<T> {

	/** Keys whose values are stored by a separate index; subclasses add to them. */
	protected final Set<String> unmanagedKeys = new LinkedHashSet<>();

	/** The registered key types. Describers are shared by index instances, so this is thread-safe. */
	private final Map<String, EKeyedObjectType> fieldTypes = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public List<String> getUnmanagedKeys() {
		return new ArrayList<>(unmanagedKeys);
	}

	/** {@inheritDoc} */
	@Override
	public EKeyedObjectType getType(String key) {
		return fieldTypes.getOrDefault(key, EKeyedObjectType.STRING);
	}

	/** {@inheritDoc} */
	@Override
	public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypes) {
		this.fieldTypes.putAll(fieldTypes);
	}

	/** {@inheritDoc} */
	@Override
	public byte[] serialize(T object) throws StorageException {
		return StorageUtils.serialize(object);
	}

	/** {@inheritDoc} */
	@Override
	public T deserialize(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/**
	 * Returns a comparator of value strings of the given type: numbers by their numeric value (empty values first),
	 * lists element by element, all other values as case-insensitive text.
	 */
	public static Comparator<String> getComparator(EKeyedObjectType type) {
		return switch (type) {
			case NUMBER -> numberComparator();
			case NUMBER_LIST -> listComparator(numberComparator());
			case STRING_LIST -> listComparator(String.CASE_INSENSITIVE_ORDER);
			case STRING, DATE, STRING_MAP, NUMBER_MAP -> String.CASE_INSENSITIVE_ORDER;
		};
	}

	private static Comparator<String> numberComparator() {
		return Comparator.comparing(StringUtils::nullIfEmpty,
				Comparator.nullsFirst(Comparator.comparing(value -> new BigDecimal(value.trim()))));
	}

	private static Comparator<String> listComparator(Comparator<String> elementComparator) {
		return Comparator.comparing(value -> StringUtils.splitToList(value, ","),
				CollectionUtils.getListComparator(elementComparator));
	}

	/**
	 * Returns a value describer reading values with the given accessor and ordering objects by these values in their
	 * natural order, objects without value first.
	 */
	protected ValueDescriber describerWithNaturalOrder(Function<T, @Nullable String> accessor) {
		return new ValueDescriber(this, accessor,
				Comparator.comparing(accessor, Comparator.nullsFirst(Comparator.naturalOrder())));
	}

	/** How the values of one key are read from the described objects and how objects are ordered by them. */
	public class ValueDescriber {

		/** Reads the value as string. */
		private final Function<T, @Nullable String> accessor;

		/** Orders objects by the value; ties are broken by the object ids. */
		private final Comparator<T> comparator;

		/**
		 * Constructor. Objects the comparator considers equal are ordered by the ids the given describer assigns, so
		 * that the order is deterministic.
		 */
		public ValueDescriber(IKeyedObjectDescriber<T> describer, Function<T, @Nullable String> accessor,
				Comparator<T> comparator) {
			this.accessor = accessor;
			this.comparator = comparator.thenComparing(describer::getId);
		}

		/** Returns the function reading the value. */
		public Function<T, @Nullable String> getAccessor() {
			return accessor;
		}

		/** Returns the comparator ordering objects by the value. */
		public Comparator<T> getComparator() {
			return comparator;
		}
	}
}
