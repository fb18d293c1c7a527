package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationCollector;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;
import com.melnevo.index.migration.finding.ConfigurationOptionReplacement;
import com.melnevo.index.migration.finding.DataDrivenFindingMigration;
import com.melnevo.index.migration.finding.GlobalOptionDeletion;
import com.melnevo.index.migration.finding.GlobalOptionReplacement;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Util class for various {@link InstanceComparisonSnapshotService} and Instance Comparison tasks.
 */
public final class InstanceComparisonUtils {

	/**
	 * Returns all migrations of this version that affect the analysis profile of COPE. This will include both
	 * data-driven and Java migrations.
	 */
	public static MigrationChanges collectChangesCausedByMigrations(@Nullable String analysisProfileJson,
			@Nullable EAnalysisProfileVersion version, GlobalStorageSystem globalStorageSystem) {
		// This instance is only filled when a profile is present. The null path returns a separate
		// empty instance.
		MigrationChanges migrationChanges = MigrationChanges.create();
		if (analysisProfileJson == null) {
			return MigrationChanges.create();
		}

		AnalysisProfileMigrationCollector collector = new AnalysisProfileMigrationCollector(globalStorageSystem);
		// The outer list groups migrations by version and the inner list holds that version's
		// migrations. Both are walked in the order the collector returns them.
		List<List<? extends IJsonMigration>> allMigrations = collector.collectMigrations(analysisProfileJson, version);

		for (List<? extends IJsonMigration> migrationsInVersion : allMigrations) {
			for (IJsonMigration migration : migrationsInVersion) {
				addMigrationIfSuited(migration, migrationChanges);
			}
		}

		return migrationChanges;
	}

	/**
	 * Returns the analysis profiles of all code scopes in scope aware case, and the default analysis profile otherwise.
	 */
	public static List<ObjectNode> getAnalysisProfilesCopeScopeAware(ObjectNode projectConfiguration) {
		List<ObjectNode> analysisProfileNodes = new ArrayList<>();
		// An embedded profile at the top level means the profile is not scope aware, so only that
		// single profile is returned and code scopes are ignored.
		ObjectNode embeddedProfile = (ObjectNode) projectConfiguration.get("embeddedProfile");
		if (embeddedProfile != null) {
			analysisProfileNodes.add(embeddedProfile);
			return analysisProfileNodes;
		}

		// code scope has not embeddedProfile -> scope aware profile
		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// Without an embedded profile the configuration must have codeScopes. A missing array
		// fails this assertion, and a non-array value fails the cast above.
		CCSMAssert.isNotNull(codeScopes, "expected at least one code scope, found none");

		for (JsonNode codeScope : codeScopes) {
			// A scope without an embeddedProfile adds null to the list. A non-object value fails
			// the cast.
			analysisProfileNodes.add((ObjectNode) codeScope.get("embeddedProfile"));

		}
		return analysisProfileNodes;
	}

	/**
	 * Recursively checks whether the migration is of a suited value (for example, is any configuration affected and
	 * do das options get deleted?) and add the changes to the given {@link MigrationChanges}.
	 */
	private static void addMigrationIfSuited(IJsonMigration migration, MigrationChanges migrationChangesToFill) {
		// A replacement that keeps its old option is not recorded, since the old option is still
		// present after migration.
		if (migration instanceof ConfigurationOptionReplacement replacement && replacement.removeOldOption) {
			migrationChangesToFill.addConfigurationOptionRename(replacement);
		} else if (migration instanceof GlobalOptionReplacement globalOptionReplacement) {
			migrationChangesToFill.addGlobalOptionReplacement(globalOptionReplacement);
		} else if (migration instanceof ConfigurationOptionDeletion configurationDeletion) {
			migrationChangesToFill.addOptionDeletion(configurationDeletion.getOldGroupName(),
					configurationDeletion.getOldOptionName());
		} else if (migration instanceof GlobalOptionDeletion optionDeletion) {
			migrationChangesToFill.addGlobalOptionDeletion(optionDeletion.getOptionName());
		} else if (migration instanceof DataDrivenFindingMigration dataDrivenMigration) {
			// Data-driven migrations only wrap other migrations, so their inner ones are unwrapped
			// and checked recursively. Migration types not handled here are ignored.
			dataDrivenMigration.getInnerMigrations()
					.forEach(m -> addMigrationIfSuited(m, migrationChangesToFill));
		}
	}

	private InstanceComparisonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
