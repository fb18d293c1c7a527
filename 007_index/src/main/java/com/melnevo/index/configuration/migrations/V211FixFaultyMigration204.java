/*
 * Repairs analysis profiles in which the migration to profile version 204 disabled CHECK_ID.
 * migrate looks up the profile's stored edit history in the global versioned index and picks the
 * last snapshot older than 204. It then copies the check's enablement and its
 * excluded-function-names option from that snapshot back into the current profile JSON. The repair
 * runs only when four conditions hold: that snapshot used C together with a C++-family language,
 * the current profile uses C or Objective-C, the snapshot set the check explicitly, and the
 * current profile leaves it unset. Otherwise the input JSON comes back untouched.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.IJsonMigrator;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Fixes a faulty migration from V204.
 * Re-enables the {@link #CHECK_ID} check if it has been unintentionally disabled during migration.
 */
public class V211FixFaultyMigration204 implements IJsonMigrator {

	private static final String CHECK_ID = "cqse-compatible-declaration-shall-be-visible";
	private static final String CHECK_OPTION = "Excluded function names";
	private static final String ANALYSIS_GROUP_NAME = "Bad Practice";
	private static final EAnalysisProfileVersion FAULTY_MIGRATION = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_204;

	/**
	 * When this is null, migrate returns every profile unchanged, because there is no history to
	 * restore from.
	 */
	private final @Nullable AnalysisProfileVersionedIndex versionedIndex;

	public V211FixFaultyMigration204(GlobalStorageSystem globalStorageSystem) throws MigrationException {
		try {
			// The index is opened once per migrator instance, and a storage failure surfaces as
			// MigrationException, the only checked type migrate's callers handle.
			this.versionedIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		} catch (StorageException e) {
			throw new MigrationException(e);
		}
	}

	@Override
	public @NonNull String migrate(@Language("JSON") String currentJson) throws MigrationException {
		if (versionedIndex == null) {
			return currentJson;
		}
		String analysisProfileName = AnalysisProfileMigrationUtils.getAnalysisProfileName(currentJson);
		try {
			AnalysisProfileVersionHistory history = versionedIndex.getAnalysisProfileVersionHistory(analysisProfileName);
			// A profile without stored history has no pre-204 snapshot, so nothing can be
			// restored.
			if (history == null) {
				return currentJson;
			}
			AnalysisProfileEditVersion versionBeforeFaultyMigration = findVersionBeforeFaultyMigration(history);
			// Short-circuiting means the language sets are parsed only once a snapshot has been
			// found.
			if (versionBeforeFaultyMigration == null ||
					!isAffectedFromFaultyMigration(versionBeforeFaultyMigration) ||
					!checkCanBeRestored(currentJson)) {
				return currentJson;
			}
			// Index 0 holds the check's enablement and index 1 holds the excluded-function-names
			// option; either may be null.
			PairList<String, String> originalOptions = getOriginalOptionValues(versionBeforeFaultyMigration);

			// Skips when the snapshot never set the check, leaving nothing to restore, or when the
			// current profile sets it now, so a later user choice is not overwritten.
			if (checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(originalOptions) ||
					checkHasBeenChangedManuallyAfterFaultyMigration(currentJson)) {
				return currentJson;
			}
			return restoreCheckEnablement(currentJson, originalOptions);
		} catch (StorageException | JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Returns whether the {@link #CHECK_ID} had no explicit enablement before the faulty migration.
	 */
	private static boolean checkWasNotEnabledOrCorrectlyDisabledDuringMigration204(
			PairList<String, String> originalOptions) {
		// Relies on getOriginalOptionValues adding CHECK_ID first; reordering those adds would
		// make this read the option value instead.
		String checkEnablement = originalOptions.getSecond(0);
		return checkEnablement == null;
	}

	/**
	 * If the {@link #CHECK_ID} is set in the current profile, we do not restore it.
	 */
	private static boolean checkHasBeenChangedManuallyAfterFaultyMigration(@Language("JSON") String currentJson)
			throws MigrationException {
		return AnalysisProfileMigrationUtils.getOptionValue(currentJson, ANALYSIS_GROUP_NAME, CHECK_ID) != null;
	}

	/**
	 * The original migration was only wrong if C and one of the C++ languages were enabled before.
	 */
	private static boolean isAffectedFromFaultyMigration(AnalysisProfileEditVersion versionBeforeFaultyMigration)
			throws MigrationException {
		Set<String> languagesBeforeMigration =
				AnalysisProfileMigrationUtils.getLanguagesInUseJson(versionBeforeFaultyMigration.analysisProfileAsJSON());
		// For example, a snapshot using C and CPP counts as affected, while one using only CPP, or
		// only C, does not.
		return languagesBeforeMigration.contains("C") && (
				languagesBeforeMigration.contains("CPP") ||
						languagesBeforeMigration.contains("OBJECTIVE_CPP") ||
						languagesBeforeMigration.contains("CPP_MS_CLI") ||
						languagesBeforeMigration.contains("OPEN_CL"));

	}

	/**
	 * Only restore if C or Objective-C is currently in use.
	 */
	private static boolean checkCanBeRestored(String currentJson) throws MigrationException {
		Set<String> currentLanguages = AnalysisProfileMigrationUtils.getLanguagesInUseJson(currentJson);
		// A profile that now uses only CPP returns false here, so the repair is skipped even if
		// the snapshot qualified.
		return currentLanguages.contains("C") || currentLanguages.contains("OBJECTIVE_C");
	}

	private static PairList<String, String> getOriginalOptionValues(
			AnalysisProfileEditVersion versionBeforeFaultyMigration) throws MigrationException {
		PairList<String, String> pairs = new PairList<>();
		String originalEnablement = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration.analysisProfileAsJSON(), ANALYSIS_GROUP_NAME, CHECK_ID);
		pairs.add(CHECK_ID, originalEnablement);
		String originalOptionValue = AnalysisProfileMigrationUtils.getOptionValue(
				versionBeforeFaultyMigration.analysisProfileAsJSON(), ANALYSIS_GROUP_NAME, CHECK_OPTION);
		pairs.add(CHECK_OPTION, originalOptionValue);
		return pairs;
	}

	/**
	 * We pick the last analysis profile in the history with version < {@link #FAULTY_MIGRATION}.
	 */
	private static @Nullable AnalysisProfileEditVersion findVersionBeforeFaultyMigration(
			AnalysisProfileVersionHistory history) throws JsonSerializationException {
		AnalysisProfileEditVersion versionBeforeFaultyMigration = null;
		// Every version is scanned without an early exit, so the result is the last qualifying one
		// in the order getAllVersions returns; versions without JSON are skipped.
		for (AnalysisProfileEditVersion editVersion : history.getAllVersions()) {
			String json = editVersion.analysisProfileAsJSON();
			if (json == null) {
				continue;
			}
			Optional<EAnalysisProfileVersion> profileVersion =
					MelnevoVersionContainer.extractVersion(StringUtils.stringToBytes(json), FAULTY_MIGRATION);
			// Compares enum declaration positions, so this assumes the EAnalysisProfileVersion
			// constants are declared in ascending version order. A version whose value cannot be
			// extracted is ignored.
			if (profileVersion.isPresent() && profileVersion.get().ordinal() < FAULTY_MIGRATION.ordinal()) {
				versionBeforeFaultyMigration = editVersion;
			}
		}
		return versionBeforeFaultyMigration;
	}

	/**
	 * Restore the original enablement of the {@link #CHECK_ID} in the current analysis profile.
	 */
	private static String restoreCheckEnablement(@Language("JSON") String currentJson,
			PairList<String, String> optionsAndValues) throws JsonSerializationException {
		ObjectNode analysisProfile = JsonUtils.deserializeFromJson(currentJson, ObjectNode.class);
		ObjectNode analysisGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, ANALYSIS_GROUP_NAME);
		if (analysisGroup == null) {
			// Without the group there is nowhere to write the values, so the input is returned
			// unchanged.
			return currentJson;
		}
		ObjectNode options = CCSMAssert.checkedCast(analysisGroup.get("options"), ObjectNode.class);
		if (options == null) {
			// A missing options object is created and attached to the group so that both values
			// can be written.
			options = new ObjectMapper().createObjectNode();
			analysisGroup.set("options", options);
		}
		for (Pair<String, String> pair : optionsAndValues) {
			// put replaces any existing entry under the same key, so the check and its option both
			// take the snapshot's values.
			options.put(pair.getFirst(), pair.getSecond());
		}
		// Reserializes the whole modified profile tree, not just the group.
		return JsonUtils.serializeToJSON(analysisProfile);
	}
}
