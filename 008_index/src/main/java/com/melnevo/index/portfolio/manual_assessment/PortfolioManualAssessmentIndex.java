package com.melnevo.index.portfolio.manual_assessment;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Index to store all manual assessments and corresponding metadata, like the selected manual assessment, per portfolio
 * entry id.
 */
@Index(name = PortfolioManualAssessmentIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK})
public class PortfolioManualAssessmentIndex implements IProjectIndex {

	/**
	 * Name of the index.
	 */
	public static final String INDEX_NAME = "portfolio-manual-assessments";

	// Keys have the form "<entryId>/<createdAt>" or "<entryId>/selected", so a prefix scan on
	// "<entryId>/" finds everything for one entry.
	private static final String KEY_SEPARATOR = "/";
	// Cannot collide with an assessment key, because those end in a decimal timestamp.
	private static final String SELECTED_KEY_SUFFIX = "selected";

	private final ValueIndex<QualityGoalManualAssessment> delegate;

	/**
	 * New index based on the given store.
	 */
	public PortfolioManualAssessmentIndex(IStore store) {
		// Values are stored in Java serialized form, which is why QualityGoalManualAssessment must
		// stay Serializable.
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the currently selected manual assessment for the entry with id {@code entryId}. */
	public @Nullable QualityGoalManualAssessment getSelectedManualAssessment(UUID entryId) throws StorageException {
		return delegate.getValue(buildSelectedKey(entryId));
	}

	/** Changes the selected manual assessment for the entry with id {@code entryId}. */
	public void setSelectedManualAssessment(UUID entryId, @Nullable QualityGoalManualAssessment selected)
			throws StorageException {
		// Clearing the selection removes the key rather than storing null, so a later read returns
		// null.
		if (selected == null) {
			delegate.removeValue(buildSelectedKey(entryId));
		} else {
			delegate.setValue(buildSelectedKey(entryId), selected);
		}
	}

	/**
	 * Returns all manual assessments available for the entry with id {@code entryId}.
	 */
	public @Nullable List<QualityGoalManualAssessment> getAllAssessments(UUID entryId) throws StorageException {
		var prefix = entryId.toString() + KEY_SEPARATOR;
		String selectedKey = buildSelectedKey(entryId);
		// The selected copy shares the entry prefix and would otherwise show up as a duplicate of
		// a stored assessment.
		List<String> keys = delegate.getKeysStartingWith(prefix).stream()
				.filter(key -> !selectedKey.equals(key)).toList();
		return delegate.getValues(keys);
	}

	/**
	 * Adds a manual assessment for the {@code entryId} associated to portfolio entry.
	 */
	public void addAssessment(UUID entryId, QualityGoalManualAssessment manualAssessment) throws StorageException {
		// The key comes from createdAt only, so two assessments with the same timestamp for one
		// entry overwrite each other.
		delegate.setValue(buildAssessmentKey(entryId, manualAssessment.createdAt()), manualAssessment);
		// A newly added assessment always becomes the selected one.
		setSelectedManualAssessment(entryId, manualAssessment);
	}

	/**
	 * Removes {@code manualAssessment} for the {@code entryId} associated to portfolio entry.
	 */
	public void removeAssessment(UUID entryId, QualityGoalManualAssessment manualAssessment) throws StorageException {
		// The removal happens before the lookup below, so the removed assessment cannot be picked
		// again as the newest.
		delegate.removeValue(buildAssessmentKey(entryId, manualAssessment.createdAt()));
		QualityGoalManualAssessment selectedAssessment = getSelectedManualAssessment(entryId);
		// Selection is matched by creation timestamp, the same value that forms the storage key,
		// not by full record equality.
		if (selectedAssessment != null && selectedAssessment.createdAt() == manualAssessment.createdAt()) {
			List<QualityGoalManualAssessment> remaining = getAllAssessments(entryId);
			// With no assessments left, newest stays null and the selection is cleared.
			QualityGoalManualAssessment newest = null;
			if (remaining != null) {
				// Picks the largest createdAt; for example, with 1000 and 2000 remaining, 2000
				// becomes selected.
				newest = remaining.stream()
						.max(Comparator.comparingLong(QualityGoalManualAssessment::createdAt))
						.orElse(null);
			}
			setSelectedManualAssessment(entryId, newest);
		}
	}
	/** Builds a key to store a manual assessment created at {@code createdAt} for a given entry id. */
	private static String buildAssessmentKey(UUID entryId, long createdAt) {
		// For example, a createdAt of 1700000000000 gives "<entryId>/1700000000000".
		return entryId.toString() + KEY_SEPARATOR + createdAt;
	}

	/** Builds a key to store the selected manual assessment for a given entry id. */
	private static String buildSelectedKey(UUID entryId) {
		return entryId.toString() + KEY_SEPARATOR + SELECTED_KEY_SUFFIX;
	}
}
