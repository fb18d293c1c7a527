package com.melnevo.index.testimpact.suggestion;

import java.io.Serializable;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Options used for computing and storing the suggested tests on the backend side.
 *
 */
@IndexValueClass
public sealed interface ITestSuggestionJobOptions extends Serializable permits TestSuggestionJobBase {

	/**
	 * @return the end commit used to determine the execution data used for the suggestion
	 */
	UnresolvedCommitDescriptor getEndCommit();
}
