/*
 * Deletes fields and entities that report slides no longer use: one field of SlideParametersBase,
 * four fields of the treemap slide result class, and every SlideParameterDescriptor entity. Each
 * class lookup may return null, so a pool that lacks a class is skipped for that class rather than
 * failing.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.test.ThreadSafe;

/** Removes unused fields from serialized entities of report slides */
@ThreadSafe
public class MigrateVersion127RemoveUnusedFields extends ReportSlideMigratorBase {
	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		SerializedClass slideBaseParams = entityPool
				.findClass("com.melnevo.index.quality_report.slides.SlideParametersBase");
		if (slideBaseParams != null) {
			slideBaseParams.removeField("parameterDescriptors");
		}

		// The name is built by concatenation and must equal the stored class name exactly, or the
		// lookup returns null and nothing is removed.
		SerializedClass treemapSlideResult = entityPool
				.findClass("com.melnevo.index.quality_report.slides.TestGapTreemapSlide.TestGapTreemapSlideResult"
						+ ".TestGapTreemapSlideResult");
		if (treemapSlideResult != null) {
			treemapSlideResult.removeField("slideTitle");
			treemapSlideResult.removeField("treemapDisplayMode");
			treemapSlideResult.removeField("slideComments");
			treemapSlideResult.removeField("outlineOptions");
		}

		// The $ form names the nested descriptor class by its binary name.
		entityPool.removeEntitiesOfType(
				"com.melnevo.index.quality_report.slides.SlideParametersBase$SlideParameterDescriptor");
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V127;
	}

}
