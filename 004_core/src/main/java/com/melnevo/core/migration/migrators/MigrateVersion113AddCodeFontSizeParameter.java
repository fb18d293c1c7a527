/*
 * Adds an int codeFontSize parameter, set to 15, to every stored TaskDetailSlide and
 * FindingDetailSlide. migrate runs the same routine once per slide type. For each slide, the
 * routine makes sure the parameters class declares the field, writes the value, and then rebuilds
 * the parameterDescriptors list with a new SIZE descriptor that the parameters point to. The two
 * slide types differ only in their class names and in the list size written after insertion.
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

@ThreadSafe
public class MigrateVersion113AddCodeFontSizeParameter extends ReportSlideMigratorBase {

	private static final String TASK_DETAIL_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.TaskDetailSlide";
	private static final String TASK_DETAIL_PARAMETER_CLASS =
			"com.melnevo.index.quality_report.slides.TaskDetailSlide$TaskDetailSlideParameters";
	private static final String FINDING_DETAIL_SLIDE_CLASS =
			"com.melnevo.index.quality_report.slides.FindingDetailSlide";
	private static final String FINDING_DETAIL_PARAMETER_CLASS =
			"com.melnevo.index.quality_report.slides.FindingDetailSlide$FindingDetailSlideParameters";

	private static final String CODE_FONT_SIZE_PARAMETER_NAME = "codeFontSize";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// varCount is the size of the descriptor list after insertion: 5 for task detail slides
		// and 9 for finding detail slides.
		updateCodeFontSizeForSlideType(entityPool, TASK_DETAIL_SLIDE_CLASS, TASK_DETAIL_PARAMETER_CLASS, 5);
		updateCodeFontSizeForSlideType(entityPool, FINDING_DETAIL_SLIDE_CLASS, FINDING_DETAIL_PARAMETER_CLASS, 9);
	}

	/**
	 * The class check runs inside the loop over slideClass instances. A pool with no instances
	 * therefore leaves slideParameterClass untouched, and every slide after the first finds the
	 * field already present and skips addField.
	 */
	private void updateCodeFontSizeForSlideType(SerializedEntityPool entityPool, String slideClass,
			String slideParameterClass, int varCount) throws IOException {
		for (SerializedObject detailSlide : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(slideClass), entityPool)) {

			SerializedClass serializedClass = entityPool.findClass(slideParameterClass);
			if (serializedClass != null && !serializedClass.containsField(CODE_FONT_SIZE_PARAMETER_NAME)) {
				serializedClass.addField(new SerializedIntField(CODE_FONT_SIZE_PARAMETER_NAME));
			}

			SerializedObject slideParameters =
					entityPool.getEntity((Integer) detailSlide.getFieldValue("slideParameters"),
							SerializedObject.class);

			// The int field must exist on the class before this write, which the check above
			// ensures for the first slide of each type.
			slideParameters.setFieldValue(CODE_FONT_SIZE_PARAMETER_NAME, 15);

			SerializedObject slideParameterDescriptorsObject =
					entityPool.getEntity((Integer) slideParameters.getFieldValue("parameterDescriptors"),
							SerializedObject.class);

			SerializedClass listClass =
					SerializationMigrationUtils.findClassInHierarchy(slideParameterDescriptorsObject,
							ArrayList.class);
			SerializedClassValues fieldSets =
					slideParameterDescriptorsObject.getFieldSet(
							slideParameterDescriptorsObject.getPlainClassHierarchy().indexOf(listClass));

			SerializedObject newParameterDescriptor = createParameterDescriptorObject(entityPool,
					CODE_FONT_SIZE_PARAMETER_NAME, "Code font size", "SIZE", "");
			// For both slide types the new descriptor goes in at index 4, after the first four
			// entries. varCount then overwrites value 0, the list size, for example with 9 for a
			// finding detail slide.
			fieldSets.getPostFieldData().add(4, newParameterDescriptor.getHandle());
			fieldSets.setValue(0, varCount);
			// A new list object of the same class, built from the edited field set, replaces the
			// old one in parameterDescriptors.
			SerializedObject updatedParameterDescriptors =
					new SerializedObject(slideParameterDescriptorsObject.getClassHandle(),
							Collections.singletonList(fieldSets), entityPool);

			slideParameters.setFieldValue("parameterDescriptors", updatedParameterDescriptors.getHandle());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V113;
	}
}
