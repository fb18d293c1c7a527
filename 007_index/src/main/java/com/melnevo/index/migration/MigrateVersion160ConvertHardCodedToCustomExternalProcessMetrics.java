/*
 * Replaces the separate count, time and assessment fields of serialized ExternalProcessStepInfo
 * objects with two HashMap fields, numericMetrics and assessmentMetrics. migrateValue lets through
 * unchanged every value whose key is not a non-code entry or whose pool lacks the info class.
 * Otherwise it parses the value and hands every info instance to migrateExternalProcessStepInfos.
 * That method first reads all old values into per-info maps, then removes the old fields from the
 * instances and the class, adds the new map fields, and finally attaches a new map entity to each
 * info. The maps are built as real Java HashMaps, serialized into a temporary pool and copied into
 * the value's pool. The pool is then serialized back into the new value.
 */
package com.melnevo.index.migration;

import com.google.common.collect.Iterables;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils.WrappedHandle;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Converts hard-coded metrics of external process step infos to custom metrics.
 */
@ThreadSafe
public class MigrateVersion160ConvertHardCodedToCustomExternalProcessMetrics
		extends BranchBasedStoreBatchMigratorBase {

	/**
	 * The old field names also serve as the map keys, so the new maps hold the entries "count",
	 * "time" and "assessment".
	 */
	private static final String PREDEFINED_COUNT_METRIC_FIELD = "count";
	private static final String PREDEFINED_TIME_METRIC_FIELD = "time";
	private static final String PREDEFINED_ASSESSMENT_METRIC_FIELD = "assessment";
	private static final String NUMERIC_METRICS_FIELD = "numericMetrics";
	private static final String ASSESSMENT_METRICS_FIELD = "assessmentMetrics";

	protected MigrateVersion160ConvertHardCodedToCustomExternalProcessMetrics() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V160, true);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		try {
			// Only entries stored under non-code metrics keys are migrated
			String keyString = StringUtils.bytesToString(key);
			// This is a plain substring test on the decoded key; such values are returned without
			// being parsed.
			if (!keyString.contains("##-non-code-/")) {
				// Return raw value for all other entries
				return value;
			}

			// A parse failure raises IOException, which is wrapped in a StorageException that
			// names the key.
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
			SerializedClass infoClass = entityPool.findClass("com.melnevo.index.external.ExternalProcessStepInfo");

			// Skip entities which do not have this class
			if (infoClass == null) {
				// The original bytes are returned, so values without step infos are not
				// re-serialized.
				return value;
			}

			List<SerializedObject> infos = SerializedEntityUtils.findInstancesOf(infoClass, entityPool);

			migrateExternalProcessStepInfos(infos, infoClass, entityPool);
			// The whole modified pool, starting from its root entities, is written back as the
			// migrated value.
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Can't deserialize value object for key " + Arrays.toString(key), e);
		}
	}

	/**
	 * Takes all objects of the type "ExternalProcessStepInfo" and creates a serialized HashMap of numeric metrics
	 * and a HashMap of assessment metrics as fields for each of them. These maps are filled with the values from the
	 * "count" and "time" fields and the "assessment" field. Finally, the "assessment", "count" and "time" fields are
	 * removed and the "numericMetrics" and "assessmentMetrics" fields are added.
	 */
	@SuppressWarnings("unchecked")
	private static void migrateExternalProcessStepInfos(List<SerializedObject> infos, SerializedClass infoClass,
			SerializedEntityPool entityPool) throws IOException, StorageException {

		// Both maps are filled for every info before any field is removed, because the readers
		// below need the old fields. The maps are keyed by identity, so two infos with equal
		// contents still keep separate entries.
		IdentityHashMap<SerializedObject, HashMap<String, Number>> numericMetricsForInfos = new IdentityHashMap<>(
				infos.size());
		for (SerializedObject info : infos) {
			numericMetricsForInfos.put(info, getHardCodedNumericMetricsAsMap(entityPool, info));
		}
		// Assessment maps hold a WrappedHandle around the existing assessment object rather than a
		// plain Java value.
		IdentityHashMap<SerializedObject, HashMap<String, SerializationMigrationUtils.WrappedHandle>> assessmentMetricsForInfos = new IdentityHashMap<>(
				infos.size());
		for (SerializedObject info : infos) {
			assessmentMetricsForInfos.put(info, getHardCodedAssessmentMetricsAsMap(entityPool, info));
		}

		// The values are removed from each instance and the fields from the class description, so
		// instances and schema agree on the field set.
		for (SerializedObject info : infos) {
			info.removeFieldValue(PREDEFINED_COUNT_METRIC_FIELD);
			info.removeFieldValue(PREDEFINED_ASSESSMENT_METRIC_FIELD);
			info.removeFieldValue(PREDEFINED_TIME_METRIC_FIELD);
		}

		infoClass.removeField(PREDEFINED_COUNT_METRIC_FIELD);
		infoClass.removeField(PREDEFINED_ASSESSMENT_METRIC_FIELD);
		infoClass.removeField(PREDEFINED_TIME_METRIC_FIELD);

		// Both new fields are declared with java.util.HashMap's class name in JVM notation, which
		// matches the maps built by getCustomMapAsSerializedEntity.
		infoClass.addField(new SerializedObjectField(NUMERIC_METRICS_FIELD,
				SerializedObjectField.createJvmNotationFromPlainClassName(HashMap.class.getName())));
		infoClass.addField(new SerializedObjectField(ASSESSMENT_METRICS_FIELD,
				SerializedObjectField.createJvmNotationFromPlainClassName(HashMap.class.getName())));

		for (SerializedObject info : infos) {
			HashMap<String, Number> numericMetrics = numericMetricsForInfos.get(info);
			// Each info gets its own freshly copied map entity, and the info field stores that
			// entity's handle.
			SerializedEntityBase numericMetricsEntity = getCustomMapAsSerializedEntity(numericMetrics, entityPool);
			info.setFieldValue(NUMERIC_METRICS_FIELD, numericMetricsEntity.getHandle());

			HashMap<String, WrappedHandle> assessmentMetrics = assessmentMetricsForInfos.get(info);
			// The cast lets the WrappedHandle map pass through the Serializable-typed parameter;
			// it is the cast the unchecked suppression on this method covers.
			SerializedEntityBase assessmentMetricsEntity = getCustomMapAsSerializedEntity(
					(HashMap<String, ? extends Serializable>) assessmentMetrics, entityPool);
			info.setFieldValue(ASSESSMENT_METRICS_FIELD, assessmentMetricsEntity.getHandle());
		}
	}

	private static HashMap<String, Number> getHardCodedNumericMetricsAsMap(SerializedEntityPool entityPool,
			SerializedObject externalProcessStepInfo) throws IOException {
		HashMap<String, Number> hardCodedNumericMetrics = new HashMap<>();

		int count;
		// The count field is a handle to a boxed count object, not the number itself.
		int countHandle = (int) externalProcessStepInfo.getFieldValue(PREDEFINED_COUNT_METRIC_FIELD);
		if (countHandle == 0) {
			// A handle of 0 is the empty reference; such infos are counted once
			count = 1;
		} else {
			// A non-zero handle is resolved, and the count is read from the object's "value"
			// field; a handle whose object holds 5 gives count 5.
			SerializedObject countObject = entityPool.getEntity(countHandle, SerializedObject.class);
			count = (int) countObject.getFieldValue("value");
		}
		hardCodedNumericMetrics.put(PREDEFINED_COUNT_METRIC_FIELD, count);

		// Time is stored directly as a double, so no pool lookup is needed. An info with count
		// handle 0 and time 2.5 yields {"count"=1, "time"=2.5}.
		double time = (double) externalProcessStepInfo.getFieldValue(PREDEFINED_TIME_METRIC_FIELD);
		hardCodedNumericMetrics.put(PREDEFINED_TIME_METRIC_FIELD, time);

		return hardCodedNumericMetrics;
	}

	/**
	 * Get the predefined assessment field.
	 */
	private static HashMap<String, WrappedHandle> getHardCodedAssessmentMetricsAsMap(
			SerializedEntityPool entityPool, SerializedObject externalProcessStepInfo)
			throws IOException {

		HashMap<String, WrappedHandle> hardCodedAssessmentMetrics = new HashMap<>();
		// The assessment field is a handle; the referenced assessment object is wrapped rather
		// than copied.
		Integer assessmentHandle = (Integer) externalProcessStepInfo
				.getFieldValue(PREDEFINED_ASSESSMENT_METRIC_FIELD);

		SerializedObject serializedAssessment = entityPool.getEntity(assessmentHandle,
				SerializedObject.class);
		hardCodedAssessmentMetrics.put(PREDEFINED_ASSESSMENT_METRIC_FIELD,
				WrappedHandle.of(serializedAssessment));

		return hardCodedAssessmentMetrics;
	}

	/**
	 * Serialize the {@code customMetrics} map into a separate entity pool to get the equivalent serialized
	 * entity for the map object.
	 */
	private static SerializedEntityBase getCustomMapAsSerializedEntity(
			HashMap<String, ? extends Serializable> customMetrics, SerializedEntityPool entityPool) throws IOException {
		// Standard Java serialization of the map gives a pool whose single root is the map.
		// getOnlyElement throws if there is not exactly one root. The root is then copied into the
		// target pool, and the copy, not the temporary entity, is returned.
		SerializedEntityPool temporaryPool = SerializedEntityParser
				.parse(SerializationUtils.serializeToByteArray(customMetrics));
		SerializedEntityBase temporaryEntity = Iterables.getOnlyElement(temporaryPool.getRootEntities());
		return SerializationMigrationUtils.copy(temporaryPool, temporaryEntity, entityPool);
	}

}
