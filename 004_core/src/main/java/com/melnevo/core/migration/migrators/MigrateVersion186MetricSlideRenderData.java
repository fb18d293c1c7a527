/*
 * Adds two list fields, projectBaselines and metricPercentages, to serialized SingleTrendResult
 * render data in the global "slide-render-data" store. Each field defaults to a freshly created,
 * empty ArrayList entity in the pool.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the existing {@code SingleTrendResult} by adding the baseline and
 * percentage lists
 * to the render data for the metric slide.
 */
@ThreadSafe
public class MigrateVersion186MetricSlideRenderData extends SerializedValueMigratorBase {

	/**
	 * The nested class uses its "$"-joined binary name, which is how the serialized entity pool
	 * identifies it.
	 */
	private static final String RENDER_DATA_CLASS = "com.melnevo.index.quality_report.slides.MetricTrendChartSlide$SingleTrendResult";
	private static final String METRIC_PERCENTAGES = "metricPercentages";

	private static final String PROJECT_BASELINES = "projectBaselines";

	/** Constructor */
	protected MigrateVersion186MetricSlideRenderData() {
		super(true);
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClassFieldMigrator migrator = new SerializedClassFieldMigrator(entityPool);

		// Each field gets its own empty list entity. The default passed to addListField is that
		// entity's handle in the pool, not a Java list, so the two fields point at separate
		// objects.
		migrator.addListField(RENDER_DATA_CLASS, PROJECT_BASELINES,
				SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
		migrator.addListField(RENDER_DATA_CLASS, METRIC_PERCENTAGES,
				SerializationMigrationUtils.createSerializedArrayListObject(List.of(), entityPool).getHandle());
	}

	@Override
	public String getStoreName() {
		return "slide-render-data";
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V186;
	}

	@Override
	public EStorageMigratorType getType() {
		// GLOBAL, unlike the PROJECT type used by the other value migrators in this package,
		// because this store is not kept per project.
		return EStorageMigratorType.GLOBAL;
	}
}
