package org.solmerio.engine.persistence.index.schema;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The entry of one store in an {@link IndexSchema}: the class of the index using the store and the store options. The
 * class is kept by name, so schemas can be read even if an index class no longer exists.
 */
public class SchemaEntry<T extends IStorageIndex> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the index class. */
	private final String indexClass;

	/** The options of the store. */
	private final EnumSet<EStorageOption> storageOptions;

	/** Constructor with the options of the {@link Index} annotation of the class. */
	public SchemaEntry(Class<T> indexClass) {
		this(indexClass, IStorageIndex.getIndexAnnotation(indexClass));
	}

	/** Constructor with the options of the given annotation. */
	public SchemaEntry(Class<T> indexClass, Index indexAnnotation) {
		this(indexClass, indexAnnotation.options());
	}

	/** Constructor. */
	public SchemaEntry(Class<T> indexClass, EStorageOption[] storageOptions) {
		this.indexClass = indexClass.getName();
		this.storageOptions = EnumSet.noneOf(EStorageOption.class);
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/**
	 * Loads the index class.
	 *
	 * @throws IllegalStateException
	 *             if the class no longer exists.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> createIndexClass() {
		try {
			return (Class<T>) Class.forName(indexClass);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Index class " + indexClass + " of the schema not found", e);
		}
	}

	/** Returns the options of the store. */
	public UnmodifiableSet<EStorageOption> getStorageOptions() {
		return CollectionUtils.asUnmodifiable(storageOptions);
	}

	/** Returns whether the store uses the option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/** Returns whether the store keeps versions of its data, i.e. is branched or historized. */
	public boolean isHistorized() {
		return usesOption(EStorageOption.BRANCHED) || usesOption(EStorageOption.HISTORIZED);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof SchemaEntry<?> entry && indexClass.equals(entry.indexClass)
				&& storageOptions.equals(entry.storageOptions);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(indexClass, storageOptions);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return indexClass + " " + storageOptions;
	}
}
