/*
 * Extends stored system quality overview slide parameters with an INCLUDE_ASSESSMENTS include
 * option. When the parameters class is present, the option enum class is found or created, and one
 * enum literal is built from its handle. Every parameters object then gets a new ArrayList that
 * holds its old include options plus that literal.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Adds the {@code INCLUDE_ASSESSMENTS} option to the include options of system quality overview slides
 */
@ThreadSafe
public class MigrateVersion139AddHideKPIAssessmentsParameter extends ReportSlideMigratorBase {

	private static final String SYSTEM_Q_OVERVIEW_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide";
	private static final String SYSTEM_Q_OVERVIEW_PARAMETERS_CLASS = SYSTEM_Q_OVERVIEW_SLIDE_CLASS
			+ "$SystemQualityOverviewSlideParameters";
	private static final String SYSTEM_Q_OVERVIEW_SLIDE_OPTION_ENUM = SYSTEM_Q_OVERVIEW_SLIDE_CLASS
			+ "$ESystemQualityOverviewSlideOption";
	private static final String INCLUDE_PARAMETER_NAME = "includeOptions";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		addShowKpiAssessmentOptionForSlideType(entityPool, SYSTEM_Q_OVERVIEW_PARAMETERS_CLASS);
	}

	private void addShowKpiAssessmentOptionForSlideType(SerializedEntityPool entityPool, String parametersClass)
			throws IOException {
		SerializedClass serializedClass = entityPool.findClass(parametersClass);
		if (serializedClass == null) {
			// Without the parameters class, no slide in this value has include options to extend.
			return;
		}

		SerializedClass includeEnum = entityPool
				.findClass(SYSTEM_Q_OVERVIEW_SLIDE_OPTION_ENUM);
		if (includeEnum == null) {
			// The enum class can be absent when no option of this enum was serialized in the
			// value; it is created so the literal has a class handle.
			includeEnum = SerializedClass.createSimpleEnum(entityPool,
					SYSTEM_Q_OVERVIEW_SLIDE_OPTION_ENUM);
		}

		int includeEnumHandle = includeEnum.getHandle();
		// One literal object is created per pool and appended to every parameters object's list.
		SerializedEnumLiteral enumValue = new SerializedEnumLiteral(entityPool, includeEnumHandle,
				"INCLUDE_ASSESSMENTS");

		for (SerializedObject parametersClassObject : SerializedEntityUtils.findInstancesOf(serializedClass,
				entityPool)) {
			// Change include parameter
			SerializedObject includeParameter = entityPool
					.getEntity((int) parametersClassObject.getFieldValue(INCLUDE_PARAMETER_NAME), SerializedObject.class);
			// includeOptions is resolved from its handle, and its elements are copied into a plain
			// list.
			List<SerializedObjectBase> objectsFromArrayList = SerializationMigrationUtils
					.getObjectsFromArrayList(includeParameter, entityPool);
			// The literal is appended without checking for an existing INCLUDE_ASSESSMENTS entry,
			// so each run adds one more element.
			objectsFromArrayList.add(enumValue);
			// A new ArrayList object is created in the pool and the field is pointed at its
			// handle; the old list object is not edited in place.
			parametersClassObject.setFieldValue(INCLUDE_PARAMETER_NAME,
					SerializationMigrationUtils.createSerializedArrayListObject(objectsFromArrayList, entityPool)
							.getHandle());

		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V139;
	}

}
