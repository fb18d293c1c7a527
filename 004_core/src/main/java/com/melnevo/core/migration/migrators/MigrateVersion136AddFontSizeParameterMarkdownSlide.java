/*
 * Gives every stored markdown slide's parameter object a fontSize value. The parameter class first
 * gets an int fontSize field if it lacks one. Each MarkdownSlide instance is then followed through
 * its slideParameters handle, and the field is set on the referenced object.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedIntField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds fontSize parameter to markdown slides.
 */
@ThreadSafe
public class MigrateVersion136AddFontSizeParameterMarkdownSlide extends ReportSlideMigratorBase {

	private static final String MARKDOWN_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MarkdownSlide";
	private static final String MARKDOWN_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.MarkdownSlide$MarkdownSlideParameters";
	private static final String FONTSIZE = "fontSize";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		addFontSizeForSlideType(entityPool, MARKDOWN_SLIDE_CLASS, MARKDOWN_PARAMETER_CLASS);
	}

	private void addFontSizeForSlideType(SerializedEntityPool entityPool, String slideClass, String slideParameterClass)
			throws IOException {
		SerializedClass serializedClass = entityPool.findClass(slideParameterClass);
		// The field is added only when the class exists and does not yet declare it, so the class
		// schema gains at most one fontSize field.
		if (serializedClass != null && !serializedClass.containsField(FONTSIZE)) {
			serializedClass.addField(new SerializedIntField(FONTSIZE));
		}
		for (SerializedObject slide : SerializedEntityUtils.findInstancesOf(entityPool.findClass(slideClass),
				entityPool)) {
			// slideParameters is read as an int handle and resolved to the parameter object that
			// receives the new value.
			SerializedObject slideParameters = entityPool
					.getEntity((int) slide.getFieldValue("slideParameters"), SerializedObject.class);
			// Each slide's parameters receive 26, replacing whatever fontSize value was there
			// before.
			slideParameters.setFieldValue(FONTSIZE, 26);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V136;
	}

}
