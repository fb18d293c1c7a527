package com.melnevo.service.testimpact.information_retrieval.scoring;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The enum constant names are exported to TypeScript, so renaming one changes that interface too.
 */
@ExportToTypeScript
public enum EScoringOperator {
	/**
	 * Uses the practical scoring function from Apache Lucene.
	 */
	LUCENE_PRACTICAL_SCORING,
	/**
	 * Uses the BM25 scoring algorithm.
	 */
	BM25
}
