package com.melnevo.index.configuration;

import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Instance comparison: Re-plays the profile migration steps on an analysis profile JSON (step-by-step) to
 * collect the matching {@link IJsonMigration}s.
 */
public class AnalysisProfileMigrationCollector {

	private final Logger logger = LogManager.getLogger(getClass());

	private final GlobalStorageSystem globalStorageSystem;

	public AnalysisProfileMigrationCollector(GlobalStorageSystem globalStorageSystem) {
		this.globalStorageSystem = Objects.requireNonNull(globalStorageSystem, "globalStorageSystem");
	}

	/**
	 * Returns the migrations, grouped per profile version, that are applied to the given analysis
	 * profile JSON to migrate it to the current profile version.
	 */
	public List<List<? extends IJsonMigration>> collectMigrations(
			String analysisProfileJson, EAnalysisProfileVersion fromVersionExclusive) {
		List<List<? extends IJsonMigration>> migrations = new ArrayList<>();
		// Holds only the versions strictly after the given one, in enum declaration order.
		List<EAnalysisProfileVersion> includedMigrations = collectProfileVersions(fromVersionExclusive);

		if (includedMigrations.isEmpty()) {
			// the given version is already the latest profile version.
			return migrations;
		}

		// Each version migrates the output of the previous one, so the order of the loop matters.
		String json = analysisProfileJson;
		for (EAnalysisProfileVersion version : includedMigrations) {
			json = processVersion(version, json, migrations);
		}
		return migrations;
	}

	private String processVersion(
			EAnalysisProfileVersion version, String json, List<List<? extends IJsonMigration>> result) {
		try {
			IJsonMigrator migrator = version.getMigrator(
					json, EAnalysisProfileVersion.context(globalStorageSystem));
			// Only a plain JsonMigrator exposes individual migrations. The other kinds still
			// transform the JSON but add no group.
			switch (migrator) {
				case JsonMigrator jsonMigrator -> result.add(new ArrayList<>(jsonMigrator.getMigrations()));
				case JsonMigratorWithKnownResult ignored -> {
					// no migrations collected
				}
				case CustomJsonMigrator customMigrator -> {
					// no migrations collected
				}
			}
			// Migrating after collecting keeps the JSON in step for the next version.
			json = migrator.migrate(json);
		} catch (MigrationException e) {
			// On failure the JSON is left unchanged and the next versions run on it, so later
			// groups may be incomplete.
			logger.error("Instance comparison: Error during re-play of migration, ignoring migrations from {}",
					version, e);
		}
		return json;
	}

	/**
	 * Returns all profile versions after the given exclusive one, in the order of
	 * {@link EAnalysisProfileVersion#values()}.
	 */
	private static List<EAnalysisProfileVersion> collectProfileVersions(EAnalysisProfileVersion fromVersionExclusive) {
		List<EAnalysisProfileVersion> values = Arrays.asList(EAnalysisProfileVersion.values());
		// For example, if the given version has ordinal 2 out of 5 versions, the versions with
		// ordinals 3 and 4 are returned. The latest version gives an empty list.
		return new ArrayList<>(values.subList(fromVersionExclusive.ordinal() + 1, values.size()));
	}
}
