/*
 * Builds a chain of configuration-option migrations for findings from two versions of
 * check-mapping TSV files, then applies that chain to a JSON object. The main factory reads the
 * old mappings, the next version's mappings and an optional old option-mapping file.
 * determineChangedMappings pairs each old mapping with its new counterpart when the group changed
 * or the check became ignored. The constructor turns each pair into a deletion or replacement for
 * the check and for each of its options, and migrateJson runs them in insertion order on the same
 * node. A second factory builds renames from readable check names to check ids out of a
 * rename-only file.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.IJsonMigration;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.OptionMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class is responsible for migrating the name and the category of findings from a source to a target version. It
 * does this by comparing how findings were originally mapped in the source version (via the source check mappings) and
 * how they should be mapped in the target version (via the target check mappings). The check mappings are files named
 * like check-mappings.v[version].tsv.
 */
public class DataDrivenFindingMigration implements IJsonMigration {
    /**
     * This is the naming pattern for the check-mapping file names. The version is added to the pattern to obtain the concrete
     * file name.
     * The naming pattern look something like check-mappings.v8.tsv.
     */
    public static final String CHECK_MAPPINGS_MIGRATION_FILE_PREFIX = "check-mappings.v";

    /**
     * This is the naming pattern for check-mapping files that are used to migrate readable check names to check ids.
     */
    private static final String CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX = "check-mappings-rename-only.v";

    /**
     * This is the naming pattern for the option-mapping file names. The version is added to the pattern to obtain the concrete
     * file name.
     * The naming pattern look something like option-mapping.v8.tsv.
     */
    public static final String OPTION_MAPPING_MIGRATION_FILE_PREFIX = "option-mapping.v";

    /**
     * The location where check mappings for migration are put.
     */
    public static final String INTERNAL_CHECKS_MIGRATIONS_LOCATION = "/META-INF/migrations/internal-checks/";
    /**
     * Filled only while the constructor runs, one or more entries per changed mapping, and applied
     * in this order by migrateJson.
     */
    private final List<IJsonMigration> jsonMigrations = new ArrayList<>();

    /**
     * Private, so instances come only from migrateQualityIndicatorAndCategory; each changed pair
     * adds its migrations in the PairList's iteration order.
     */
    private DataDrivenFindingMigration(PairList<CheckMapping, CheckMapping> changedMappings,
                                       ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
        for (Pair<CheckMapping, CheckMapping> changedMapping : changedMappings) {
            addMigrations(changedMapping, optionMappings, useFindingIds);
        }
    }

    /**
     * For one old/new pair, adds the migration for the check itself first and then one per option
     * of that check. Options are looked up by the old mapping's check id, so an old check with no
     * entry in the option file only migrates the check itself.
     */
    private void addMigrations(Pair<CheckMapping, CheckMapping> changedMapping,
                               ListMap<String, OptionMapping> optionMappings, boolean useFindingIds) {
        CheckMapping oldMapping = changedMapping.getFirst();
        CheckMapping newMapping = changedMapping.getSecond();

        Collection<OptionMapping> checkOptionMappings = optionMappings.getCollectionOrEmpty(oldMapping.checkId);

        String oldCheck = oldMapping.getReadableCheckName();
        String newCheck = newMapping.getReadableCheckName();
        // Both the old and new keys switch together, so the JSON is matched either entirely by
        // readable names or entirely by check ids.
        if (useFindingIds) {
            oldCheck = oldMapping.checkId;
            newCheck = newMapping.checkId;
        }

        // An ignored target deletes the check and its options under the old group, and the new
        // group is not used. Otherwise the check moves from the old to the new group, renamed if
        // the names differ, while each option keeps its name and only changes group.
        if (newMapping.isIgnored()) {
            jsonMigrations.add(new ConfigurationOptionDeletion(oldCheck, oldMapping.group));
            checkOptionMappings.forEach(
                    mapping -> jsonMigrations.add(new ConfigurationOptionDeletion(mapping.optionName, oldMapping.group))
            );
        } else {
            jsonMigrations.add(
                    new ConfigurationOptionReplacement(oldCheck, oldMapping.group, newCheck, newMapping.group)
            );
            checkOptionMappings.forEach(
                    mapping -> jsonMigrations.add(new ConfigurationOptionReplacement(
                            mapping.optionName,
                            oldMapping.group,
                            mapping.optionName,
                            newMapping.group
                    ))
            );
        }
    }

    @Override
    public void migrateJson(ObjectNode json) {
        for (IJsonMigration migration : jsonMigrations) {
            migration.migrateJson(json);
        }
    }

    /**
     * Resolves file names from basePath and the version relative to context. For example,
     * oldVersion 8 reads check-mappings.v8.tsv and check-mappings.v9.tsv, plus
     * option-mapping.v8.tsv when it exists. Only the option file is optional: it becomes null when
     * absent.
     */
    public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> context, String basePath,
                                                                                int oldVersion,
                                                                                boolean useFindingIds) {
        Resource oldMappingsResources =
                Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + oldVersion + ".tsv");
        Resource oldOptionsMappingResource =
                Resource.asOptional(context, basePath + OPTION_MAPPING_MIGRATION_FILE_PREFIX + oldVersion + ".tsv").orElse(null);
        Resource newMappingsResources =
                Resource.of(context, basePath + CHECK_MAPPINGS_MIGRATION_FILE_PREFIX + (oldVersion + 1) + ".tsv");
        return migrateQualityIndicatorAndCategory(
                oldMappingsResources,
                oldOptionsMappingResource,
                newMappingsResources,
                useFindingIds
        );
    }

    /**
     * Returns one replacement per mapping in the rename-only file, keeping the group and changing
     * the key from the readable name to the check id; version 3 reads
     * check-mappings-rename-only.v3.tsv.
     */
    public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> context, String basePath, int version) {
        Resource checkMappingsResources =
                Resource.of(context, basePath + CHECK_MAPPINGS_RENAME_MIGRATION_FILE_PREFIX + version + ".tsv");

        Map<String, CheckMapping> checkMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
                checkMappingsResources);

        return CollectionUtils.map(checkMappings.values(), mapping -> new ConfigurationOptionReplacement(
                mapping.getReadableCheckName(),
                mapping.group,
                mapping.checkId,
                mapping.group
        ));
    }

    @VisibleForTesting
    static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Resource oldMappingsResources,
                                                                         Resource oldOptionsMappingResource,
                                                                         Resource newMappingsResources,
                                                                         boolean useFindingIds) {
        Map<String, CheckMapping> oldMappings =
                CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(oldMappingsResources);
        Map<String, CheckMapping> newMappings =
                CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(newMappingsResources);

        // An empty ListMap stands in when there is no option file, so getCollectionOrEmpty in
        // addMigrations yields no option migrations.
        ListMap<String, OptionMapping> oldOptionMappings = new ListMap<>();
        if (oldOptionsMappingResource != null) {
            oldOptionMappings = OptionMapping.readMappingsFromTsv(oldOptionsMappingResource);
        }

        return new DataDrivenFindingMigration(
                determineChangedMappings(oldMappings, newMappings),
                oldOptionMappings,
                useFindingIds
        );
    }

    /**
     * Iterates only the old mappings, so a check present only in the new file produces nothing. An
     * old check id absent from the new map fails with IllegalStateException instead of being
     * skipped.
     */
    @VisibleForTesting
    static PairList<CheckMapping, CheckMapping> determineChangedMappings(Map<String, CheckMapping> oldMappings,
                                                                         Map<String, CheckMapping> newMappings) {
        PairList<CheckMapping, CheckMapping> changedMappings = new PairList<>();

        for (Map.Entry<String, CheckMapping> oldMappingEntry : oldMappings.entrySet()) {
            String checkId = oldMappingEntry.getKey();
            CheckMapping oldMapping = oldMappingEntry.getValue();
            CheckMapping newMapping = newMappings.get(checkId);

            Preconditions.checkState(newMapping != null,
                    "There is an old mapping for check " + checkId + " that is missing in the new version. " +
                            "If the check has been removed also remove the entry from the previous mapping file.");

            // Group A to B adds a pair. Same group with the check newly ignored adds a pair. Same
            // group with both ignored, both active, or ignored becoming active adds nothing, and
            // neither does a changed readable name alone.
            if (!oldMapping.group.equals(newMapping.group) ||
                    isCheckIgnoredInNewMapping(oldMapping, newMapping)) {
                changedMappings.add(oldMapping, newMapping);
            }
        }
        return changedMappings;
    }

    private static boolean isCheckIgnoredInNewMapping(CheckMapping oldMapping, CheckMapping newMapping) {
        return newMapping.isIgnored() && !oldMapping.isIgnored();
    }

    /**
     * Read-only view of the collected migrations, in the order migrateJson applies them.
     */
    public List<IJsonMigration> getInnerMigrations() {
        return CollectionUtils.asUnmodifiable(jsonMigrations);
    }

}
