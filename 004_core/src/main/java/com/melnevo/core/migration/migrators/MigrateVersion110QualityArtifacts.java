/*
 * Moves stored quality report types to their quality artifact names by renaming the descriptor,
 * the meta info, the profile and two classes nested in the profile. Between those renames it
 * renames the descriptor's reportProfile field to qualityArtifactProfile and adds a string field
 * type with the value "Report" to the meta info class. The class renames and field steps depend on
 * each other's order, as noted below.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion110QualityArtifacts extends ReportSlideMigratorBase {
	private static final String OLD_KEY = "reportProfile";
	private static final String NEW_KEY = "qualityArtifactProfile";
	private static final String QUALITY_ARTIFACT_DESCRIPTOR =
			"com.melnevo.index.quality_report.QualityArtifactDescriptor";
	private static final String QUALITY_ARTIFACT_META_INFO = "com.melnevo.index.quality_report.QualityArtifactMetaInfo";

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws StorageException, IOException, MigrationException {
		// Class renaming:
		renameClass("com.melnevo.index.quality_report.QualityReportDescriptor",
				QUALITY_ARTIFACT_DESCRIPTOR, entityPool);

		renameClass("com.melnevo.index.quality_report.ReportMetaInfo",
				QUALITY_ARTIFACT_META_INFO, entityPool);

		// Field renaming in quality report descriptor
		SerializedClassFieldMigrator fieldMigrator = new SerializedClassFieldMigrator(entityPool);
		// The field migrator addresses the descriptor and meta info by their new names, so these
		// calls must follow the two class renames that introduce QUALITY_ARTIFACT_DESCRIPTOR and
		// QUALITY_ARTIFACT_META_INFO.
		fieldMigrator.renameField(QUALITY_ARTIFACT_DESCRIPTOR, OLD_KEY, NEW_KEY);
		// Add field to meta info
		fieldMigrator.addStringField(QUALITY_ARTIFACT_META_INFO, "type", "Report");

		// rename report profile class
		renameClass("com.melnevo.index.quality_report.ReportProfile",
				"com.melnevo.index.quality_report.QualityArtifactProfile", entityPool);

		// rename nested class of report profile class
		renameClass("com.melnevo.index.quality_report.ReportProfile$ReportPointInTime",
				"com.melnevo.index.quality_report.QualityArtifactProfile$QualityArtifactPointInTime", entityPool);

		// rename nested class of report profile class
		renameClass("com.melnevo.index.quality_report.ReportProfile$EReportBaselineType",
				"com.melnevo.index.quality_report.QualityArtifactProfile$EQualityArtifactBaselineType", entityPool);

	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V110;
	}
}
