package com.melnevo.index.repository;

import com.melnevo.index.repository.history.EElementHistoryChangeType;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Change types for versioned elements. Each maps to a corresponding {@link EElementHistoryChangeType}.
 */
@IndexValueClass
@ExportToTypeScript
public enum ERepositoryChangeType {

	/** Resource was added. */
	ADD(EElementHistoryChangeType.ADD),

	/** Resource was edited. */
	EDIT(EElementHistoryChangeType.EDIT),

	/** Resource was deleted. */
	DELETE(EElementHistoryChangeType.DELETE);

	/**
	 * Every constant must pass a history change type, so toHistoryChangeType never returns null.
	 */
	ERepositoryChangeType(EElementHistoryChangeType historyChangeType) {
		this.historyChangeType = historyChangeType;
	}

	/** The corresponding history change type. */
	private final EElementHistoryChangeType historyChangeType;

	/**
	 * There is no MOVE or COPY here; these repository changes map only to ADD, EDIT or DELETE
	 * history entries.
	 */
	public EElementHistoryChangeType toHistoryChangeType() {
		return historyChangeType;
	}
}
