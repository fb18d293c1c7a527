/*
 * Adds a metricOverrides list field to the serialized system quality overview slide parameters and
 * fills it in for existing instances. The class declaration gets the field only if it lacks it.
 * Each instance whose value is missing or the integer 0 then receives the handle of a newly
 * created empty ArrayList entity, and instances with any other value keep it.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion177MetricOverridesSystemQualitySlide extends ReportSlideMigratorBase {

	private static final String SYSTEM_QUALITY_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide$SystemQualityOverviewSlideParameters";
	private static final String METRIC_OVERRIDES = "metricOverrides";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass serializedParameterClass = entityPool.findClass(SYSTEM_QUALITY_PARAMETER_CLASS);
		// Checking containsField first keeps a second run from declaring the field twice.
		if (serializedParameterClass != null && !serializedParameterClass.containsField(METRIC_OVERRIDES)) {
			serializedParameterClass.addField(
					new SerializedObjectField(METRIC_OVERRIDES, SerializedObjectField.LIST_TYPE));
		}

		for (SerializedObject slideParameters : SerializedEntityUtils.findInstancesOf(entityPool.findClass(
				SYSTEM_QUALITY_PARAMETER_CLASS), entityPool)) {
			Object fieldValue = slideParameters.getFieldValue(METRIC_OVERRIDES);
			// Null and 0 both count as unset; any other value is taken as an existing list and
			// left alone, so running again does not replace it.
			if (fieldValue != null && !Integer.valueOf(0).equals(fieldValue)) {
				continue;
			}

			// A separate create call runs for each unset instance, so each instance gets its own
			// empty list entity.
			slideParameters.setFieldValue(METRIC_OVERRIDES,
					SerializationMigrationUtils.createSerializedArrayListObject(CollectionUtils.emptyList(),
							entityPool).getHandle());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V177;
	}
}
