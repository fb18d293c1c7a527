/*
 * Configures SonarLint as an analysis tool. It registers the tool's options with the configuration
 * template, checks for Node.js when JavaScript or TypeScript checks are active, and turns the
 * active checks and their option values per code scope into analysis triggers. configureProject
 * collects the active checks per code scope and passes them to createTriggers. A feature toggle
 * there chooses between a single analysis-step trigger and a push trigger plus a pull trigger that
 * share a sessions index. Both paths get the same trigger parameters from
 * addSonarLintAnalysisParameters, which reads option values the base class keeps per code scope.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintAnalysisStep;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPull;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisPush;
import com.melnevo.index.findings.sonarlint.independent_analysis.SonarLintIndependentAnalysisSessionsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;

public class SonarLintConfiguration extends ToolConfigurationBase {

	/** The category under which the SonarLint findings will be found in Melnevo. */
	public static final String FINDING_CATEGORY = "sonarlint";

	/**
	 * Path of the check-mapping TSV file associating every check id of SonarLint with its Melnevo finding group,
	 * useful for resolving any IDs to proper messages or other attributes.
	 */
	public static final String SONARLINT_MAPPINGS_TSV = "message/sonarlint/check-mappings.tsv";

	/** Path of the check-mapping TSV file listing the options for the checks. */
	public static final String SONARLINT_OPTIONS_TSV = "message/sonarlint/check-options.tsv";

	private static final String DESCRIPTIONS_PATH = "sonarlint";

	/**
	 * Held per code scope and passed unchanged to the trigger as "java-source-level". It is only
	 * registered as a global template option when both SonarLint and Java are selected (see
	 * registerQualityIndicators).
	 */
	@ConfigExposed(name = "SonarLint Java Source Level", description = "The Java source code level to be used for the analysis with SonarLint. Format: 1.X or X for Java X, e.g. 1.8, or 8. More information can be found at https://docs.sonarqube.org/latest/analysis/languages/java/#header-4", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> javaSourceLevel = CodeScopeAware.defaultCodeScopeWithValue("");

	public SonarLintConfiguration() throws ProjectConfigurationException, IllegalArgumentException {
		super(EAnalysisTool.SONAR_LINT, FINDING_CATEGORY, DESCRIPTIONS_PATH, SONARLINT_MAPPINGS_TSV,
				SONARLINT_OPTIONS_TSV, "");
		declareCodeScopeAware();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A null result means there is nothing to configure. The method then returns early, so no
		// trigger is created and the base class configureProject is skipped as well.
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope = getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		if (activeChecksPerCodeScope == null) {
			return;
		}

		// Triggers are created before the base class configures the project, so the SonarLint
		// triggers exist before whatever the base class adds.
		createTriggers(proxy, activeChecksPerCodeScope);
		super.configureProject(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// Runs the base validation first; the Node.js check below only applies to
		// JavaScript/TypeScript rules.
		super.validateTools();

		Set<String> checkIds = getActiveFindingGroupNamesForAllCodeScopes();
		// Only rule ids with a JavaScript or TypeScript prefix need Node.js. For example,
		// "javascript:S1234" leads to the Node.js check, while a set holding only "java:S100"
		// returns here without looking for Node.js.
		if (checkIds.stream().noneMatch(checkId -> checkId.startsWith("javascript:S") || checkId.startsWith("typescript:S"))) {
			return;
		}

		NodeJsLinterUtils.NodeJsInfo nodeJsOnSystem;
		try {
			// A lookup failure is rethrown with a message naming the required minimum version,
			// keeping the original exception as its cause.
			nodeJsOnSystem = NodeJsLinterUtils.getNodeJSFromSystem();
		} catch (ProjectConfigurationException e) {
			throw new ProjectConfigurationException("Node.JS was not found on system's PATH. SonarLint for JavaScript / TypeScript requires Node.JS in version %s or higher".formatted(SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS), e);
		}

		// Node.js on the PATH but older than the required minimum also fails validation, and the
		// message reports the version that was found.
		if (!nodeJsOnSystem.version().isGreaterOrEqual(SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS)) {
			throw new ProjectConfigurationException("SonarLint for JavaScript/TypeScript requires Node.JS version " + SonarLintEnginePool.REQUIRED_MIN_NODE_JS_VERSION_FOR_JS + " or higher. The Node.JS version found on the system's PATH is " + nodeJsOnSystem.version());
		}
	}

	private void createTriggers(ProjectCreationProxy proxy, CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The toggle is read each time triggers are created. The independent path needs a sessions
		// index and two triggers; the other path needs one analysis-step trigger.
		if (EFeatureToggle.ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS.isEnabled()) {
			createSonarLintIndependentAnalysisSteps(proxy, activeChecksPerCodeScope);
		} else {
			proxy.createTrigger(createSonarLintAnalysisStepBuilder(activeChecksPerCodeScope));
		}
	}

	private void createSonarLintIndependentAnalysisSteps(ProjectCreationProxy proxy, CodeScopeAware<Collection<String>> activeChecksPerCodeScope) throws ProjectConfigurationException {
		// The sessions index is created before the push and pull triggers that it is created for.
		proxy.createProjectIndex(SonarLintIndependentAnalysisSessionsIndex.class);
		proxy.createTrigger(createPushTrigger(activeChecksPerCodeScope));
		proxy.createTrigger(createPullTrigger());
	}

	private TriggerBuilder createPushTrigger(CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder triggerBuilder = new TriggerBuilder(SonarLintIndependentAnalysisPush.class, ETriggerConcurrency.PARALLEL);
		addSonarLintAnalysisParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	/**
	 * Static because the pull trigger takes no checks or option parameters; only the push and
	 * analysis-step triggers get them.
	 */
	private static TriggerBuilder createPullTrigger() {
		return new TriggerBuilder(SonarLintIndependentAnalysisPull.class, ETriggerConcurrency.PARALLEL);
	}

	private TriggerBuilder createSonarLintAnalysisStepBuilder(CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		TriggerBuilder triggerBuilder = new TriggerBuilder(SonarLintAnalysisStep.class, ETriggerConcurrency.PARALLEL);
		addSonarLintAnalysisParameters(triggerBuilder, activeChecksPerCodeScope);
		return triggerBuilder;
	}

	private void addSonarLintAnalysisParameters(TriggerBuilder triggerBuilder, CodeScopeAware<Collection<String>> activeChecksPerCodeScope) {
		// The checks are passed per code scope exactly as received, including scopes whose check
		// collection is empty.
		triggerBuilder.setTriggerParameter("checks", activeChecksPerCodeScope);

		// The option names and option values are built as two parallel lists per code scope, so
		// entry i of "check-options" belongs to entry i of "check-option-values".
		CodeScopeAware<Collection<String>> selectedOptionsPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<Collection<String>> optionValuesPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : activeChecksPerCodeScope.getCodeScopeNames()) {
			// Scopes without active checks are skipped, so they get no option entries at all, not
			// even empty lists.
			if (activeChecksPerCodeScope.getValue(codeScopeName).isEmpty()) {
				continue;
			}

			List<String> selectedOptions = new ArrayList<>();
			List<String> optionValues = new ArrayList<>();
			// Iterates the inherited option-value map for this scope. The order of its entries
			// fixes the pairing between the name list and the value list.
			for (Map.Entry<String, Object> entry : valueByOptionsId.getValue(codeScopeName)
				.entrySet()) {

				String optionValue;
				// A null option value becomes an empty string so that the two lists stay the same
				// length. Any other value is converted with String.valueOf; for example, Integer 3
				// becomes "3".
				if (entry.getValue() == null) {
					optionValue = "";
				} else {
					optionValue = String.valueOf(entry.getValue());
				}
				selectedOptions.add(entry.getKey());
				optionValues.add(optionValue);
			}
			selectedOptionsPerCodeScope.setValue(codeScopeName, selectedOptions);
			optionValuesPerCodeScope.setValue(codeScopeName, optionValues);
		}
		triggerBuilder.setTriggerParameter("check-options", selectedOptionsPerCodeScope);
		triggerBuilder.setTriggerParameter("check-option-values", optionValuesPerCodeScope);
		triggerBuilder.setTriggerParameter("java-source-level", javaSourceLevel);
	}

	@Override
	protected String getDescriptionFileName(String ruleId) {
		// Colons in rule ids become underscores. For example, "java:S100" resolves to
		// "java_S100.md" under the descriptions path.
		return ruleId.replace(':', '_') + ".md";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// Options are auto-exposed for the template's code scope before the base class registers
		// indicators, and this configuration is registered with the template afterwards.
		autoExpose(template.getCodeScope());
		super.registerQualityIndicators(template, languages, tools);
		template.registerConfiguration(this);

		// The Java source level option is only offered when the SonarLint tool and the Java
		// language are both selected.
		if (tools.contains(EAnalysisTool.SONAR_LINT) && languages.contains(ELanguage.JAVA)) {
			template.registerGlobalOptionCodeScopeAware(
					getOptionForField("javaSourceLevel", template.getCodeScope()));
		}
	}

	protected Set<ELanguage> determineLanguages(String ruleId) {
		try {
			// Each rule maps to exactly one language, so the result is a one-element set.
			ELanguage language = SonarLintMessageManager.getRuleLanguage(ruleId);
			return Set.of(language);
		} catch (ProjectConfigurationException e) {
			// Every rule language is expected to be mapped in SonarLintMessageManager
			throw new AssertionError("Unsupported language! Please define the mapping in SonarLintMessageManager.", e);
		}
	}
}
