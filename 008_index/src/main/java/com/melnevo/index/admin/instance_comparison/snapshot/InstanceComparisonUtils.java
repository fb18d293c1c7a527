/*
 * Collects the option renames and deletions that profile migrations cause, and lists the embedded
 * analysis profiles of a project configuration. collectChangesCausedByMigrations gets nested
 * migration lists from AnalysisProfileMigrationCollector and walks them in order. It passes each
 * migration to addMigrationIfSuited, which records the matching kinds into one shared
 * MigrationChanges. getAnalysisProfilesCopeScopeAware is independent of the migration logic and
 * reads the JSON tree directly.
 */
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

/** Util methods for instance comparison */
public final class InstanceComparisonUtils {
	/**
	 * Takes all migrations folded into the given analysis configuration, or the configuration itself,
	 * into account. Filters migrations based on instance migration functionality.
	 */
	public static MigrationChanges collectChangesCausedByMigrations(@Nullable String analysisProfileJson,
			@Nullable EAnalysisProfileVersion version, GlobalStorageSystem globalStorageSystem) {
		// A null profile returns this empty result instead of failing, so callers always get a
		// MigrationChanges object.
		MigrationChanges migrationChanges = MigrationChanges.create();
		if (analysisProfileJson == null) {
			return migrationChanges;
		}

		AnalysisProfileMigrationCollector collector = new AnalysisProfileMigrationCollector(globalStorageSystem);
		// The version may be null and is handed to the collector unchanged.
		List<List<? extends IJsonMigration>> allMigrations = collector.collectMigrations(analysisProfileJson, version);
		for (List<? extends IJsonMigration> migrationsInVersion : allMigrations) {
			for (IJsonMigration migration : migrationsInVersion) {
				// The nested loops flatten the lists and keep their order, so migrations are
				// recorded in the sequence the collector returns them.
				addMigrationIfSuited(migration, migrationChanges);
			}
		}
		return migrationChanges;
	}

	/**
	 * Returns all analysis profiles which are part of the given configuration, in consideration of code scopes.
	 */
	public static List<ObjectNode> getAnalysisProfilesCopeScopeAware(ObjectNode projectConfiguration) {
		List<ObjectNode> analysisProfileNodes = new ArrayList<>();
		// The cast throws ClassCastException if "embeddedProfile" is present but is not a JSON
		// object.
		ObjectNode embeddedProfile = (ObjectNode) projectConfiguration.get("embeddedProfile");
		// A top-level embedded profile takes precedence, and "codeScopes" is not read in that
		// case.
		if (embeddedProfile != null) {
			// No code scopes available in the given project configuration.
			analysisProfileNodes.add(embeddedProfile);
			return analysisProfileNodes;
		}
		ArrayNode codeScopes = (ArrayNode) projectConfiguration.get("codeScopes");
		// The assertion fails only when "codeScopes" is absent; an empty array passes and yields
		// an empty list.
		CCSMAssert.isNotNull(codeScopes, "expected at least one code scope, found none");
		for (JsonNode codeScope : codeScopes) {
			// A code scope without "embeddedProfile" adds a null entry to the result.
			analysisProfileNodes.add((ObjectNode) codeScope.get("embeddedProfile"));
		}
		return analysisProfileNodes;
	}

	private static void addMigrationIfSuited(IJsonMigration migration, MigrationChanges migrationChangesToFill) {
		// Only a replacement that removes the old option counts as a rename; any other replacement
		// goes on to the remaining type checks.
		if (migration instanceof ConfigurationOptionReplacement &&
				((ConfigurationOptionReplacement) migration).removeOldOption) {
			migrationChangesToFill.addConfigurationOptionRename((ConfigurationOptionReplacement) migration);
		} else if (migration instanceof GlobalOptionReplacement) {
			migrationChangesToFill.addGlobalOptionReplacement((GlobalOptionReplacement) migration);
		} else if (migration instanceof ConfigurationOptionDeletion) {
			ConfigurationOptionDeletion configurationDeletion = (ConfigurationOptionDeletion) migration;
			migrationChangesToFill.addOptionDeletion(configurationDeletion.getOldGroupName(),
					configurationDeletion.getOldOptionName());
		} else if (migration instanceof GlobalOptionDeletion) {
			GlobalOptionDeletion optionDeletion = (GlobalOptionDeletion) migration;
			migrationChangesToFill.addGlobalOptionDeletion(optionDeletion.getOptionName());
		} else if (migration instanceof DataDrivenFindingMigration) {
			// A DataDrivenFindingMigration is a composite migration that can contain other migrations.
			DataDrivenFindingMigration dataDrivenMigration = (DataDrivenFindingMigration) migration;
			// Recursion handles composites nested at any depth. Migration types that no branch
			// matches are dropped without notice.
			dataDrivenMigration.getInnerMigrations().forEach(
					innerMigration -> addMigrationIfSuited(innerMigration, migrationChangesToFill));
		}
	}

	/**
	 * The constructor throws so that even reflective instantiation fails.
	 */
	private InstanceComparisonUtils() {
		// Utility class
		throw new UtilsInstantiationNotSupportedException();
	}
}
