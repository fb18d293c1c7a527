/*
 * Restructures stored metric assessments in the slide-render-data store for storage version 170.
 * migrate registers a MetricDirectorySchemaEntry class and adds a schemaEntry reference field to
 * MetricAssessment. For each stored assessment it then builds a schema entry from the old name,
 * description, aggregation, properties and valueType values and links it by handle. Only after
 * that are those fields, plus stringValue and formattedTextValue, removed. The order matters:
 * values are read before their fields are dropped, and schemaEntry exists before it is written.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 170.
 * <p>
 * Migrates the MetricAssessment class to include a MetricDirectorySchemaEntry instead of the individual fields.
 */
@ThreadSafe
public class MigrateVersion170SlidesMetricAssessment extends SerializedValueMigratorBase {

	protected MigrateVersion170SlidesMetricAssessment() {
		super(true);
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V170;
	}

	@Override
	public String getStoreName() {
		return "slide-render-data";
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		SerializedClass metricAssessmentClass = entityPool
				.findClass("com.melnevo.index.metrics.assessment.MetricAssessment");
		// A store that never held a MetricAssessment has nothing to migrate, and returning here
		// also means the schema entry class is not created in it.
		if (metricAssessmentClass == null) {
			return;
		}

		// Only the class handle is kept, because each schema entry object built in the loop is
		// created from it. The six fields listed here are the ones the loop fills.
		int schemaEntryClassHandle = entityPool.getOrCreateClass(
				"com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry",
				new SerializedFieldBase[] { new SerializedObjectField("name", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("description", SerializedObjectField.STRING_TYPE),
						new SerializedObjectField("aggregation",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation")),
						new SerializedObjectField("properties",
								SerializedObjectField.createJvmNotationFromPlainClassName("java.util.EnumSet")),
						new SerializedObjectField("valueType",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.core.metrics.values.EMetricValueType")),
						new SerializedObjectField("dynamicMetricComputation",
								SerializedObjectField.createJvmNotationFromPlainClassName(
										"com.melnevo.core.analysis.configuration.IDynamicMetricComputation")) })
				.getHandle();

		// The reference field is added before the loop, so setFieldValue on each assessment has a
		// schemaEntry slot to write into.
		metricAssessmentClass.addField(new SerializedObjectField("schemaEntry",
				SerializedObjectField.createJvmNotationFromPlainClassName(
						"com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry")));

		List<SerializedObject> metricAssessments = SerializedEntityUtils.findInstancesOf(metricAssessmentClass,
				entityPool);

		for (SerializedObject metricAssessment : metricAssessments) {
			// These are raw serialized values passed straight to the new entry, so they keep their
			// stored form.
			Object name = metricAssessment.getFieldValue("name");
			Object description = metricAssessment.getFieldValue("description");
			Object aggregation = metricAssessment.getFieldValue("aggregation");
			Object properties = metricAssessment.getFieldValue("properties");
			Object valueType = metricAssessment.getFieldValue("valueType");

			List<SerializedClassValues> classValuesList = Collections
					.singletonList(new SerializedClassValues(1));

			// Each assessment gets its own new schema entry in the pool; entries are not shared,
			// even between assessments with equal names.
			SerializedObject schemaEntry = new SerializedObject(schemaEntryClassHandle, classValuesList, entityPool);
			schemaEntry.setFieldValue("name", name);
			schemaEntry.setFieldValue("description", description);
			schemaEntry.setFieldValue("aggregation", aggregation);
			schemaEntry.setFieldValue("properties", properties);
			schemaEntry.setFieldValue("valueType", valueType);
			// dynamicMetricComputation has no counterpart among the old fields, so it is set to 0
			// rather than copied.
			schemaEntry.setFieldValue("dynamicMetricComputation", 0);

			// The assessment stores the entry's handle, not the object itself, the same way
			// slideParameters refers to its object elsewhere.
			metricAssessment.setFieldValue("schemaEntry", schemaEntry.getHandle());
		}

		// Fields are removed only after the loop, because dropping them earlier would lose the
		// values copied above. stringValue and formattedTextValue are dropped without being copied
		// anywhere.
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "name");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "description");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "aggregation");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "properties");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "valueType");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "stringValue");
		fieldMigrator.removeField("com.melnevo.index.metrics.assessment.MetricAssessment", "formattedTextValue");
	}
}
