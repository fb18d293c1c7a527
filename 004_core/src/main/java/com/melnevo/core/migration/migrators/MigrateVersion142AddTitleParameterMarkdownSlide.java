/*
 * Upgrades serialized report data so that markdown slide parameter objects carry a slideTitle
 * string field. The inherited framework calls migrate with an entity pool, and
 * addTitleOptionForSlideType then works in two steps. First it extends the parameter class
 * definition with the field. Then it walks every markdown slide instance, follows its
 * slideParameters handle to the parameter object, and stores a freshly created string entity's
 * handle in the new field.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds a new slideTitle parameter to the MarkdownSlideParameters.
 */
@ThreadSafe
public class MigrateVersion142AddTitleParameterMarkdownSlide extends ReportSlideMigratorBase {

	private static final String MARKDOWN_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MarkdownSlide";
	private static final String MARKDOWN_PARAMETER_CLASS = "com.melnevo.index.quality_report.slides.MarkdownSlide$MarkdownSlideParameters";
	/**
	 * Serves both as the new field's name in the class definition and as the key written on each
	 * parameter object, so the two steps stay in sync.
	 */
	private static final String SLIDE_TITLE = "slideTitle";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		addTitleOptionForSlideType(entityPool, MARKDOWN_SLIDE_CLASS, MARKDOWN_PARAMETER_CLASS);
	}

	private void addTitleOptionForSlideType(SerializedEntityPool entityPool, String slideClass,
			String slideParameterClass) throws IOException {
		SerializedClass serializedParameterClass = entityPool.findClass(slideParameterClass);

		// lets check if the title option already exists, so this migration may run multiple times
		if (serializedParameterClass != null && !serializedParameterClass.containsField(SLIDE_TITLE)) {
			// The field is declared with the string type, which matches the SerializedStringObject
			// values assigned below.
			serializedParameterClass.addField(new SerializedObjectField(SLIDE_TITLE, SerializedObjectField.STRING_TYPE));
		}

		for (SerializedObject slide : SerializedEntityUtils.findInstancesOf(entityPool.findClass(slideClass),
				entityPool)) {
			// The slideParameters field holds an Integer handle into the pool rather than the
			// object itself, so it must be resolved through getEntity before its fields can be
			// set.
			SerializedObject slideParameters = entityPool
					.getEntity((Integer) slide.getFieldValue("slideParameters"), SerializedObject.class);
			// Each assignment creates a new string entity in the pool and links it by handle.
			slideParameters.setFieldValue(SLIDE_TITLE, new SerializedStringObject("", entityPool).getHandle());
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V143;
	}
}
