/*
 * Adds a boolean hideTargetThreshold parameter to every stored MetricBarChartSlide. For each slide
 * instance found in the entity pool, migrate first makes sure the parameters class declares the
 * field, then sets it to false on the slide's parameters object. It then rebuilds the
 * parameterDescriptors list with a new BOOLEAN descriptor inserted and points the parameters at
 * the rebuilt list. Slides are handled one at a time, and the only state shared between iterations
 * is the class definition in the pool.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion108AddHideThresholdParameter extends ReportSlideMigratorBase {

	private static final String METRIC_BAR_CHART_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MetricBarChartSlide";
	private static final String METRIC_BAR_CHART_SLIDE_PARAMETER_CLASS =
			"com.melnevo.index.quality_report.slides.MetricBarChartSlide$MetricBarChartSlideParameters";

	private static final String HIDE_TARGET_THRESHOLD_PARAMETER_NAME = "hideTargetThreshold";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V108;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject metricBarChartSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(METRIC_BAR_CHART_SLIDE_CLASS), entityPool)) {

			// Because this runs inside the loop, it repeats for every slide, and the null and
			// containsField checks turn each repeat into a no-op. It must come before
			// setFieldValue so that the class declares the field written next.
			addParameterFieldInClass(entityPool);

			SerializedObject slideParameters =
					entityPool.getEntity((Integer) metricBarChartSlide.getFieldValue("slideParameters"),
							SerializedObject.class);

			slideParameters.setFieldValue("hideTargetThreshold", false);

			SerializedObject slideParameterDescriptorsObject =
					entityPool.getEntity((Integer) slideParameters.getFieldValue("parameterDescriptors"),
							SerializedObject.class);

			// Finds the ArrayList level in the descriptor object's class hierarchy. Its index in
			// the plain hierarchy selects the field set that holds the list's size in value 0 and
			// its element handles in the post-field data.
			SerializedClass listClass =
					SerializationMigrationUtils.findClassInHierarchy(slideParameterDescriptorsObject,
							ArrayList.class);
			SerializedClassValues fieldSets =
					slideParameterDescriptorsObject.getFieldSet(
							slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));

			SerializedObject newParameterDescriptor = createParameterDescriptorObject(entityPool,
					HIDE_TARGET_THRESHOLD_PARAMETER_NAME, "Hide target threshold", "BOOLEAN", "");
			// Index 4 places the new descriptor after the first four entries, and the hard-coded
			// size 5 below counts those four entries plus this one.
			fieldSets.getPostFieldData().add(4, newParameterDescriptor.getHandle());
			fieldSets.setValue(0, 5); // 5 is size
			// Wraps the edited field set in a new object of the same list class and repoints
			// parameterDescriptors at its handle, so nothing is written back into the old object.
			SerializedObject updatedParameterDescriptors =
					new SerializedObject(slideParameterDescriptorsObject.getClassHandle(),
							Collections.singletonList(fieldSets), entityPool);

			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());
		}
	}

	/**
	 * Adds the boolean hideTargetThreshold field to the parameters class. It does nothing when
	 * that class is absent from the pool or already declares the field, so calling it again
	 * changes nothing.
	 */
	private void addParameterFieldInClass(SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool.findClass(METRIC_BAR_CHART_SLIDE_PARAMETER_CLASS);
		if (serializedClass == null) {
			return;
		}

		if (serializedClass.containsField(HIDE_TARGET_THRESHOLD_PARAMETER_NAME)) {
			return;
		}

		serializedClass.addField(new SerializedBooleanField(HIDE_TARGET_THRESHOLD_PARAMETER_NAME));
	}
}
