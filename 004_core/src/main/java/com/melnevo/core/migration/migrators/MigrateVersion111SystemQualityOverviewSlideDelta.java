/*
 * Converts the trendDelta of each MetricAssessment in the global quality-reports-index store from
 * a plain string into a TrendDelta object. migrate walks all assessments and acts only where the
 * referenced entity is a string object. In that case it builds a new TrendDelta whose
 * formattedText holds that string and stores the new handle in trendDelta. Assessments whose
 * trendDelta already points to some other entity are left unchanged, so a second run finds nothing
 * to convert.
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
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion111SystemQualityOverviewSlideDelta extends SerializedValueMigratorBase {
	private static final String METRIC_ASSESSMENT_CLASS = "com.melnevo.index.metrics.assessment.MetricAssessment";
	private static final String TREND_DELTA_CLASS = "com.melnevo.index.metrics.assessment.TrendDelta";
	private static final String TREND_DELTA_FIELD_NAME = "formattedText";

	public MigrateVersion111SystemQualityOverviewSlideDelta() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V111;
	}

	@Override
	public String getStoreName() {
		return "quality-reports-index";
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		for (SerializedObject metricAssessment : SerializedEntityUtils
				.findInstancesOf(entityPool.findClass(METRIC_ASSESSMENT_CLASS), entityPool)) {
			// The field holds an entity handle rather than the text itself. Asking getEntity for
			// the base type SerializedObjectBase lets the instanceof check below tell string
			// entities apart from object entities.
			Integer trendDeltaHandle = (Integer) metricAssessment.getFieldValue("trendDelta");
			SerializedObjectBase trendDelta = entityPool.getEntity(trendDeltaHandle, SerializedObjectBase.class);

			if (trendDelta instanceof SerializedStringObject trendDeltaString) {
				metricAssessment.setFieldValue("trendDelta", createTrendDeltaObject(trendDeltaString.getValue(), entityPool));
			}
		}
	}

	/**
	 * Builds the replacement entity from the class handle given by createTrendDeltaClass, one
	 * field set for the class's single field, and formattedText pointing at a string entity for
	 * value, then returns the new object's handle. Example: an assessment whose trendDelta names
	 * the string "+3" ends up with trendDelta naming a TrendDelta whose formattedText names "+3".
	 */
	private static int createTrendDeltaObject(String value, SerializedEntityPool entityPool) throws IOException {
		int classHandle = createTrendDeltaClass(entityPool);
		List<SerializedClassValues> classValuesList = Collections.singletonList(new SerializedClassValues(1));
		SerializedObject trendDeltaObject = new SerializedObject(classHandle, classValuesList, entityPool);

		trendDeltaObject.setFieldValue(TREND_DELTA_FIELD_NAME,
				ReportSlideMigratorBase.getStringObjectHandle(value, entityPool));

		return trendDeltaObject.getHandle();
	}

	/**
	 * Declares TrendDelta with its one field, formattedText, typed as string, and passes that
	 * definition to getOrCreateClass. This happens once per converted assessment, and the class
	 * handle is returned for the new object.
	 */
	private static int createTrendDeltaClass(SerializedEntityPool entityPool) {
		SerializedObjectField stringField = new SerializedObjectField(TREND_DELTA_FIELD_NAME, SerializedObjectField.STRING_TYPE);
		return entityPool.getOrCreateClass(TREND_DELTA_CLASS, new SerializedFieldBase[] { stringField }).getHandle();
	}
}
