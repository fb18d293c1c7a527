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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index that stores all {@link AnalysisProfile}s and their versions that were saved to Melnevo. Profiles are
 * identified by their {@link AnalysisProfile#getName()}.
 */
@Index(name = AnalysisProfileVersionedIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileVersionedIndex implements IGlobalIndex {
	/** Name of this index. */
	public static final String INDEX_NAME = "analysis-profile-versions";

	/** Username for edit history of changes done by the system. */
	public static final String SYSTEM_NAME = "[System]";
	/**
	 * Default commit message for an edit history of changes caused by an imported
	 * {@link AnalysisProfile}.
	 */
	public static final String PROFILE_IMPORTED = "Analysis Profile imported";
	/** Default commit message for an edit history of a created {@link AnalysisProfile}. */
	public static final String PROFILE_CREATED = "Analysis Profile created";
	/** Default commit message for an edit history of updated default {@link AnalysisProfile}. */
	public static final String DEFAULT_PROFILE = "Default Profile";
	/** Default commit message for an edit history of updated {@link AnalysisProfile} done by the system. */
	public static final String SYSTEM_PROFILE_UPDATE = "Profile updated by System";
	/**
	 * Default commit message for an edit history of {@link AnalysisProfile} that has new checks added by the system.
	 */
	public static final String SYSTEM_PROFILE_UPDATE_NEW_CHECKS =
			SYSTEM_PROFILE_UPDATE + " (Newly available checks added)";

	/** Delegate to back the persistence. */
	private final ValueIndex<AnalysisProfileVersionHistory> delegate;

	/**
	 * Constructor.
	 */
	public AnalysisProfileVersionedIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the version histories of all {@link AnalysisProfile}s. */
	public List<AnalysisProfileVersionHistory> getAllHistories() throws StorageException {
		// The keys are profile names; only the histories are returned, in the order the store
		// gives them.
		return delegate.getAllEntries().extractSecondList();
	}

	/**
	 * Returns the latest version of the requested {@link AnalysisProfile}. If the profile could not be found, null is
	 * returned.
	 */
	public @Nullable AnalysisProfile getProfile(String analysisProfileName) throws StorageException {
		AnalysisProfileVersionHistory profileVersionHistory = delegate.getValue(analysisProfileName);
		if (profileVersionHistory == null) {
			return null;
		}
		return profileVersionHistory.getProfile();
	}

	/**
	 * Retrieves all versions of the {@code AnalysisProfile} available in the version history. The profile is
	 * identified by its name.
	 *
	 * @param profileName
	 * 		The name of the profile to retrieve.
	 * @return All versions of the {@link AnalysisProfile} available in the version history, or null if there is none.
	 * @throws StorageException
	 * 		Reading or deserialization from the backing {@link IStore} fails.
	 */
	public @Nullable AnalysisProfileVersionHistory getAnalysisProfileVersionHistory(String profileName)
			throws StorageException {
		return delegate.getValue(profileName);
	}

	/**
	 * Removes the entry of the {@code AnalysisProfileVersionHistory} with the separate versions from the index
	 * completely. Use with caution!
	 */
	public void removeAnalysisProfileVersionHistory(String profileName) throws StorageException {
		delegate.removeValue(profileName);
	}

	/**
	 * Sets the {@link AnalysisProfileVersionHistory} for the given profile.
	 */
	public void setAnalysisProfileVersionHistory(String profileName,
												 AnalysisProfileVersionHistory history) throws StorageException {
		delegate.setValue(profileName, history);
	}

	/** Returns all {@link AnalysisProfileVersionHistory}s together with their profile names. */
	public PairList<String, AnalysisProfileVersionHistory> getAllAnalysisProfileHistories()
			throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Version history of a single analysis profile, consisting of the separate {@link AnalysisProfileEditVersion}s that
	 * store the {@code AnalysisProfile} in JSON format.
	 */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileVersionHistory(String analysisProfileName,
												List<AnalysisProfileEditVersion> history) implements Serializable {

		private void addVersion(long lastEdited, String editedBy, String editComment, String analysisProfileAsJSON) {
			// The new version number is the list size before adding, so numbers run 0, 1, 2, ...
			// and each version sits at the list index equal to its number. With three versions
			// stored (0 to 2), the next one gets number 3. getProfileForVersionNumber and
			// updateAnalysisProfileEditVersion both depend on this match between number and index.
			history.add(new AnalysisProfileEditVersion(history.size(), lastEdited, editedBy, editComment,
					analysisProfileAsJSON));
		}

		/**
		 * Converts all {@link AnalysisProfileEditVersion}s of this history into separate {@link AnalysisProfile}s.
		 */
		public List<AnalysisProfile> getProfiles() throws StorageException {
			List<AnalysisProfile> profiles = new ArrayList<>();

			for (AnalysisProfileEditVersion profileVersion : history) {
				profiles.add(
						fromJson(profileVersion.analysisProfileAsJSON(), analysisProfileName));
			}
			return profiles;
		}

		/**
		 * Returns the latest {@link AnalysisProfileEditVersion} of this history.
		 */
		public AnalysisProfileEditVersion getLatestVersion() {
			// Throws IndexOutOfBoundsException if the history is empty. Histories created through
			// beginNewAnalysisProfileHistory always hold at least one version.
			return history.get(history.size() - 1);
		}

		/**
		 * Returns all {@link AnalysisProfileEditVersion}s of this history.
		 */
		public List<AnalysisProfileEditVersion> getAllVersions() {
			// Returns the live backing list, so changes to it alter this history. Those changes
			// only reach the index once the history is stored again through setValue.
			return history;
		}

		/**
		 * Returns the number of the version that was valid at the given timestamp, or null if that is the latest version
		 * (or there is none).
		 */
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

		/**
		 * Converts the latest {@link AnalysisProfileEditVersion} of this history into an {@link AnalysisProfile}.
		 */
		public AnalysisProfile getProfile() throws StorageException {
			return fromJson(getLatestVersion().analysisProfileAsJSON(), analysisProfileName);
		}

		/**
		 * Converts the {@link AnalysisProfileEditVersion} with the given number into an {@link AnalysisProfile}, or
		 * returns null if there is no such version.
		 */
		public @Nullable AnalysisProfile getProfileForVersionNumber(int versionNumber) throws StorageException {
			// Rejects numbers outside 0 to size - 1 before reading from the list, so an unknown
			// version yields null rather than an IndexOutOfBoundsException.
			if (!(versionNumber < history().size()) || versionNumber < 0) {
				return null;
			}
			String analysisProfileAsJSON = history().get(versionNumber).analysisProfileAsJSON();
			return fromJson(analysisProfileAsJSON, analysisProfileName);
		}

		/**
		 * Allows to replace a specific {@link AnalysisProfileEditVersion} if needed.
		 */
		public void updateAnalysisProfileEditVersion(AnalysisProfileEditVersion profileEditVersion) {
			// The version number is used directly as the list index, so it must lie between 0 and
			// size - 1. Any other number makes List.set throw IndexOutOfBoundsException. The entry
			// at that index is replaced, not inserted, so the history length stays the same.
			history().set(profileEditVersion.versionNumber(), profileEditVersion);
		}
	}

	/**
	 * A specific numbered version of an analysis profile, storing the {@link AnalysisProfile} in JSON format together
	 * with its edit metadata.
	 */
	@IndexValueClass(containedInBackup = true)
	public record AnalysisProfileEditVersion(
			@JsonProperty("versionNumber") int versionNumber,
			@JsonProperty("lastEdited") long lastEdited,
			@JsonProperty("editedBy") @Nullable String editedBy,
			@JsonProperty("editComment") @Nullable String editComment2,
			@JsonProperty("analysisProfile") @Nullable String analysisProfileAsJSON
	) implements Serializable {
	}

	/**
	 * Adds a new {@link AnalysisProfile} to the version history of the analysis profile. The version counting is
	 * handled by this index automatically. The profile is only added to the history, if there actually are changes made
	 * in the profile by a previous one.
	 */
	public void addNewAnalysisProfileVersion(AnalysisProfile analysisProfile, String editedBy,
											 String editComment) throws StorageException {
		// Serializes first, so a serialization failure aborts the call before the index is read or
		// written.
		String json = toJson(analysisProfile);
		AnalysisProfileVersionHistory analysisProfileVersionHistory =
				delegate.getValue(analysisProfile.getName());
		if (analysisProfileVersionHistory != null) {
			// add only when there are actually changes in the content compared to the latest version
			String currentAnalysisProfileAsJSON =
					analysisProfileVersionHistory.getLatestVersion().analysisProfileAsJSON();
			// The stored JSON is read back through the version migration path, so older stored
			// profiles are compared in their current form.
			AnalysisProfile currentVersion =
					fromJson(currentAnalysisProfileAsJSON, analysisProfile.getName());
			AnalysisProfileHistoryVersionComparison difference =
					AnalysisProfileEditVersionComparison.getAnalysisProfileComparison(currentVersion,
							analysisProfile);
			// A null comparison result is treated as a change, so the new version is still stored
			// rather than silently dropped. If the profile equals the latest stored version,
			// nothing is written and the history stays as it is.
			if (difference == null || !difference.profileDifference().isEmpty()) {
				analysisProfileVersionHistory.addVersion(Instant.now().toEpochMilli(),
						editedBy, editComment, json);
				delegate.setValue(analysisProfile.getName(), analysisProfileVersionHistory);
			}
			// Returns here so an existing history is never replaced by a fresh one-entry history
			// below.
			return;
		}
		// First save under this name: the history starts with version 0, using the caller's author
		// and comment.
		delegate.setValue(analysisProfile.getName(), beginNewAnalysisProfileHistory(analysisProfile.getName(),
				Instant.now().toEpochMilli(), editedBy, editComment, analysisProfile));
	}

	/**
	 * Overrides the latest {@link AnalysisProfileEditVersion} of the analysis profile in the index with the given
	 * {@link AnalysisProfile}. This method does not add a new version to the history but instead updates the latest
	 * version. If no history exists yet, a new one is created by the system.
	 */
	public void updateCurrentProfileSilently(String analysisProfileName, AnalysisProfile analysisProfile) throws StorageException {
		AnalysisProfileVersionHistory versionHistory = delegate.getValue(analysisProfileName);
		if (versionHistory == null) {
			// No history exists yet, so a new one is started with the system as author. This means
			// the method never fails just because the profile is missing.
			delegate.setValue(analysisProfileName, beginNewAnalysisProfileHistory(analysisProfileName,
					DateTimeUtils.millisNow(), SYSTEM_NAME, PROFILE_CREATED, analysisProfile));
			return;
		}
		// update current version
		AnalysisProfileEditVersion latestVersion = versionHistory.getLatestVersion();
		AnalysisProfileEditVersion updatedVersion = new AnalysisProfileEditVersion(
				latestVersion.versionNumber(),
				latestVersion.lastEdited(), latestVersion.editedBy(), latestVersion.editComment2(),
				toJson(analysisProfile)
		);
		// Replaces the last entry instead of appending, so the history length and every version
		// number stay unchanged. The version number, timestamp, author and comment of the latest
		// entry are kept; only the stored JSON is swapped. Unlike addNewAnalysisProfileVersion,
		// this stores the profile even if it equals the latest version.
		versionHistory.history.remove(versionHistory.history.size() - 1);
		versionHistory.history.add(updatedVersion);
		delegate.setValue(analysisProfileName, versionHistory);
	}

	/**
	 * Initializes an entry with the latest version of the analysis profile in the index with the given
	 * {@link AnalysisProfile} version.
	 */
	private static AnalysisProfileVersionHistory beginNewAnalysisProfileHistory(
			String analysisProfileName, long lastEdited, String editedBy, String editComment,
			AnalysisProfile analysisProfile) throws StorageException {
		AnalysisProfileVersionHistory newHistory =
				new AnalysisProfileVersionHistory(analysisProfileName, new ArrayList<>());
		// The list passed in is mutable, so addVersion can append to it; the first entry therefore
		// gets version number 0.
		newHistory.addVersion(lastEdited, editedBy, editComment, toJson(analysisProfile));
		return newHistory;
	}

	private static AnalysisProfile fromJson(String json, String analysisProfileName) throws StorageException {
		try {
			// Stored JSON carries a format version and is migrated to CURRENT_VERSION on read. A
			// failed migration is rethrown as StorageException, so callers only handle storage
			// errors.
			return MelnevoVersionContainer.fromJson(json, AnalysisProfile.class,
					EAnalysisProfileVersion.CURRENT_VERSION, analysisProfileName);
		} catch (MigrationException e) {
			throw new StorageException(e);
		}
	}

	private static String toJson(AnalysisProfile analysisProfile) throws StorageException {
		try {
			// Writes with CURRENT_VERSION so that fromJson can later tell which migrations the
			// stored profile needs.
			return MelnevoVersionContainer.toJson(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}
}
