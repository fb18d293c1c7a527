/*
 * Holds the shared setup for migrators that rewrite serialized slide data in the global
 * "quality-reports-index" store, plus helpers for building serialized slide parameter descriptors
 * inside an entity pool. createParameterDescriptorObject looks up the descriptor class and the
 * slide option enum class in the pool, creates one object with a single value block, and fills its
 * four fields with handles. getStringObjectHandle supplies the string handles and maps null to 0.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Collections;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Base class for report slide migrations.
 */
@ThreadSafe
public abstract class ReportSlideMigratorBase extends SerializedValueMigratorBase {
	private static final String PARAMETER_DESCRIPTOR_CLASS = "com.melnevo.index.quality_report.slides.SlideParametersBase$SlideParameterDescriptor";
	private static final String SLIDE_OPTION_ENUM = "com.melnevo.index.quality_report.slides.ESlideOptionType";

	protected ReportSlideMigratorBase() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageMigratorType getType() {
		// GLOBAL scopes this migration to the store shared by all projects rather than to one
		// store per project.
		return EStorageMigratorType.GLOBAL;
	}

	/** {@inheritDoc} */
	@Override
	public String getStoreName() {
		return "quality-reports-index";
	}

	/** Create a serialized object of the {@code SlideParameterDescriptor}, which is used in serialized slides. */
	protected static SerializedObject createParameterDescriptorObject(SerializedEntityPool entityPool, String name,
			String formattedName, String type, String inputHint) throws IOException {
		// Both classes are looked up by name in the pool being migrated, so they must already be
		// present there.
		SerializedClass slideOptionEnumClass = entityPool.findClass(SLIDE_OPTION_ENUM);
		SerializedClass slideParameterDescriptorClass = entityPool.findClass(PARAMETER_DESCRIPTOR_CLASS);

		// The single value block is sized for exactly the four fields set below: name,
		// formattedName, type and inputHint.
		SerializedObject parameterDescriptorObject = new SerializedObject(slideParameterDescriptorClass.getHandle(),
				Collections.singletonList(new SerializedClassValues(4)), entityPool);
		parameterDescriptorObject.setFieldValue("name", getStringObjectHandle(name, entityPool));
		parameterDescriptorObject.setFieldValue("formattedName", getStringObjectHandle(formattedName, entityPool));
		// The type is stored as a handle to an enum literal of the slide option enum, so the given
		// string must name a literal of that enum.
		parameterDescriptorObject.setFieldValue("type",
				new SerializedEnumLiteral(entityPool, slideOptionEnumClass.getHandle(), type).getHandle());
		parameterDescriptorObject.setFieldValue("inputHint", getStringObjectHandle(inputHint, entityPool));
		return parameterDescriptorObject;
	}

	/** Get the object handle for the string object or <code>0</code> if the object is not available. */
	protected static int getStringObjectHandle(String object, SerializedEntityPool entityPool) {
		// A null string yields handle 0, so absent name, formattedName or inputHint values are
		// written as 0 instead of as a string object.
		if (object == null) {
			return 0;
		}
		return new SerializedStringObject(object, entityPool).getHandle();
	}
}
