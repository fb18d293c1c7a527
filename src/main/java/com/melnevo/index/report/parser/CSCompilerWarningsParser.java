/*
 * Imports C# compiler warnings from build logs: the base class matches each warning line, and this
 * subclass keeps only rule ids with the exact prefix CS and files them under the C# compiler
 * category.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.CSCompilerWarningsMessageManager;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Parser for the warnings of the C# compiler (rule ids {@code CS....}) in build logs. */
public class CSCompilerWarningsParser extends CSCompilerWarningsLikeParserBase {

	@Override
	protected String getInternalFindingsCategoryName() {
		return CSCompilerWarningsMessageManager.CATEGORY_NAME;
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		// Compared exactly: for CS0168 the prefix is CS and the warning is kept, while CA1001
		// gives CA and is skipped.
		return List.of("CS");
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		// Checks that the C# compiler tool is enabled in the project's analysis profiles.
		checkEnabledAnalysisTool(EAnalysisTool.CS_COMPILER, analysisProfiles, projectId);
	}
}
