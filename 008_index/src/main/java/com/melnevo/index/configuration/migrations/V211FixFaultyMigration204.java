/*
 * Repairs one check setting in an analysis profile's JSON by comparing the profile with its last
 * stored version from before EAnalysisProfileVersion 204. The constructor opens the global
 * AnalysisProfileVersionedIndex. migrate then looks up the profile's history by name, picks the
 * version from before 204, and runs a chain of guards, each of which returns the input JSON
 * unchanged when it fails. Only when every guard passes are the old check enablement and the old
 * "Excluded function names" value read from that version and written back into the "Bad Practice"
 * group of the current JSON. Storage and JSON errors on this path are rethrown as
 * MigrationException.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex.AnalysisProfileEditVersion;
import com.melnevo.index.configuration.AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Restores enablement of check {@link #CHECK_ID} in {@link #ANALYSIS_GROUP_NAME} if it was
 * unintentionally disabled during {@link EAnalysisProfileVersion#ANALYSIS_PROFILE_VERSION_204}
 */
public class V211FixFaultyMigration204 implements CustomJsonMigrator {

	/**
	 * Option key under which the check's enablement is read in the group's options; it is also the
	 * first entry written back on restore.
	 */
	private static final String CHECK_ID = "cqse-compatible-declaration-shall-be-visible";
	private static final String CHECK_OPTION = "Excluded function names";

	private static final String ANALYSIS_GROUP_NAME = "Bad Practice";
	/**
	 * Stored profile versions whose ordinal is below this one count as taken before the faulty
	 * step.
	 */
	private static final EAnalysisProfileVersion FAULTY_MIGRATION = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_204;

	/** Index holding the version history of the analysis profiles. */
	private final @Nullable AnalysisProfileVersionedIndex versionedIndex;

	/**
	 * Opens the versioned index once; a StorageException is rethrown as MigrationException, so
	 * construction fails rather than producing a migrator without an index.
	 */
	public V211FixFaultyMigration204(GlobalStorageSystem globalStorageSystem) throws MigrationException {
		super();
		try {
			versionedIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		} catch (StorageException e) {
			throw new MigrationException(e);
		}
	}

	@Override
	public @NonNull String migrate(@Language("JSON") String currentJson) throws MigrationException {
		// Without an index there is no history to compare against, so the profile passes through
		// untouched.
		if (versionedIndex == null) {
			return currentJson;
		}

		// The history is keyed by the profile name read from the JSON being migrated.
		String analysisProfileName = AnalysisProfileMigrationUtils.getAnalysisProfileName(currentJson);
		try {
			AnalysisProfileVersionHistory history = versionedIndex.getAnalysisProfileVersionHistory(analysisProfileName);
			if (history == null) {
				return currentJson;
			}

			// Null when no stored version has a readable profile version below 204, so there is
			// nothing to compare with.
			AnalysisProfileEditVersion versionBeforeFaultyMigration = findVersionBeforeFaultyMigration(history);
			if (versionBeforeFaultyMigration == null) {
				return currentJson;
			}

			if (!isAffectedFromFaultyMigration(versionBeforeFaultyMigration)) {
				// did not have a C-language before, or is not relevant (but only these) anymore and therefore not
				// caused by the faulty migration
				return currentJson;
			}

			if (!checkCanBeRestored(currentJson)) {
				// no C or ObjC language anymore, nothing to do.
				return currentJson;
			}

			// Index 0 holds the check enablement and index 1 holds the excluded-names option; the
			// next guard reads index 0.
			PairList<String, @Nullable String> originalOptions = getOriginalOptionValues(versionBeforeFaultyMigration);

			if (checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(originalOptions)) {
				// was not caused by the faulty migration
				return currentJson;
			}

			if (checkHasBeenChangedManuallyAfterFaultyMigration(currentJson)) {
				// user presumably intentionally changed something, so leave it.
				return currentJson;
			}

			// Example: the pre-204 version used C and CPP and held a value for the check, and the
			// current profile still uses C and holds no value for it, so both old values are
			// written back.
			return restoreCheckEnablement(currentJson, originalOptions);
		} catch (StorageException | JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static boolean checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(
			PairList<String, @Nullable String> originalOptions) {
		// Reads the enablement at index 0, which relies on getOriginalOptionValues adding the
		// check id first; null means the old version had no value for the check, so there is
		// nothing to restore.
		String checkEnablement = originalOptions.getSecond(0);
		return checkEnablement == null;
	}

	private static boolean checkHasBeenChangedManuallyAfterFaultyMigration(@Language("JSON") String currentJson)
			throws MigrationException {
		// True when the current profile already holds any value for the check in the group, which
		// restoring would overwrite.
		return AnalysisProfileMigrationUtils.getOptionValue(currentJson, ANALYSIS_GROUP_NAME,
				CHECK_ID) != null;
	}

	private static boolean isAffectedFromFaultyMigration(AnalysisProfileEditVersion versionBeforeFaultyMigration)
			throws MigrationException {
		Set<String> languagesBeforeMigration =
				AnalysisProfileMigrationUtils.getLanguagesInUseJson(versionBeforeFaultyMigration.analysisProfileAsJSON());
		// Affected only when the old languages included C together with at least one of CPP,
		// OBJECTIVE_CPP, CPP_MS_CLI or OPEN_CL; for example, {C} alone gives false and {C, CPP}
		// gives true.
		return languagesBeforeMigration.contains("C") && (languagesBeforeMigration.contains("CPP") ||
				languagesBeforeMigration.contains("OBJECTIVE_CPP") || languagesBeforeMigration.contains("CPP_MS_CLI") ||
				languagesBeforeMigration.contains("OPEN_CL"));
	}

	private static boolean checkCanBeRestored(String currentJson) throws MigrationException {
		Set<String> currentLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(currentJson);
		// Restoring is worthwhile only while the current profile still uses C or OBJECTIVE_C.
		return currentLanguages.contains("C") || currentLanguages.contains("OBJECTIVE_C");
	}

	private static PairList<String, @Nullable String> getOriginalOptionValues(
			AnalysisProfileEditVersion versionBeforeFaultyMigration) throws MigrationException {
		PairList<String, @Nullable String> pairs = new PairList<>();
		// Both values come from the pre-204 JSON, and either may be null if that option was absent
		// there.
		String originalEnablement = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration.analysisProfileAsJSON(), ANALYSIS_GROUP_NAME, CHECK_ID);
		pairs.add(CHECK_ID, originalEnablement);
		String originalOptionValue = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration.analysisProfileAsJSON(), ANALYSIS_GROUP_NAME, CHECK_OPTION);
		pairs.add(CHECK_OPTION, originalOptionValue);
		return pairs;
	}

	private static @Nullable AnalysisProfileEditVersion findVersionBeforeFaultyMigration(
			AnalysisProfileVersionHistory history) throws JsonSerializationException {
		AnalysisProfileEditVersion versionBeforeFaultyMigration = null;
		// Scans every version and overwrites the candidate on each match, so the result is the
		// last qualifying version in the order getAllVersions returns them.
		for (AnalysisProfileEditVersion editVersion : history.getAllVersions()) {
			String json = editVersion.analysisProfileAsJSON();
			if (json == null) {
				// skip versions without a stored profile
				continue;
			}
			Optional<EAnalysisProfileVersion> profileVersion =
					MelnevoVersionContainer.extractVersion(json, EAnalysisProfileVersion.class);
			// Versions with no extractable profile version are ignored, as are those at 204 or
			// later.
			if (profileVersion.isPresent() && profileVersion.get().ordinal() < FAULTY_MIGRATION.ordinal()) {
				// the last matching version is the one right before the faulty migration
				versionBeforeFaultyMigration = editVersion;
			}
		}
		return versionBeforeFaultyMigration;
	}

	private static String restoreCheckEnablement(@Language("JSON") String currentJson,
			PairList<String, @Nullable String> optionsAndValues) throws JsonSerializationException {
		ObjectNode analysisProfile = JsonUtils.deserializeFromJson(currentJson, ObjectNode.class);

		ObjectNode analysisGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, ANALYSIS_GROUP_NAME);
		// Without the group there is nowhere to put the values, so the JSON is returned as it came
		// in.
		if (analysisGroup == null) {
			return currentJson;
		}
		ObjectNode options = CCSMAssert.checkedCast(analysisGroup.get("options"),
				ObjectNode.class);
		// A group with no options object gets a new empty one attached before any values are
		// added.
		if (options == null) {
			options = new ObjectMapper().createObjectNode();
			analysisGroup.set("options", options);
		}
		for (Pair<String, @Nullable String> pair : optionsAndValues) {
			// Jackson's ObjectNode.put with a null String stores a JSON null, so an option absent
			// in the old version is written as null rather than skipped.
			options.put(pair.getFirst(), pair.getSecond());
		}
		return JsonUtils.serializeToJSON(analysisProfile);
	}
}
