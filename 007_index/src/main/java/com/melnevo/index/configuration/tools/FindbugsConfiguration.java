/*
 * Configures FindBugs findings from a bundled check-mappings TSV with no descriptions path. Each
 * rule's description comes from the FindbugsMessageManager singleton instead of description files.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Configuration for FindBugs findings. Finding descriptions are taken from the {@link FindbugsMessageManager}.
 */
public class FindbugsConfiguration extends ToolConfigurationBase {

	public FindbugsConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FINDBUGS, "FindBugs", null, "findbugs/check-mappings.tsv", "");
	}

	@Override
	protected String getDescription(String ruleId, @Nullable String descriptionPath) {
		// The constructor passes a null descriptions path, and this lookup does not use a path at
		// all.
		CCSMAssert.isTrue(descriptionPath == null, "descriptionPath is expected to be null!");

		try {
			FindbugsMessageManager findbugsMessageManager = FindbugsMessageManager.getInstance();
			// The rule ID is treated as a short description and mapped to its bug type, and that
			// type's detailed description is returned.
			return findbugsMessageManager
					.getDetailedDescription(findbugsMessageManager.getTypeForShortDescription(ruleId));
		} catch (SolmeRioException e) {
			// Missing or broken description files are treated as a hard error.
			throw new AssertionError(e);
		}
	}

}
