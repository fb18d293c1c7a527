package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.IJsonMigration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.OptionMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;

/** Resource-data driven migration of findings. */
public class DataDrivenFindingMigration implements IJsonMigration {

	/**
	 * File name prefix for check mapping versions; the version number and ".tsv" are appended,
	 * e.g. "check-mappings.v3.tsv".
	 */
	public static final String CHECK_MAPPINGS_MIGRATION_FILE_PREFIX = "check-mappings.v";

	/**
	 * Prefix of the mapping files used only to rename readable check names to check IDs, read by
	 * migrateFromReadableNameToIds.
	 */
	private static final String CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX = "check-mappings-rename-only.v";

	/**
	 * Prefix of the optional option mapping file for the old version; when it is absent no option
	 * migrations are added.
	 */
	public static final String OPTION_MAPPING_MIGRATION_FILE_PREFIX = "option-mapping.v";

	public static final String INTERNAL_CHECKS_MIGRATIONS_LOCATION = "/META-INF/migrations/internal-checks/";

	/**
	 * Migrations run in the order they were added, one group per changed check mapping.
	 */
	private final List<IJsonMigration> jsonMigrations = new ArrayList<>();

	/** Creates a new {@link DataDrivenFindingMigration} */
	private DataDrivenFindingMigration(PairList<CheckMapping, CheckMapping> changedMappings,
			ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
		// Each changed mapping contributes its option migrations first, then the check migration.
		for (Pair<CheckMapping, CheckMapping> changedMapping : changedMappings) {
			addMigrations(changedMapping, optionMappings, useFindingIds);
		}
	}

	/** Adds the necessary migrations for changes in the given CheckMapping. */
	private void addMigrations(Pair<CheckMapping, CheckMapping> changedMapping,
			ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
		CheckMapping oldMapping = changedMapping.getFirst();
		CheckMapping newMapping = changedMapping.getSecond();

		// Options are looked up by the old check ID, so options of checks that also changed their
		// ID still use the old key.
		if (optionMappings.containsCollection(oldMapping.checkId)) {
			List<OptionMapping> checkOptionMappings = optionMappings.getCollection(oldMapping.checkId);
			// The option name is kept; only the group it belongs to moves from the old to the new
			// group.
			checkOptionMappings.forEach(mapping -> jsonMigrations.add(
					new ConfigurationOptionReplacement(mapping.optionName, oldMapping.group,
							mapping.optionName, newMapping.group)));
		}

		String oldCheck = oldMapping.getReadableCheckName();
		String newCheck = newMapping.getReadableCheckName();
		// With finding IDs the check is keyed by its ID instead of its readable name; both old and
		// new key follow the same choice.
		if (useFindingIds) {
			oldCheck = oldMapping.checkId;
			newCheck = newMapping.checkId;
		}

		// A null default enablement means the check is ignored in the new mapping, so its
		// configuration is deleted instead of moved.
		if (newMapping.defaultEnablement == null) {
			jsonMigrations.add(new ConfigurationOptionDeletion(oldCheck, oldMapping.group));
		} else {
			jsonMigrations.add(new ConfigurationOptionReplacement(oldCheck, oldMapping.group, newCheck,
					newMapping.group));
		}
	}

	@Override
	public void migrateJson(ObjectNode json) {
		// Order matters: a later migration sees the JSON as changed by the earlier ones.
		for (IJsonMigration migration : jsonMigrations) {
			migration.migrateJson(json);
		}
	}

	/**
	 * Creates a new {@link DataDrivenFindingMigration} for a quality indicator / category change from {@code
	 * oldVersion} to {@code oldVersion + 1}. Version numbers must be consecutive and are taken from file names
	 * (.v1.tsv, .v2.tsv, etc.).
	 *
	 * @param context  the caller's context (for Resource access)
	 * @param basePath the path where the files are to be found.
	 * @param oldVersion The old version of the mapping file.
	 */
	public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> context, String basePath,
			int oldVersion, boolean useFindingIds) {
		// Resource.of is used for both check mapping files, so both must exist; only the option
		// mapping file is optional.
		Resource oldMappingsResources = Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX
				+ oldVersion + ".tsv");

		Resource oldOptionsMappingResource = Resource.asOptional(context, basePath + OPTION_MAPPING_MIGRATION_FILE_PREFIX
				+ oldVersion + ".tsv").orElse(null);

		// The new version is always oldVersion + 1, e.g. oldVersion 4 reads v4 and v5.
		Resource newMappingsResources = Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX
				+ (oldVersion + 1) + ".tsv");

		return migrateQualityIndicatorAndCategory(oldMappingsResources, oldOptionsMappingResource, newMappingsResources,
				useFindingIds);
	}

	/** Creates the {@link IJsonMigration}s for migration from readable names to IDs. */
	public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> context, String basePath, int version) {
		Resource checkMappingsResources = Resource.of(context,
				basePath + CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX + version
						+ ".tsv");

		Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(checkMappingsResources);

		// Group stays the same; only the key changes from readable name to check ID.
		return CollectionUtils.map(checkMappings.values(), mapping -> new ConfigurationOptionReplacement(mapping.getReadableCheckName(), mapping.group,
				mapping.checkId, mapping.group));
	}

	/**
	 * Factory method for unit tests that pass the resources directly.
	 */
	@VisibleForTesting
	static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Resource oldMappingsResources,
			Resource oldOptionsMappingResource, Resource newMappingsResources, boolean useFindingIds) {

		Map<String, CheckMapping> oldMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(oldMappingsResources);
		Map<String, CheckMapping> newMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(newMappingsResources);
		ListMap<String, OptionMapping> oldOptionMappings = new ListMap<>();
		// Without an option mapping file an empty map is used, so no option migrations are
		// created.
		if (oldOptionsMappingResource != null) {
			oldOptionMappings = OptionMapping.readMappingsFromTsv(oldOptionsMappingResource);
		}

		return new DataDrivenFindingMigration(determineChangedMappings(oldMappings, newMappings), oldOptionMappings,
				useFindingIds);
	}

	/**
	 * Determines {@link CheckMapping} from the old and new mapping whose group has changed between old and new
	 * mappings or which are ignored in the new mapping.
	 */
	@VisibleForTesting
	static PairList<CheckMapping, CheckMapping> determineChangedMappings(Map<String, CheckMapping> oldMappings,
			Map<String, CheckMapping> newMappings) {
		PairList<CheckMapping, CheckMapping> changedMappings = new PairList<>();
		// Only checks in the old mapping are visited; checks that exist only in the new mapping
		// produce no migration.
		for (Map.Entry<String, CheckMapping> oldMappingEntry : oldMappings.entrySet()) {
			String checkId = oldMappingEntry.getKey();
			CheckMapping oldMapping = oldMappingEntry.getValue();

			CheckMapping newMapping = newMappings.get(checkId);
			// Every old check must still be present in the new mapping, otherwise migration
			// creation fails with an IllegalStateException.
			Preconditions.checkState(newMapping != null, "There is an old mapping for check " + checkId
					+ " that is missing in the new version. If the check has been removed also remove the entry from the previous mapping file.");
			// A mapping counts as changed when its group differs or it became ignored; other field
			// changes are not migrated.
			if (!oldMapping.group.equals(newMapping.group) || isCheckIgnoredInNewMapping(oldMapping, newMapping)) {
				changedMappings.add(oldMapping, newMapping);
			}
		}
		return changedMappings;
	}

	/**
	 * Returns {@code true} if the default enablement of a check changed to {@code null} in the new mapping, which means
	 * that the check is ignored.
	 */
	private static boolean isCheckIgnoredInNewMapping(CheckMapping oldMapping, CheckMapping newMapping) {
		// Reference comparison is used on the enablement values; the check is ignored only when
		// the new value is null and the old one was not.
		return oldMapping.defaultEnablement != newMapping.defaultEnablement && newMapping.defaultEnablement == null;
	}
}
