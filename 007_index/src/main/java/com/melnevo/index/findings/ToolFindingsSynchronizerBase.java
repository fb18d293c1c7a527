/*
 * Runs one analysis tool for each code scope over added or changed token elements and passes the
 * collected findings to the base class for synchronization. execute gathers elements in the tool's
 * supported languages, gives each scope either an empty finding map or the result of the
 * subclass's executeForCodeScope, and only after the loop over all scopes calls
 * synchronizeFindingsForTokenElementIndexDelta once with the fixed finding category.
 */
package com.melnevo.index.findings;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;

public abstract class ToolFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {
	private static final Logger LOGGER = LogManager.getLogger();

	private final EAnalysisTool analysisTool;
	private final String findingCategory;

	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * Contains the selected checks for the current tool. For most analysis tools, all checks must be in a single
	 * collection, the CodeScopeAware is required for potential {@linkplain com.melnevo.core.analysis.configuration.model.CodeScopedAnalysisBinding}
	 * additions.
	 */
	@StepParameter(CHECKS_PARAMETER)
	protected final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.empty();

	/**
	 * The tool decides which languages' elements are collected and gives the readable name used in
	 * log messages, while the category is passed along when findings are synchronized.
	 */
	protected ToolFindingsSynchronizerBase(EAnalysisTool analysisTool, String findingCategory) {
		this.analysisTool = analysisTool;
		this.findingCategory = findingCategory;
	}

	@Override
	public void execute() throws Exception {
		CodeScopeAware<List<TokenElementInfo>> elementsByCodeScope = getAddedOrChangedTokenElementsByCodeScope(analysisTool.getSupportedLanguages());

		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : elementsByCodeScope.getCodeScopeNames()) {
			List<TokenElementInfo> tokenElements = elementsByCodeScope.getValue(codeScopeName);
			if (tokenElements.isEmpty()) {
				LOGGER.info("No relevant files in change set for code scope '{}'. Skipping '{}' execution.", codeScopeName, analysisTool.getReadableName());
				// Storing an empty map instead of leaving the scope unset means the scope still
				// has a value during the later synchronization.
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			List<String> checksForCodeScope = selectedChecks.getValue(codeScopeName);
			if (checksForCodeScope.isEmpty()) {
				LOGGER.info("No corresponding checks enabled for code scope '{}'. Skipping '{}' execution.", codeScopeName, analysisTool.getReadableName());
				findingsByCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			findingsByCodeScope.setValue(codeScopeName, executeForCodeScope(codeScopeName, tokenElements, checksForCodeScope));
		}

		synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, findingCategory);
	}

	/**
	 * Called only for scopes that have at least one token element and at least one selected check.
	 */
	protected abstract ListMap<String, IndexFinding> executeForCodeScope(
			CodeScopeName codeScopeName,
			List<TokenElementInfo> tokenElements,
			List<String> checks
	) throws IOException;
}
