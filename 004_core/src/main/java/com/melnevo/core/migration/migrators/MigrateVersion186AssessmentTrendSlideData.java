/*
 * Adds three boolean fields to the serialized AssessmentTrendChartSlideParameters through one
 * field migrator. showBaselines and showDatesOnXAxis default to false and showPercentages defaults
 * to true. The store and migrator type are inherited from ReportSlideMigratorBase.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the existing {@code AssessmentTrendChartSlideParameters} by adding the
 * new fields to
 * the slide parameters.
 */
@ThreadSafe
public class MigrateVersion186AssessmentTrendSlideData extends ReportSlideMigratorBase {

	private static final String ASSESSMENT_TREND_SLIDE_CLASS = "com.melnevo.index.quality_report.slides.AssessmentTrendChartSlide";
	/**
	 * Binary name of the nested parameter class, joined with "$" as in the serialized class
	 * records.
	 */
	private static final String ASSESSMENT_TREND_PARAMETER_CLASS = ASSESSMENT_TREND_SLIDE_CLASS + "$AssessmentTrendChartSlideParameters";
	private static final String SHOW_DATES_ON_XAXIS = "showDatesOnXAxis";
	private static final String SHOW_PERCENTAGES = "showPercentages";
	private static final String SHOW_BASELINES = "showBaselines";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);

		// Of the three new flags, only showPercentages is switched on for existing parameter
		// objects.
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_BASELINES, false);
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_DATES_ON_XAXIS, false);
		migrator.addBooleanField(ASSESSMENT_TREND_PARAMETER_CLASS, SHOW_PERCENTAGES, true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V182;
	}
}
