package com.melnevo.index.portfolio;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index storing manual assessments of projects.
 */
@Index(name = PortfolioManualAssessmentIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class PortfolioManualAssessmentIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "portfolio-manual-assessments";

	/** Key under which the selected assessment is stored. */
	private static final String SELECTED_MANUAL_ASSESSMENT_KEY = "selected-manual-assessment-key";

	// Assessments are stored under their creation timestamp as key, plus one reserved key for the
	// selected one.
	private final ValueIndex<QualityGoalManualAssessment> delegate;

	/** Constructor. */
	public PortfolioManualAssessmentIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Gets the currently selected manual assessment or <code>null</code> if none is selected.
	 */
	public @Nullable QualityGoalManualAssessment getSelectedManualAssessment() throws StorageException {
		// Returns the stored copy under the reserved key, not a lookup of the timestamp key.
		return delegate.getValue(SELECTED_MANUAL_ASSESSMENT_KEY);
	}

	/**
	 * Sets the currently selected manual assessment or unsets it if parameter is <code>null</code>.
	 */
	public void setSelectedManualAssessment(@Nullable QualityGoalManualAssessment selected) throws StorageException {
		if (selected == null) {
			delegate.removeValue(SELECTED_MANUAL_ASSESSMENT_KEY);
		} else {
			delegate.setValue(SELECTED_MANUAL_ASSESSMENT_KEY, selected);
		}
	}

	/** Gets list of all manual assessments. */
	public @Nullable List<QualityGoalManualAssessment> getAllAssessments() throws StorageException {
		// The reserved key lives in the same key space, so it is filtered out to avoid listing the
		// selection twice.
		List<String> keys = delegate.getAllKeys().stream().filter(key -> !SELECTED_MANUAL_ASSESSMENT_KEY.equals(key))
				.toList();
		return delegate.getValues(keys);
	}

	/**
	 * Adds an assessment to the list of past assessments and selects it.
	 */
	public void addAssessment(QualityGoalManualAssessment manualAssessment) throws StorageException {
		// The key is the creation time in milliseconds, e.g. "1700000000000"; two assessments with
		// equal createdAt overwrite each other.
		delegate.setValue(String.valueOf(manualAssessment.getCreatedAt()), manualAssessment);
		setSelectedManualAssessment(manualAssessment);
	}

	/**
	 * Removes an assessment.
	 */
	public void removeAssessment(QualityGoalManualAssessment manualAssessment) throws StorageException {
		// Removing an unknown timestamp leaves the index unchanged apart from the selection check
		// below.
		delegate.removeValue(String.valueOf(manualAssessment.getCreatedAt()));

		QualityGoalManualAssessment selectedAssessment = getSelectedManualAssessment();
		// Selection is matched by creation time, the same identity used for the storage key.
		if (selectedAssessment != null && selectedAssessment.createdAt == manualAssessment.getCreatedAt()) {
			delegate.removeValue(SELECTED_MANUAL_ASSESSMENT_KEY);
		}
	}
}
