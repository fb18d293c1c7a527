package com.melnevo.core.analysis;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A variant of {@link IStorageIndex} that can translate generic {@link KeyDelta} instances to a more useful
 * delta class. For this, the specific subtype {@code T} of {@link IIndexDelta} must be declared when implementing
 * this interface.
 */
public interface IDeltaTranslatingIndex<T extends IIndexDelta> {

	/**
	 * Converts a key delta to the specific type {@code T}.
	 *
	 * @throws StorageException
	 * 		when reading from storage fails.
	 */
	@NonNull T resolveDelta(@NonNull KeyDelta delta) throws StorageException;

	/**
	 * Returns the subtype of {@link IIndexDelta} declared as generic type argument. This uses reflection and should
	 * thus not be used in hot paths.
	 */
	static Class<? extends IIndexDelta> getDeltaClass(Class<? extends IStorageIndex> indexType) {
		// A parameterized delta type such as Foo<Bar> is reduced to its raw class Foo before the
		// subtype check.
		Type deltaType = getDeltaType(indexType);
		if (deltaType instanceof ParameterizedType) {
			deltaType = ((ParameterizedType) deltaType).getRawType();
		}
		if ((deltaType instanceof Class<?>) && IIndexDelta.class.isAssignableFrom((Class<?>) deltaType)) {
			return ((Class<?>) deltaType).asSubclass(IIndexDelta.class);
		}
		// Reached for type variables or wildcards that cannot be reduced to a concrete IIndexDelta
		// class.
		throw new IllegalStateException("Expected subtype of %s but got %s".formatted(IIndexDelta.class, deltaType));
	}

	static Type getDeltaType(Class<? extends IStorageIndex> indexType) {
		// Indexes that do not translate deltas fall back to the generic KeyDelta.
		if (!IDeltaTranslatingIndex.class.isAssignableFrom(indexType)) {
			return KeyDelta.class;
		}
		Map<TypeVariable<?>, Type> implementedInterfaces =
				TypeUtils.getTypeArguments(indexType, IDeltaTranslatingIndex.class);
		// Resolves the type argument that indexType, possibly through superclasses, binds to T of
		// this interface.
		Type deltaType = implementedInterfaces.get(IDeltaTranslatingIndex.class.getTypeParameters()[0]);

		Class<?> genericDeltaType = switch (deltaType) {
			// A null argument means a raw implementation with T left unbound; Object then fails
			// the subtype check below.
			case null -> Object.class;
			case ParameterizedType parameterizedType -> (Class) parameterizedType.getRawType();
			case Class<?> c -> c;
			default -> throw new IllegalStateException("Unexpected type: " + deltaType);
		};
		if (!IIndexDelta.class.isAssignableFrom(genericDeltaType)) {
			throw new IllegalStateException("Expected subtype of %s but got %s".formatted(IIndexDelta.class, deltaType));
		}
		// Declaring the marker interface or KeyDelta itself as T is rejected, because it would
		// translate to no more specific type.
		if (IIndexDelta.class.equals(genericDeltaType)) {
			throw new IllegalStateException("%s must not implement IDeltaTranslatingIndex<IIndexDelta>".formatted(indexType));
		}
		if (KeyDelta.class.equals(genericDeltaType)) {
			throw new IllegalStateException("%s must not implement IDeltaTranslatingIndex<KeyDelta>".formatted(indexType));
		}
		return deltaType;
	}

}
