/*
 * Brings stored metric treemap slides up to storage version 162 by giving their parameter class a
 * boolean hideMetricBadge field and switching it on. migrate passes the slide and parameter class
 * names to a helper. The helper first extends the serialized parameter class, then walks the
 * stored slide instances, follows each one's slideParameters handle to its parameter object and
 * sets the new field to true.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migration step for Storage Version 162.
 */
@ThreadSafe
public class MigrateVersion162AddHideMetricBadgeParameter extends ReportSlideMigratorBase {

	private static final String METRIC_TREEMAP_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.MetricTreemapSlide";

	private static final String METRIC_TREEMAP_PARAMETERS_CLASS = METRIC_TREEMAP_SLIDE_CLASS + "$"
			+ "MetricTreemapSlideParameters";

	private static final String HIDE_METRIC_BADGE_PARAMETER_NAME = "hideMetricBadge";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		addHideMetricBadgeToMetricTreemapSlides(entityPool, METRIC_TREEMAP_SLIDE_CLASS,
				METRIC_TREEMAP_PARAMETERS_CLASS);
	}

	private void addHideMetricBadgeToMetricTreemapSlides(SerializedEntityPool entityPool, String slideClass,
			String slideParameterClass) throws IOException {
		SerializedClass serializedParameterClass = entityPool.findClass(slideParameterClass);
		// The field is added only when the parameter class is in the pool and lacks it, so running
		// the step again does not add it twice.
		if (serializedParameterClass != null && !serializedParameterClass.containsField(HIDE_METRIC_BADGE_PARAMETER_NAME)) {
			serializedParameterClass.addField(new SerializedBooleanField(HIDE_METRIC_BADGE_PARAMETER_NAME));
		}
		// The class change above comes first, so the parameter objects have a hideMetricBadge slot
		// when this loop writes to it.
		for (SerializedObject slide : SerializedEntityUtils.findInstancesOf(entityPool.findClass(slideClass), entityPool)) {
			// slideParameters holds the entity handle of the parameter object rather than the
			// object itself, so it is resolved through the pool.
			SerializedObject slideParameters = entityPool.getEntity((Integer) slide.getFieldValue("slideParameters"), SerializedObject.class);
			slideParameters.setFieldValue(HIDE_METRIC_BADGE_PARAMETER_NAME, true);
		}
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V162;
	}

}
