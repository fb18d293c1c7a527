/*
 * Import info holding the findings and deleted findings reported for one uniform path, plus
 * optional file content; three public constructors fill in defaults and delegate to one private
 * constructor that copies both lists.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DetachedFinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Findings in files. This represents non-aggregated information.
 */
public class V86ExternalAnalysisImportInfoFindings extends V86ExternalAnalysisImportInfo<List<V48DetachedFinding>> {
	private static final long serialVersionUID = 1L;

	/** The actual data */
	private final List<V48DetachedFinding> findings;

	/**
	 * The file content, required only if you want to generate in-line annotations.
	 */
	private final @Nullable String content;

	/** Deleted findings. */
	private final @Nullable List<V48DetachedFinding> deletedFindings;

	public V86ExternalAnalysisImportInfoFindings(String path, List<V48DetachedFinding> findings) {
		// Without deleted findings an empty list is passed, so the stored deletions list is empty
		// rather than null.
		this(path, findings, Collections.emptyList());
	}

	public V86ExternalAnalysisImportInfoFindings(String path, List<V48DetachedFinding> findings,
			List<V48DetachedFinding> deletedFindings) {
		// No file content is given on this path, so content stays null.
		this(path, findings, deletedFindings, null);
	}

	public V86ExternalAnalysisImportInfoFindings(String path, List<V48DetachedFinding> findings, String content) {
		this(path, findings, Collections.emptyList(), content);
	}

	/** Constructor. */
	private V86ExternalAnalysisImportInfoFindings(String path, List<V48DetachedFinding> findings,
			List<V48DetachedFinding> deletedFindings, String content) {
		super(path);
		// copy to avoid exposing internals
		this.findings = new ArrayList<>(findings);
		this.content = content;
		// Because of this copy the field is never null after construction, and a null argument for
		// either list fails with a NullPointerException from the ArrayList constructor.
		this.deletedFindings = new ArrayList<>(deletedFindings);
	}
}
