package com.melnevo.index.repository.history;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Elements can be added, deleted, edited, moved, copied or changed by an external upload. */
@IndexValueClass
@ExportToTypeScript
public enum EElementHistoryChangeType {
	/** An element has been added. */
	ADD("added"),

	/** An element has been edited. */
	EDIT("changed"),

	/** An element has been deleted. */
	DELETE("deleted"),

	/** An element has been moved. */
	MOVE("moved"),

	/** An element has been copied. */
	COPY("copied"),

	/** An element has been changed because of an external upload (e.g. coverage, external findings) */
	EXTERNAL_ANALYSIS_UPLOAD("data uploaded");

	/** Convenience set for checks on whether an element changed its origin. */
	public static final Set<EElementHistoryChangeType> ORIGIN_CHANGE = EnumSet.of(
			EElementHistoryChangeType.MOVE,
			EElementHistoryChangeType.COPY);

	/** Human-readable name */
	public final String displayName;

	/**
	 * The display name is a past-tense phrase, so it reads naturally after an element name in a
	 * sentence.
	 */
	private EElementHistoryChangeType(String displayName) {
		this.displayName = displayName;
	}

}
