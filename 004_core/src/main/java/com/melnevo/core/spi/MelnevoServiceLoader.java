package com.melnevo.core.spi;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ServiceConfigurationError;
import java.util.stream.Stream;

/**
 * Loads implementations of {@link IMelnevoService} found in the class index, as an alternative to
 * {@link java.util.ServiceLoader}. Classes annotated with {@link Vetoed} are skipped.
 */
public class MelnevoServiceLoader {

    /**
     * @throws ServiceConfigurationError if there are no or multiple services of the requested type
     */
    public static <T extends IMelnevoService> T loadExactlyOne(Class<T> clazz) throws ServiceConfigurationError {
        // reduce calls the accumulator only when a second element exists, so two implementations
        // throw at once, naming the first two found. An empty stream gives an empty Optional,
        // which becomes the "no implementations" error.
        return loadAll(clazz).reduce((t1, t2) -> {
            throw new ServiceConfigurationError(
                    "Found multiple implementations (%s, %s) of %s on the classpath!"
                            .formatted(t1.getClass(), t2.getClass(), clazz));
        }).orElseThrow(() -> new ServiceConfigurationError(
                "Found no implementations of %s!".formatted(clazz)));
    }

    /**
     * Will throw a <code>ServiceConfigurationError</code> if one of the loaded service classes has no non-private
     * no-args constructor.
     */
    public static <T extends IMelnevoService> Stream<T> loadAll(Class<T> clazz) throws ServiceConfigurationError {
        // The stream is lazy: instances are created, and constructor errors thrown, only when it
        // is consumed.
        return getConcreteSubclasses(clazz).map(MelnevoServiceLoader::getInstance);
    }

    private static <T extends IMelnevoService> Stream<Class<? extends T>> getConcreteSubclasses(Class<T> clazz) {
        // Starts from all indexed concrete subclasses of the marker interface, drops vetoed ones,
        // then keeps only those assignable to the requested type.
        return ClassIndexUtils.getConcreteSubclasses(IMelnevoService.class).filter(
                        c -> !c.isAnnotationPresent(Vetoed.class)).filter(clazz::isAssignableFrom)
                // the cast is checked by the filter above
                .map(c -> c.asSubclass(clazz));
    }

    private static <T extends IMelnevoService> T getInstance(Class<T> clazz) throws ServiceConfigurationError {
        try {
            // Throws NoSuchMethodException when there is no no-args constructor, which becomes a
            // ServiceConfigurationError below.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            if (Modifier.isPrivate(constructor.getModifiers())) {
                throw new ServiceConfigurationError("%s has no non-private no-args constructor".formatted(clazz));
            }
            // make non-private constructor callable
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // Also wraps exceptions thrown by the constructor itself and failures to instantiate.
            throw new ServiceConfigurationError("Failed to initialize instance of type: %s".formatted(clazz), e);
        }
    }
}
