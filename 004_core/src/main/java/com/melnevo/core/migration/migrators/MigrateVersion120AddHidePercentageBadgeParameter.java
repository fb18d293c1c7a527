/*
 * For every TestGapTreemapSlide object in a report-slide entity pool, adds a "hidePercentageBadge"
 * parameter. The parameters class gains the field, each slide's parameter object gets a value for
 * it, and a new descriptor joins that object's descriptor list. migrate only names the two
 * classes; the loop does all the work and writes straight into the pool it was given.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Adds a hide percentage badge parameter to test gap treemap slides */
@ThreadSafe
public class MigrateVersion120AddHidePercentageBadgeParameter extends ReportSlideMigratorBase {

	private static final String TGA_TREEMAP_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.TestGapTreemapSlide";
	private static final String TGA_TREEMAP_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.TestGapTreemapSlideTestGapTreemapSlideParameters";
	private static final String HIDE_PERCENTAGE_BADGE_PARAMETER_NAME = "hidePercentageBadge";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		updateShowPercentageBadgeForSlideType(entityPool, TGA_TREEMAP_SLIDE_CLASS, TGA_TREEMAP_PARAMETER_CLASS);
	}

	private void updateShowPercentageBadgeForSlideType(SerializedEntityPool entityPool, String slideClass,
			String slideParameterClass) throws IOException {
		// With no slide instances the loop body never runs, so the parameters class is left
		// without the new field.
		for (SerializedObject detailSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(slideClass), entityPool)) {
			SerializedClass serializedClass = entityPool
					.findClass(slideParameterClass);
			// The containsField check stops the field from being added again on the second and
			// later slides; if the class is not found, the field is skipped but the value is still
			// set below.
			if (serializedClass != null && !serializedClass.containsField(HIDE_PERCENTAGE_BADGE_PARAMETER_NAME)) {
				serializedClass.addField(new SerializedIntField(HIDE_PERCENTAGE_BADGE_PARAMETER_NAME));
			}
			// Slide fields hold handles, cast to int, which the pool resolves to the referenced
			// objects.
			SerializedObject slideParameters = entityPool.getEntity((int) detailSlide
					.getFieldValue("slideParameters"), SerializedObject.class);
			slideParameters.setFieldValue(HIDE_PERCENTAGE_BADGE_PARAMETER_NAME, false);
			SerializedObject slideParameterDescriptorsObject = entityPool.getEntity((int) slideParameters
					.getFieldValue("parameterDescriptors"), SerializedObject.class);
			// ArrayList's data sits in one field set of the object, found at the index of the
			// ArrayList class in its plain class hierarchy.
			SerializedClass listClass = SerializationMigrationUtils
					.findClassInHierarchy(slideParameterDescriptorsObject, ArrayList.class);
			SerializedClassValues fieldSets = slideParameterDescriptorsObject.getFieldSet(
					slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));
			SerializedObject newParameterDescriptor = createParameterDescriptorObject(entityPool,
					HIDE_PERCENTAGE_BADGE_PARAMETER_NAME, "Hide Percentage Badge", "BOOLEAN", "");
			// The handle is inserted at position 5 of the trailing data, and value 0, ArrayList's
			// only serialized field (its size), is set to 6, matching a list of five descriptors
			// before the insert.
			fieldSets.getPostFieldData().add(5, newParameterDescriptor.getHandle());
			fieldSets.setValue(0, 6);
			// A fresh object built from the one edited field set replaces the old list handle in
			// the slide parameters.
			SerializedObject updatedParameterDescriptors = new SerializedObject(
					slideParameterDescriptorsObject.getClassHandle(), Collections.singletonList(fieldSets),
					entityPool);
			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V120;
	}

}
