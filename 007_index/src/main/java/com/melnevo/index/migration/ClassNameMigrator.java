package com.melnevo.index.migration;

import java.io.IOException;
import java.io.Serializable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manages the class names for the results stored in the index at every release.
 * <p>
 * This class can be used to rename the classes referenced from a serialized
 * blob in two steps: $originalName -&gt; intermediateName -&gt; $currentName
 */
public class ClassNameMigrator {

	/**
	 * Intermediate classes live under this prefix, and the serialize and deserialize checks use it
	 * to tell intermediate names from stored names.
	 */
	private static final String MELNEVO_MIGRATION_PACKAGE_PREFIX = "com.melnevo.index.migration";

	/** Maps original to intermediate class names. */
	private final PairList<String, String> intermediateClasses = new PairList<>();

	/** Maps original class names to other classes (e.g. contents of json files). */
	private final PairList<String, String> unmigratedClasses = new PairList<>();

	/** Maps original to by-reference serializable classes. */
	private final PairList<String, String> migratedClasses = new PairList<>();

	/**
	 * Registers a new migrated class, i.e. one that in the respective release was
	 * still serialized as a whole instead of by-reference.
	 *
	 * @param currentClassName
	 *            The class name to be used when serializing results by reference.
	 */
	public void registerMigratedClass(String currentClassName, Class<?> intermediateClass) {
		migratedClasses.add(currentClassName, intermediateClass.getName());
	}

	/**
	 * Registers a new unmigrated class.
	 *
	 * @param unmigratedClass
	 *            A class that was always serialized by-reference but not migrated
	 *            because it is not used for result serialization. We keep the
	 *            original name for easier analysis of migration results and it
	 *            should not be too unstable as long as it is not a high-level
	 *            involved class.
	 */
	public void registerUnmigratedClass(String unusedClassName, Class<?> unmigratedClass) {
		unmigratedClasses.add(unusedClassName, unmigratedClass.getName());
	}

	/**
	 * Registers an intermediate class whose simple name must end with the simple
	 * name of the given original class.
	 *
	 * @param originalClassName
	 *            The fully qualified original class name.
	 */
	public void registerIntermediateClass(String originalClassName, Class<?> intermediateClass) {
		// Takes the last part after '.' and then after '$', so nested classes compare by their
		// innermost simple name. Example: "a.b.Outer$Inner" gives "Inner".
		String originalSimpleClassName = StringUtils.getLastPart(StringUtils.getLastPart(originalClassName, '.'),
				'$');
		// Makes sure the intermediate class keeps the original simple name as a suffix, so the
		// stored name can still be traced back.
		CCSMAssert.isTrue(intermediateClass.getSimpleName().endsWith(originalSimpleClassName),
				intermediateClass + " does not end with " + originalSimpleClassName);

		intermediateClasses.add(originalClassName, intermediateClass.getName());
	}

	/**
	 * Renames all original class names in the pool to their intermediate names.
	 */
	public void renameToIntermediateNames(SerializedEntityPool entities) {
		// Stored names are mapped to their intermediate classes before deserialization. Migrated
		// classes are not renamed here.
		for (Pair<String, String> intermediatePair : intermediateClasses) {
			entities.renameClass(intermediatePair.getFirst(), intermediatePair.getSecond());
		}

		for (Pair<String, String> unmigratedClassPair : unmigratedClasses) {
			entities.renameClass(unmigratedClassPair.getFirst(), unmigratedClassPair.getSecond());
		}
	}

	/**
	 * Serializes the given object and renames all respective classes to their
	 * migrated class names.
	 */
	public byte[] serialize(Serializable value) throws StorageException {
		try {
			byte[] originalSerialized = SerializationUtils.serializeToByteArray(value);
			SerializedEntityPool entityPool = SerializedEntityParser.parse(originalSerialized);
			// Before the rename, every non-Java class must lie in the migration package, so every
			// class written out has a registered mapping.
			entityPool.assertAllPlainClassNamesMatch(
					o -> isJavaType(o) || o.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during serialization before rename");
			renameToSerializableNames(entityPool);
			// After the rename no class may stay in the migration package, or an intermediate name
			// would end up in stored data.
			entityPool.assertAllPlainClassNamesMatch(
					o -> isJavaType(o) || !o.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during serialization after rename");

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Non-Java classes must always pass the prefix checks, so this lets these names through on
	 * their own.
	 */
	private static boolean isJavaType(String className) {
		// classes in the java package
		return className.startsWith("java.")
				// primitive types and arrays of them
				|| className.matches("\\[*[A-Z]");
	}

	/**
	 * Renames all classes in the pool to the names that should be used for
	 * serialization in the current version.
	 */
	private void renameToSerializableNames(SerializedEntityPool entities) {
		// Reverses both mapping lists, so intermediate and migrated classes go back to their
		// stored names.
		for (Pair<String, String> intermediatePair : intermediateClasses) {
			entities.renameClass(intermediatePair.getSecond(), intermediatePair.getFirst());
		}

		for (Pair<String, String> classPair : migratedClasses) {
			entities.renameClass(classPair.getSecond(), classPair.getFirst());
		}
	}

	/**
	 * Deserializes the given raw data and restores the correct class names. Before
	 * returning, we ensure that the migrated class names are not present anymore so
	 * that the deserialized object is logically without flaw.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T deserialize(byte[] serialized) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(serialized);
			renameToIntermediateNames(entityPool);
			entityPool.assertAllPlainClassNamesMatch(
					o -> isJavaType(o) || o.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX),
					"Class name not allowed during deserialization after rename");
			// Rebuilds the objects from the renamed pool. This fails with ClassNotFoundException
			// if an intermediate class is not on the classpath.
			return (T) SerializationMigrationUtils.serializeRootEntities(entityPool);
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns the class name that is used to represent the given class during
	 * serialization in this version.
	 */
	public String getSerializedClassName(Class<?> clazz) {
		String className = clazz.getName();
		// Intermediate mappings are searched before migrated ones. A class with no mapping keeps
		// its own name.
		for (Pair<String, String> pair : intermediateClasses) {
			if (pair.getSecond().equals(className)) {
				return pair.getFirst();
			}
		}

		for (Pair<String, String> pair : migratedClasses) {
			if (pair.getSecond().equals(className)) {
				return pair.getFirst();
			}
		}
		return className;
	}

}
