/*
 * Configures the shared C#-compiler-warnings-style parsing for RAËX. Findings get the category
 * name "RAËX", the warning type prefixes "SCS", "S" and "SA" are declared as supported, and empty
 * findings are reported as expected. On upload, every analysis tool passed to the constructor must
 * be enabled in the project's analysis profiles.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Parser for RAËX findings.
 */
public class RaexWarningsParser extends CSCompilerWarningsLikeParserBase {

	/**
	 * Set once at construction and read only by the upload check.
	 */
	private final Set<EAnalysisTool> analysisTools;

	public RaexWarningsParser(EnumSet<EAnalysisTool> analysisTools) {
		this.analysisTools = analysisTools;
	}

	@Override
	protected String getInternalFindingsCategoryName() {
		return "RAËX";
	}

	@Override
	protected Collection<String> getSupportedWarningsTypePrefixes() {
		return Arrays.asList("SCS", "S", "SA");
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		// The first tool that is not enabled throws, so later tools are not checked; an empty set
		// passes.
		for (EAnalysisTool analysisTool : analysisTools) {
			checkEnabledAnalysisTool(analysisTool, analysisProfiles, projectId);
		}
	}

	@Override
	protected boolean expectEmptyFindings() {
		return true;
	}
}
