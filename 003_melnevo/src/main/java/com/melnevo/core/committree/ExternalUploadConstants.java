package com.melnevo.core.committree;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Contains constants for different types of external uploads.
 */
@NullMarked
public final class ExternalUploadConstants {

	/** Constructor. */
	private ExternalUploadConstants() {
		// Instantiation always fails. The class only holds constants.
		throw new UtilsInstantiationNotSupportedException();
	}

	/** The connector id of the external analysis uploads. */
	public static final String EXTERNAL_ANALYSIS_CONNECTOR_ID = "external-analysis-uploads";

	/** The name of the external analysis commit tree. */
	public static final String EXTERNAL_ANALYSIS_COMMIT_TREE = EXTERNAL_ANALYSIS_CONNECTOR_ID + "-commit-tree";

	/** The connector id of the architecture uploads. */
	public static final String ARCHITECTURE_CONNECTOR_ID = "architecture-uploads";

	/** The name of the architecture upload commit tree. */
	public static final String ARCHITECTURE_COMMIT_TREE = ARCHITECTURE_CONNECTOR_ID + "-commit-tree";

	/** The connector id of the finding exclusion uploads. */
	public static final String FINDING_EXCLUSION_CONNECTOR_ID = "finding-exclusion-uploads";

	/** The name of the finding exclusion commit tree. */
	public static final String FINDING_EXCLUSION_COMMIT_TREE = FINDING_EXCLUSION_CONNECTOR_ID + "-commit-tree";

	/** The connector id of the element review uploads. */
	public static final String ELEMENT_REVIEW_CONNECTOR_ID = "review-uploads";

	/** The name of the element review commit tree. */
	public static final String ELEMENT_REVIEW_COMMIT_TREE = ELEMENT_REVIEW_CONNECTOR_ID + "-commit-tree";

	/** The connector id of the pre-commit uploads. */
	public static final String PRECOMMIT_CONNECTOR_ID = "precommit-uploads";

	/** The name of the pre-commit commit tree. */
	public static final String PRE_COMMIT_COMMIT_TREE = PRECOMMIT_CONNECTOR_ID + "-commit-tree";

}
