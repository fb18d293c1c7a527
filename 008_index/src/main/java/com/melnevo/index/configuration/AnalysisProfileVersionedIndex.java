package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileEditVersionComparison;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfileHistoryVersionComparison;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@Index(name = AnalysisProfileVersionedIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileVersionedIndex implements IGlobalIndex {
	private final ValueIndex<AnalysisProfileVersionHistory> delegate;

	public static final String INDEX_NAME = "analysis-profile-versions";
	public static final String SYSTEM_NAME = "[System]";
	public static final String PROFILE_IMPORTED = "Analysis Profile imported";
	public static final String PROFILE_CREATED = "Analysis Profile created";
	public static final String DEFAULT_PROFILE = "Default Profile";
	public static final String SYSTEM_PROFILE_UPDATE = "Profile updated by System";
	public static final String SYSTEM_PROFILE_UPDATE_NEW_CHECKS = "Profile updated by System (Newly available checks added)";

	public AnalysisProfileVersionedIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the current version of the {@link AnalysisProfile} with the given name.
	 */
	public @Nullable AnalysisProfile getProfile(String analysisProfileName,
												GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Returns null when no history is stored under this name; otherwise the latest version is
		// deserialized.
		AnalysisProfileVersionHistory profileVersionHistory = delegate.getValue(analysisProfileName);
		if (profileVersionHistory == null) {
			return null;
		}
		return profileVersionHistory.getProfile(globalStorageSystem);
	}

	/** Returns the {@link AnalysisProfileVersionHistory} that contains the version history for a certain analysis profile. */
	public @Nullable AnalysisProfileVersionHistory getAnalysisProfileVersionHistory(String profileName) throws StorageException {
		return delegate.getValue(profileName);
	}

	/** Removes the {@link AnalysisProfileVersionHistory} that contains the version history for a certain analysis profile. */
	public void removeAnalysisProfileVersionHistory(String profileName) throws StorageException {
		delegate.removeValue(profileName);
	}

	/**
	 * Set the analysis profile version history for the given profile name.
	 */
	public void setAnalysisProfileVersionHistory(String profileName, AnalysisProfileVersionHistory history) throws StorageException {
		delegate.setValue(profileName, history);
	}

	/** Returns a {@link PairList} of all analysis profiles with their version history. */
	public PairList<String, AnalysisProfileVersionHistory> getAllAnalysisProfileHistories() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Contains the name of the analysis profile and the history of the changes made to it. */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileVersionHistory(String analysisProfileName, List<AnalysisProfileEditVersion> history) implements Serializable {
		private void addVersion(long lastEdited, String editedBy, String editComment,
								String analysisProfileAsJSON) {
			// Version numbers equal the list index at insertion, so the first version is 0 and
			// numbers stay contiguous as long as entries are only appended or replaced in place.
			history.add(new AnalysisProfileEditVersion(history.size(), lastEdited, editedBy,
					editComment, analysisProfileAsJSON));
		}

		/** Returns the latest version that has been written for that analysis profile. */
		public AnalysisProfileEditVersion getLatestVersion() {
			return history.getLast();
		}

		/** Returns all edit versions that contain the changes with meta information. */
		public List<AnalysisProfileEditVersion> getAllVersions() {
			// Returns the live backing list, so changes made by callers modify this history
			// directly.
			return history;
		}

		/** Returns the version number that is currently valid at the given timestamp. */
		public @Nullable Integer getDisplayedVersionNumber(long timestamp) {
			if (history.isEmpty()) {
				return null;
			}

			AnalysisProfileEditVersion currentVersion = history.reversed()
					.stream()
					.filter(version -> version.lastEdited() <= timestamp)
					.findFirst()
					.orElse(history.getFirst());

			if (currentVersion.versionNumber() == getLatestVersion().versionNumber()) {
				return null;
			}

			return currentVersion.versionNumber();
		}

		/** Returns the {@link AnalysisProfile} of the latest version. */
		public AnalysisProfile getProfile(GlobalStorageSystem globalStorageSystem) throws StorageException {
			return fromJson(getLatestVersion().analysisProfileAsJSON(), analysisProfileName, globalStorageSystem);
		}

		/** Returns the {@link AnalysisProfile} for the specific version number, or null if no profile with that version number exists. */
		public @Nullable AnalysisProfile getProfileForVersionNumber(int versionNumber,
																	GlobalStorageSystem globalStorageSystem) throws StorageException {
			// Matches on the stored version number rather than the list position, and returns null
			// for a number that does not exist.
			AnalysisProfileEditVersion version = history().stream()
					.filter(editVersion -> editVersion.versionNumber() == versionNumber)
					.findFirst()
					.orElse(null);

			if (version == null) {
				return null;
			}

			return fromJson(version.analysisProfileAsJSON(), analysisProfileName, globalStorageSystem);
		}
	}

	/**
	 * Contains the information about one change that has been made to the analysis profile:
	 * the version number of that change, who changed it, when this version started, and the comment about it.
	 */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileEditVersion(@JsonProperty("versionNumber") int versionNumber,
											 @JsonProperty("lastEdited") long lastEdited,
											 @JsonProperty("editedBy") @Nullable String editedBy,
											 @JsonProperty("editComment") @Nullable String editComment2,
											 @JsonProperty("analysisProfile") @Nullable String analysisProfileAsJSON)
			implements Serializable {
	}

	/**
	 * Adds a new version of the analysis profile to the version history.
	 */
	public void addNewAnalysisProfileVersion(AnalysisProfile analysisProfile,
											 String editedBy, String editComment,
											 GlobalStorageSystem globalStorageSystem) throws StorageException {
		String json = toJson(analysisProfile);
		// Histories are keyed by profile name, so renaming a profile starts a separate history
		// under the new name.
		AnalysisProfileVersionHistory analysisProfileVersionHistory = delegate.getValue(
				analysisProfile.getName());

		// The stored latest version is deserialized through the version migration so the
		// comparison runs against the current model rather than raw JSON.
		if (analysisProfileVersionHistory != null) {
			String currentAnalysisProfileAsJSON = analysisProfileVersionHistory.getLatestVersion().analysisProfileAsJSON();

			AnalysisProfile currentVersion = fromJson(currentAnalysisProfileAsJSON,
					analysisProfile.getName(), globalStorageSystem);

			AnalysisProfileHistoryVersionComparison difference = AnalysisProfileEditVersionComparison.getAnalysisProfileComparison(currentVersion, analysisProfile);

			// A null comparison result is treated as a difference, so a new version is still
			// written in that case.
			if (difference != null && difference.profileDifference().isEmpty()) {
				// do not add a new version if there is no difference.
				return;
			}

			// The timestamp is taken at write time, not from the profile, so
			// getDisplayedVersionNumber compares against when the version was stored.
			analysisProfileVersionHistory.addVersion(Instant.now().toEpochMilli(), editedBy, editComment, json);

			// The history is mutated in memory and must be written back; without setValue the new
			// version would not be persisted.
			delegate.setValue(analysisProfile.getName(), analysisProfileVersionHistory);
		} else {
			// Start a new version history
			delegate.setValue(analysisProfile.getName(),
					beginNewAnalysisProfileHistory(analysisProfile.getName(), Instant.now().toEpochMilli(), editedBy, editComment, analysisProfile));
		}
	}

	/**
	 * Updates the current version of the given profile silently, without adding a new version entry.
	 */
	public void updateCurrentProfileSilently(String analysisProfileName, AnalysisProfile analysisProfile) throws StorageException {
		AnalysisProfileVersionHistory versionHistory = delegate.getValue(analysisProfileName);

		if (versionHistory == null) {
			// No history stored yet, so start one with this profile
			delegate.setValue(analysisProfileName, beginNewAnalysisProfileHistory(analysisProfileName,
					DateTimeUtils.millisNow(),SYSTEM_NAME, AnalysisProfileVersionedIndex.PROFILE_CREATED, analysisProfile));
			return;
		}

		AnalysisProfileEditVersion latestVersion = versionHistory.getLatestVersion();

		AnalysisProfileEditVersion updatedVersion = new AnalysisProfileEditVersion(latestVersion.versionNumber,
				latestVersion.lastEdited, latestVersion.editedBy, latestVersion.editComment2, toJson(analysisProfile));

		// Replaces the last entry in place, keeping its version number, timestamp, author and
		// comment, so the version count and numbering stay unchanged and only the stored profile
		// JSON differs.
		versionHistory.history.removeLast();
		versionHistory.history.add(updatedVersion);

		delegate.setValue(analysisProfileName, versionHistory);
	}

	/** Creates a new analysis profile version history to represent the first version of an analysis profile. */
	private static AnalysisProfileVersionHistory beginNewAnalysisProfileHistory(String analysisProfileName, long lastEdited,
																				String editedBy, String editComment,
																				AnalysisProfile analysisProfile) throws StorageException {

		AnalysisProfileVersionHistory newHistory = new AnalysisProfileVersionHistory(analysisProfileName, new ArrayList<>());
		newHistory.addVersion(lastEdited, editedBy, editComment, toJson(analysisProfile));

		return newHistory;
	}

	private static AnalysisProfile fromJson(String json, String analysisProfileName,
											GlobalStorageSystem globalStorageSystem) throws StorageException {
		try {
			// Stored JSON may come from an older profile format and is migrated to CURRENT_VERSION
			// while reading; migration failures surface as StorageException so callers handle a
			// single checked exception type.
			return MelnevoVersionContainer.fromJson(json, EAnalysisProfileVersion.context(globalStorageSystem),
					AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION, analysisProfileName);
		} catch (MigrationException e) {
			throw new StorageException(e);
		}
	}

	private static String toJson(AnalysisProfile analysisProfile) throws StorageException {
		try {
			// Always writes in CURRENT_VERSION format, so every version added or updated here can
			// be read back by fromJson without migration.
			return MelnevoVersionContainer.toJson(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}
}
