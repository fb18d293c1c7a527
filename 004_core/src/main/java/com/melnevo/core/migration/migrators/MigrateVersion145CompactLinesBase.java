package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates coverage representations from {@link java.util.HashSet} to
 * {@link CompactLines}. This happens by converting the std lib {@link java.util.BitSet} to a
 * {@link CompactLines} bit-map during migration.
 */
@ThreadSafe
public abstract class MigrateVersion145CompactLinesBase extends BranchBasedStoreBatchMigratorBase {

	/** {@code LineCoverageInfo} contains line coverage per file. Its line sets are {@link HashSet}s. */
	private static final String LINE_COVERAGE_INFO_CLASS = "org.solmerio.engine.sourcecode.coverage.LineCoverageInfo";

	/** A compact {@link BitSet} representation. */
	private static final String COMPACT_LINES_CLASS = "org.solmerio.lib.commons.collections.CompactLines";

	/** {@code MultiFileRangeCoverageInfo} contains the coverage of multiple files. */
	private static final String MULTI_FILE_RANGE_COVERAGE_CLASS = "org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo";

	/** Constructor. */
	protected MigrateVersion145CompactLinesBase() {
		// Targets version 145; the flag is passed through to the batch migrator base.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V145, true);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			// The whole value is parsed, rewritten and re-serialized, so a parse failure surfaces
			// as a StorageException for this key.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

			migrateLineCoverageInfos(entityPool);
			migrateMultiFileRangeCoverageInfos(entityPool);

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Migrates {@link LineCoverageInfo#fullyCoveredLines}, {@link LineCoverageInfo#partiallyCoveredLines}, and
	 * {@link LineCoverageInfo#uncoveredLines} to be CompactLines instead of HashSets.
	 */
	private static void migrateLineCoverageInfos(SerializedEntityPool entityPool) throws IOException {
		SerializedClass lineCoverageInfoClass = entityPool.findClass(LINE_COVERAGE_INFO_CLASS);
		if (lineCoverageInfoClass == null) {
			return;
		}

		migrateHashSetField(entityPool, lineCoverageInfoClass, "fullyCoveredLines");
		migrateHashSetField(entityPool, lineCoverageInfoClass, "partiallyCoveredLines");
		migrateHashSetField(entityPool, lineCoverageInfoClass, "uncoveredLines");

		// These classes are removed only if unused, since other entities in the same value may
		// still reference HashSet or Integer.
		entityPool.removeClassIfUnused("java.util.HashSet");
		entityPool.removeClassIfUnused("java.lang.Integer");
		entityPool.removeClassIfUnused("java.lang.Number");
	}

	/**
	 * Migrates a field from HashSet type to CompactLines type.
	 * <p>
	 * Reads the old values, converts them to {@link CompactLines} values and adds it to the class as a
	 * new field.
	 */
	private static void migrateHashSetField(SerializedEntityPool entityPool, SerializedClass lineCoverageInfoClass,
			String fieldName) throws IOException {
		// Looks the class up or creates it once per pool, so repeated calls for the three fields
		// share one class handle.
		int compactLinesClass = getOrCreateCompactLinesClass(entityPool);

		String tempFieldName = "tmp" + fieldName;
		// The old HashSet field is renamed first so the new CompactLines field can take the
		// original name while the old handles can still be read.
		lineCoverageInfoClass.renameField(fieldName, tempFieldName);
		lineCoverageInfoClass.addField(new SerializedObjectField(fieldName,
				SerializedObjectField.createJvmNotationFromPlainClassName(COMPACT_LINES_CLASS)));

		List<SerializedObject> coverageInfos = SerializedEntityUtils.findInstancesOf(lineCoverageInfoClass,
				entityPool);
		for (SerializedObject coverageInfo : coverageInfos) {
			Integer hashSetHandle = (Integer) coverageInfo.getFieldValue(tempFieldName);
			BitSet bitSet = convertHashSetToBitSetAndRemove(entityPool, hashSetHandle);

			coverageInfo.setFieldValue(fieldName, createCompactLines(bitSet, compactLinesClass, entityPool).getHandle());
		}
		// The temporary field is dropped only after every instance has been converted, because its
		// values are needed until then.
		new SerializedClassFieldMigrator(entityPool).removeField(LINE_COVERAGE_INFO_CLASS, tempFieldName);
	}

	/** Adds or finds an existing CompactLines class to the class pool. */
	private static int getOrCreateCompactLinesClass(SerializedEntityPool entityPool) {
		SerializedClass compactLinesClass = entityPool.findClass(COMPACT_LINES_CLASS);
		if (compactLinesClass == null) {
			// Creates the class with serial version 1 and flag byte 3, which must match what the
			// CompactLines deserializer expects.
			compactLinesClass = new SerializedClass(COMPACT_LINES_CLASS, 1L, (byte) 3,
					entityPool);
		}
		return compactLinesClass.getHandle();
	}

	/**
	 * Migrates the {@code IntList} values held by {@code MultiFileRangeCoverageInfo} to CompactLines.
	 *
	 * @see #getIntListAsBitSet(Integer, SerializedEntityPool)
	 */
	private static void migrateMultiFileRangeCoverageInfos(SerializedEntityPool entityPool) throws IOException {
		SerializedClass multiFileRangeCoverageClass = entityPool.findClass(MULTI_FILE_RANGE_COVERAGE_CLASS);
		if (multiFileRangeCoverageClass == null) {
			return;
		}
		int compactLinesClass = getOrCreateCompactLinesClass(entityPool);

		List<SerializedObject> multiFileRangeCoverages = SerializedEntityUtils
				.findInstancesOf(multiFileRangeCoverageClass, entityPool);
		for (SerializedObject multiFileRangeCoverage : multiFileRangeCoverages) {
			// Only the first field set is scanned, and every Integer in its pre-field data is
			// treated as an IntList handle and replaced in place by a CompactLines handle.
			SerializedClassValues fieldSet = multiFileRangeCoverage.getFieldSet(0);
			List<Object> preFieldData = fieldSet.getPreFieldData();

			for (int i = 0; i < preFieldData.size(); i++) {
				Object preFieldValue = preFieldData.get(i);
				if (preFieldValue instanceof Integer) {
					Integer intListHandle = (Integer) preFieldValue;

					BitSet bitSet = getIntListAsBitSet(intListHandle, entityPool);
					SerializedObject compactLines = createCompactLines(bitSet, compactLinesClass, entityPool);
					preFieldData.set(i, compactLines.getHandle());
				}
			}
		}

		entityPool.removeClassIfUnused("org.solmerio.lib.commons.collections.IntList");
		entityPool.removeClassIfUnused("org.solmerio.lib.commons.collections.ManagedIntArray");
		entityPool.removeClassIfUnused("[I");
	}

	/**
	 * Converts an {@code IntList} to a {@link BitSet}.
	 * <p>
	 * {@code IntList} contains a list of integer values stored in an integer array field. For instance:
	 *
	 * <pre>
	 * IntList [size=4, array=org.solmerio.lib.commons.collections.ManagedIntArray[2, 3, 4, 5]]
	 * </pre>
	 *
	 */
	private static BitSet getIntListAsBitSet(Integer intListHandle, SerializedEntityPool entityPool) throws IOException {
		SerializedObject intList = entityPool.getEntity(intListHandle, SerializedObject.class);

		Integer size = (Integer) intList.getFieldValue("size");
		Integer arrayHandle = (Integer) intList.getFieldValue("array");
		SerializedArrayObject array = entityPool.getEntity(arrayHandle, SerializedArrayObject.class);

		BitSet bitSet = new BitSet();
		// Reads only the first size entries, because the backing array may be longer than the
		// list. For the example above, size 4 gives bits 2, 3, 4 and 5.
		for (int i = 0; i < size; i++) {
			Integer line = (Integer) array.getValue(i);
			bitSet.set(line);
		}

		// Only the IntList itself is removed here; the array and its classes are cleaned up later
		// through removeClassIfUnused.
		entityPool.removeEntity(intList);

		return bitSet;
	}

	/** Creates a new {@link CompactLines} object. */
	private static @NonNull SerializedObject createCompactLines(BitSet bitSet, int compactLinesClass,
			SerializedEntityPool entityPool) {
		// The BitSet byte array is little-endian and drops trailing zero bytes. An empty set gives
		// zero bytes, and lines {2,3} give the single byte 0x0C.
		byte[] compactLinesAsBitArray = bitSet.toByteArray();
		SerializedClassValues fieldSet = new SerializedClassValues(compactLinesAsBitArray.length);
		fieldSet.appendData(compactLinesAsBitArray, true);
		return new SerializedObject(compactLinesClass, List.of(fieldSet), entityPool);
	}

	/**
	 * Converts a std lib {@link HashSet} to a {@link BitSet} and removes the set and its contained values from the
	 * pool.
	 * <p>
	 * The set's elements are read from the pre-field data of its first field set; each element is an object whose
	 * {@code value} field holds the line number.
	 */
	private static BitSet convertHashSetToBitSetAndRemove(SerializedEntityPool entityPool, Integer hashSetHandle)
			throws IOException {
		SerializedObject hashSetObject = entityPool.getEntity(hashSetHandle, SerializedObject.class);
		BitSet bitSet = new BitSet();
		SerializedClassValues fieldSets = hashSetObject.getFieldSet(0);
		for (Object data : fieldSets.getPreFieldData()) {
			// Entries that are not Integers are skipped, because they are not handles to set
			// elements.
			if (!(data instanceof Integer)) {
				continue;
			}
			SerializedEntityBase containedElement = entityPool.getEntity((Integer) data, SerializedEntityBase.class);
			if (containedElement instanceof SerializedObject) {
				SerializedObject containedInt = (SerializedObject) containedElement;
				Integer value = (Integer) containedInt.getFieldValue("value");
				bitSet.set(value);
				// Each boxed Integer is removed once it has been read, so removeClassIfUnused can
				// later drop java.lang.Integer.
				entityPool.removeEntity(containedInt);
			}
		}
		entityPool.removeEntity(hashSetObject);

		return bitSet;
	}

}
