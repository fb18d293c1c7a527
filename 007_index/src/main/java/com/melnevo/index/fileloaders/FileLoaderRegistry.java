package com.melnevo.index.fileloaders;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides file loaders for the required extensions.
 */
public class FileLoaderRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** File loaders for specific file extensions. */
	private final Map<String, Class<? extends IFileLoader>> fileLoaders = new HashMap<>();

	/** Get the one and only instance of the registry. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Find all file loaders on classpath and register them. */
	private FileLoaderRegistry() {
		// Only classes recorded by the class index at build time are found; annotated classes not
		// recorded that way are not registered.
		Iterable<Class<?>> fileLoaderClasses = ClassIndexUtils.getAnnotated(FileLoader.class);

		for (Class<?> fileLoaderClass : fileLoaderClasses) {
			// Classes that do not implement the interface are logged and left out, not registered.
			if (IFileLoader.class.isAssignableFrom(fileLoaderClass)) {
				FileLoader fileLoaderAnnotation = fileLoaderClass.getAnnotation(FileLoader.class);
				registerFileLoader(fileLoaderAnnotation.extension(), fileLoaderClass.asSubclass(IFileLoader.class));
			} else {
				LOGGER.error("Expecting " + fileLoaderClass + " to implement " + IFileLoader.class);
			}
		}
	}

	/** Register a file loader for the given extension. */
	private void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		// Extensions are stored in lower case, and lookup lowercases too, so "CSV" and "csv" map
		// to the same loader. Registering the same extension twice fails the assertion.
		extension = extension.toLowerCase();
		if (fileLoaders.containsKey(extension)) {
			CCSMAssert.fail("Another file loader has been registered for extension '" + extension + "':"
					+ fileLoaders.get(extension).getName());
		}

		fileLoaders.put(extension, loaderClass);
	}

	/** Get file loader class for given extension. */
	private Class<? extends IFileLoader> getFileLoader(String extension) {
		return fileLoaders.get(extension.toLowerCase());
	}

	/** Returns the matching file loader for the given file. */
	public IFileLoader getFileLoader(File file, Logger logger) throws ReflectiveOperationException {
		try {
			String fileExtension = FileSystemUtils.getFileExtension(file);
			// A file without an extension throws NullPointerException here instead of returning
			// null.
			Class<? extends IFileLoader> loaderClass = getFileLoader(Objects.requireNonNull(fileExtension));
			if (loaderClass != null) {
				// Loaders need a public no-argument constructor. A fresh instance is created on
				// every call.
				return loaderClass.getDeclaredConstructor().newInstance();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("Could not instantiate loader.", e);
		}
		// This is reached both when no loader is registered and when instantiation fails, so the
		// second case logs two errors.
		logger.error("Could not find a loader for file: " + file);
		return null;
	}
}
