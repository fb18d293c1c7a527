package com.melnevo.core.analysis.configuration.index;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An Analysis Profiles Index.
 */
@Index(name = AnalysisProfileIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class AnalysisProfileIndex implements IGlobalIndex {

	private final ValueIndex<AnalysisProfile> delegateIndex;

	/**
	 * Name of the analysis profile index.
	 */
	public static final String INDEX_NAME = "analysis-profiles";

	/**
	 * Constructor.
	 */
	public AnalysisProfileIndex(IStore store) {
		// Profiles are stored via Java serialization, keyed by profile name.
		delegateIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Returns the AnalysisProfile stored under the given {@code name}.
	 */
	public AnalysisProfile getProfile(String name) throws StorageException {
		// Returns whatever the delegate returns for an unknown name.
		return delegateIndex.getValue(name);
	}

	/**
	 * Returns all AnalysisProfiles stored under the given {@code names}.
	 *
	 * @param forceExistence Whether all of the {@code names} must exist in this index.
	 */
	public List<AnalysisProfile> getProfiles(List<String> names, boolean forceExistence)
			throws StorageException {
		return delegateIndex.getValues(names, forceExistence);
	}

	/**
	 * Returns all AnalysisProfiles in this index.
	 */
	public List<AnalysisProfile> getAllProfiles() throws StorageException {
		// getAllEntries yields name/value pairs; only the values are returned.
		return delegateIndex.getAllEntries().getSecondList();
	}

	/**
	 * Sets the given AnalysisProfile.
	 */
	public void setProfile(AnalysisProfile analysisProfile) throws StorageException {
		// The profile's own name is the key, so storing a profile with an existing name replaces
		// the old one.
		delegateIndex.setValue(analysisProfile.getName(), analysisProfile);
	}

	/**
	 * Series of actions to be performed after the history has been deleted.
	 * <ul>
	 *     <li>Delete the analysis profile from the index.</li>
	 * </ul>
	 *
	 * @param analysisProfileName The name of the deleted analysis profile.
	 */
	public void deleteAfterHistoryHasBeenDeleted(String analysisProfileName) throws StorageException {
		// Intended to run only after the profile's history is gone, as the method name states.
		delegateIndex.removeValue(analysisProfileName);
	}
}
