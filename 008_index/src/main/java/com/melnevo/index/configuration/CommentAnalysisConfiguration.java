/*
 * Builds everything the comment analyses need from per-code-scope options and finding and metric
 * descriptors. At project creation, configureProject checks the interface-comment selector against
 * each scope's configured languages. It then creates one parallel trigger for CommentAnalysis,
 * registers character and completeness metrics in the code metric schema, and adds the finding
 * schema entries for each code scope. registerQualityIndicators exposes the same fields as grouped
 * configuration items and can replace the selector's value and default for a scope with a
 * language-specific expression. Enablement flags reach the trigger as per-scope "true"/"false"
 * strings built from descriptor state.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.comment_analysis.CommentAnalysis;
import com.melnevo.index.comment_analysis.CommentClassificationAnalysisBase;
import com.melnevo.index.comment_analysis.CommentCompletenessAnalyzerBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/** Configures the comment completeness and comment classification analyses. */
public class CommentAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used as the display name of the selector option declared further down.
	 */
	private static final String REQUIRED_INTERFACE_COMMENTS_SELECTOR = "Required interface comments";
	private static final String INTERFACE_COMMENT_COMPLETENESS_OPTION = "Interface comment completeness";

	/**
	 * Used as the display name of the doc-comment option.
	 */
	private static final String INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS = "Interface comments must be doc comments";

	/**
	 * Selects every type, plus public attributes and public methods that also match the
	 * declaration predicate. Applied when C, C++ or CPP_MS_CLI is the single configured language.
	 */
	private static final String CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION = "type | (public & (attribute | (method & declaration)))";

	/** Default selector for JavaScript files. */
	public static final String JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION = "(public | default | export) & "
			+ "(type | method | attribute) & " + "!subtype(constructor) & " + "!override";

	/** Default selector for C# files. */
	public static final String CS_DEFAULT_SELECTOR_EXPRESSION = "public & (type | method | property) & "
			+ "!(simpleGetter | simpleSetter | annotated(Override) | override)";

	/** Default selector for ABAP files. */
	public static final String ABAP_DEFAULT_SELECTOR_EXPRESSION = "public & "
			+ "(attribute | method | type) & " + "!(method & (name(constructor) | name(class_constructor) | redefinition))";

	/** Default selector for Python files. */
	private static final String PYTHON_DEFAULT_SELECTOR_EXPRESSION = "type | method";

	/**
	 * Its language set is the key set of the classifier map. It is one of the seven findings whose
	 * enablement switches on comment classification. Like every descriptor here, its description
	 * is loaded from a markdown resource next to this class, and orElseThrow makes a missing
	 * resource fail construction of the configuration.
	 */
	private final CodeScopeAware<FindingDescriptor> commentedCodeFinding = CodeScopeAware.defaultCodeScopeWithValue(
			new FindingDescriptor("Commented-out code", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.CLASSIFIERS.keySet(), EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-commented-code.md")
							.orElseThrow()));

	/**
	 * Decides two things: whether createCharacterCommentMetrics adds the derived comment-ratio
	 * metric, and which per-scope flag is sent as comment-ratio-metric.enabled.
	 */
	private final CodeScopeAware<MetricDescriptor> commentRatioMetric = CodeScopeAware
			.defaultCodeScopeWithValue(new MetricDescriptor("Comment ratio",
					"The comment ratio on the character level.", false));

	/**
	 * Overall assessment. When enabled it adds the comment-completeness metric to the schema, and
	 * it also switches on the completeness analysis even if the missing-comment finding is off.
	 */
	private final CodeScopeAware<MetricDescriptor> commentCompletenessAssessment = CodeScopeAware
			.defaultCodeScopeWithValue(new MetricDescriptor("Comment Completeness Assessment",
					"An assessment for the completeness of the interface documentation. The assessment is independent of findings being tolerated or not."));

	/**
	 * Per-element assessment registered as comment-completeness-methods. It is offered in the
	 * configuration only when the audit feature toggle is on.
	 */
	private final CodeScopeAware<MetricDescriptor> methodCommentCompletenessAssessment = CodeScopeAware
			.defaultCodeScopeWithValue(new MetricDescriptor("Comment Completeness Assessment for Methods",
					"An assessment for the completeness of the interface documentation for methods. The assessment is independent of findings being tolerated or not.",
					false));

	/**
	 * Per-element assessment registered as comment-completeness-attributes. It is offered in the
	 * configuration only when the audit feature toggle is on.
	 */
	private final CodeScopeAware<MetricDescriptor> attributesCommentCompletenessAssessment = CodeScopeAware
			.defaultCodeScopeWithValue(new MetricDescriptor("Comment Completeness Assessment for Attributes",
					"An assessment for the completeness of the interface documentation for attributes. The assessment is independent of findings being tolerated or not.",
					false));

	/**
	 * Per-element assessment registered as comment-completeness-types. It is offered in the
	 * configuration only when the audit feature toggle is on.
	 */
	private final CodeScopeAware<MetricDescriptor> typeCommentCompletenessAssessment = CodeScopeAware
			.defaultCodeScopeWithValue(new MetricDescriptor("Comment Completeness Assessment for Types",
					"An assessment for the completeness of the interface documentation for types. The assessment is independent of findings being tolerated or not.",
					false));

	/**
	 * When enabled, adds one ratio metric for each character metric from comment-chars-type
	 * onward. The denominator of each ratio is comment-chars-type.
	 */
	private final CodeScopeAware<MetricDescriptor> commentTypeMetrics = CodeScopeAware.defaultCodeScopeWithValue(
			new MetricDescriptor("Comment type metrics",
					"Additional metrics that provide the ratio of different comment types. This adds a lot of metrics.",
					false, ConfigExposed.EConfigVisibility.ADVANCED));

	/**
	 * Drives the Missing Interface Comment schema entry. Its language set is the one used by
	 * isCommentCompletenessSupported, so the finding and the metric gating agree on which
	 * languages count.
	 */
	private final CodeScopeAware<FindingDescriptor> interfaceCommentCompletenessFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Interface comment completeness",
					EAnalysisTool.MELNEVO, CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES,
					EFindingEnablement.YELLOW, CheckDescriptionLoader
					.getCheckDescription(getClass(), "cqse-interface-comment-completeness.md")
							.orElseThrow()));

	/**
	 * Passed unchanged to the trigger as comment-completeness.doc-comment.
	 */
	@ConfigExposed(name = INTERFACE_COMMENTS_MUST_BE_DOC_COMMENTS, description = "Whether a comment must be a doc comment (e.g. JavaDoc) to be counted in the interface comment completeness findings.")
	private CodeScopeAware<Boolean> interfaceCommentsMustBeDocComments = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * Empty by default and handed to the trigger unchanged as task-tag.pattern. This class
	 * substitutes no pattern for the empty string.
	 */
	@ConfigExposed(name = "Task tag pattern", description = "Regex pattern for finding task tags in the code. If not specified defaults to:\n"
			+ "`(?i)(^|(?<=\\W))TODO(\\b|\\W).*`\n"
			+ "To ignore task tags which, e.g. reference an issue in an issue tracker, use the \"Task tag exclusion pattern\"", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> taskTagPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Passed as task-tag.exclusion-pattern. It is linked to the task tag finding next to the
	 * inclusion pattern.
	 */
	@ConfigExposed(name = "Task tag exclusion pattern", description = "Regex pattern to ignore task tags previously matched by the \"Task tag pattern\"."
			+ "To ignore task tags which reference an issue in an issue tracker, use a variation of this pattern (this will, e.g., ignore comments containing text like \"ABC-1234\"):\n"
			+ "`[A-Z]+-[0-9]+`", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> taskTagExclusionPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Empty by default and handed to the trigger unchanged as problem-tag.pattern. This class
	 * substitutes no pattern for the empty string.
	 */
	@ConfigExposed(name = "Problem tag pattern", description = "Regex pattern for finding problem tags in the code. If not specified defaults to:\n"
			+ "`(?i)(^|(?<=\\W))(FIXME|HACK)(\\b|\\W).*`\n"
			+ "To ignore problem tags which, e.g. reference an issue in an issue tracker, use the \"Problem tag exclusion pattern\"", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> problemTagPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Passed as problem-tag.exclusion-pattern. It is linked to the problem tag finding.
	 */
	@ConfigExposed(name = "Problem tag exclusion pattern", description = "Regex pattern to ignore problem tags previously matched by the \"Problem tag pattern\"."
			+ "To ignore problem tags which reference an issue in an issue tracker, use a variation of this pattern (this will, e.g., ignore comments containing text like \"ABC-1234\"):\n"
			+ "`[A-Z]+-[0-9]+`", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<String> problemTagExclusionPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/**
	 * Shared by task and problem tags. It is linked to both findings but sent to the trigger only
	 * once, as task-problem-tag.combine-adjacent-line-comments.
	 */
	@ConfigExposed(name = "Combine adjacent line comments", description = "This option controls whether multiple adjacent line comments are combined and analyzed as one comment. "
			+ "For example, see this comment:\n" + "```\n" + "// HACK with a very long description\n"
			+ "// that spans over multiple lines\n" + "// And finally the pattern that matches\n"
			+ "// the exclusion pattern: ABC-1234\n" + "```\n"
			+ "If this option is disabled, the line-comments are all analyzed one by one, creating a finding for the first line.\n"
			+ "If this option is enabled, the line-comments are analyzed as one entity, and in case a respective exclusion pattern is configured that matches \"ABC-1234\", no finding is created.\n")
	private CodeScopeAware<Boolean> combineAdjacentLineComments = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Always passed to the trigger as comment-inside.allow. It is linked to the completeness
	 * finding and offered as an option only when MATLAB is among the configured languages.
	 */
	@ConfigExposed(name = "Comments allowed inside the method", description = "Whether a comment can appear inside the method definition to be counted in the interface comment completeness findings. This is always the case for Python code.")
	private CodeScopeAware<Boolean> allowCommentInside = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Its validator checks the syntax of edited values. validateEntitySelectionExpressionLanguages
	 * additionally checks it against each scope's languages, and registerQualityIndicators may
	 * replace this generic default per scope.
	 */
	@ConfigExposed(name = REQUIRED_INTERFACE_COMMENTS_SELECTOR, validator = EntitySelectionExpressionValidator.class, description = "Selector expression that describes the code elements that require an interface comment.", multilineText = true)
	private CodeScopeAware<String> interfaceCommentCompletenessSelector = CodeScopeAware
			.defaultCodeScopeWithValue(
					"public & (type | method | attribute) & !(simpleGetter | simpleSetter | annotated(Override) | override)");

	/**
	 * Unrelated, empty and commented-code comments default to YELLOW, while trivial, short, long
	 * and exclamation comments default to OFF. Enabling any of them turns on comment
	 * classification for that scope.
	 */
	private final CodeScopeAware<FindingDescriptor> unrelatedInterfaceCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Unrelated interface comment", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(),
							"cqse-unrelated-interface-comment.md").orElseThrow()));

	/**
	 * OFF by default, so it adds nothing to the classification switch unless a user enables it.
	 */
	private final CodeScopeAware<FindingDescriptor> trivialInterfaceCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Trivial interface comment", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.OFF,
					CheckDescriptionLoader.getCheckDescription(getClass(),
							"cqse-trivial-interface-comment.md").orElseThrow()));

	/**
	 * YELLOW by default. On its own it keeps comment classification on for every scope where it
	 * stays enabled.
	 */
	private final CodeScopeAware<FindingDescriptor> emptyInterfaceCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Empty interface comment", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(),
							"cqse-empty-interface-comment.md").orElseThrow()));

	/**
	 * OFF by default. Grouped under Comment Quality with the other classification findings.
	 */
	private final CodeScopeAware<FindingDescriptor> shortInlineCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Short inline comment", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.OFF,
					CheckDescriptionLoader.getCheckDescription(getClass(),
							"cqse-short-inline-comment.md").orElseThrow()));

	/**
	 * OFF by default. Grouped under Comment Quality with the other classification findings.
	 */
	private final CodeScopeAware<FindingDescriptor> longInlineCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Long inline comment", EAnalysisTool.MELNEVO,
					CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.OFF,
					CheckDescriptionLoader.getCheckDescription(getClass(),
							"cqse-long-inline-comment.md").orElseThrow()));

	/**
	 * OFF by default. Listed last in the Comment Quality group.
	 */
	private final CodeScopeAware<FindingDescriptor> exclamationQuestionMarkCommentFinding = CodeScopeAware
			.defaultCodeScopeWithValue(
					new FindingDescriptor("Comment with exclamation or question mark", EAnalysisTool.MELNEVO,
							CommentClassificationAnalysisBase.getSupportedLanguages(), EFindingEnablement.OFF,
							CheckDescriptionLoader.getCheckDescription(getClass(),
									"cqse-exclamation-question-mark-comment.md").orElseThrow()));

	/**
	 * Covers every ELanguage value, unlike the classification findings. Its enablement alone
	 * decides task-tags-search.enabled.
	 */
	private final CodeScopeAware<FindingDescriptor> taskTagFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Task tags", EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
					CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-task-tags.md")
							.orElseThrow()));

	/**
	 * Same language set as task tags but defaults to RED. Its enablement alone decides
	 * problem-tags-search.enabled.
	 */
	private final CodeScopeAware<FindingDescriptor> problemTagFinding = CodeScopeAware
			.defaultCodeScopeWithValue(new FindingDescriptor("Problem tags", EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class), EFindingEnablement.RED,
					CheckDescriptionLoader.getCheckDescription(getClass(), "cqse-problem-tags.md")
							.orElseThrow()));

	/**
	 * A selector that does not fit the configured languages throws here, before the trigger or any
	 * metric is created.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		validateEntitySelectionExpressionLanguages(proxy);
		createTrigger(proxy);
		createMetrics(proxy);

		// Finding schema entries are added once per code scope, each with that scope's descriptor
		// values.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			createFindingSchemaEntries(proxy, codeScope.getName());
		}
	}

	private void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// One trigger carries all comment sub-analyses. Each is switched on or off per scope
		// through the parameters set below rather than by separate triggers.
		TriggerBuilder trigger = new TriggerBuilder(CommentAnalysis.class, ETriggerConcurrency.PARALLEL);

		// CodeScopeAware option fields are passed directly, so the trigger gets every scope's
		// value at once.
		trigger.setTriggerParameter("comment-completeness.selector", interfaceCommentCompletenessSelector);
		trigger.setTriggerParameter("comment-completeness.doc-comment", interfaceCommentsMustBeDocComments);
		trigger.setTriggerParameter("comment-inside.allow", allowCommentInside);

		configureProblemAndTaskTagParameter(trigger);
		registerCommentRatioMetricsEnablement(trigger);
		registerCommentTypeMetricsEnablement(trigger);
		registerCommentCompletenessEnablement(trigger);
		registerCommentClassificationEnablement(trigger);

		// The four assessment flags go through setMetricEnablementParameter with the descriptors
		// themselves, instead of the string maps built for the other switches.
		trigger.setMetricEnablementParameter("comment-completeness-assessment.enabled",
				commentCompletenessAssessment);
		trigger.setMetricEnablementParameter("comment-completeness-assessment-for-types.enabled",
				typeCommentCompletenessAssessment);
		trigger.setMetricEnablementParameter("comment-completeness-assessment-for-methods.enabled",
				methodCommentCompletenessAssessment);
		trigger.setMetricEnablementParameter("comment-completeness-assessment-for-attributes.enabled",
				attributesCommentCompletenessAssessment);

		// Registered only after every parameter is set on the builder.
		proxy.createTrigger(trigger);
	}

	/**
	 * Converts each scope's metric enablement into "true" or "false". Only scopes known to the
	 * descriptor receive a value.
	 */
	private void registerCommentRatioMetricsEnablement(TriggerBuilder trigger) {
		CodeScopeAware<String> commentRatioMetricEnabled = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : commentRatioMetric.getCodeScopeNames()) {
			commentRatioMetricEnabled.setValue(codeScopeName,
					String.valueOf(commentRatioMetric.getValue(codeScopeName).isMetricEnabled()));
		}
		trigger.setTriggerParameter("comment-ratio-metric.enabled", commentRatioMetricEnabled);
	}

	/**
	 * Same conversion as the comment-ratio flag, applied to the comment type metrics descriptor.
	 */
	private void registerCommentTypeMetricsEnablement(TriggerBuilder trigger) {
		CodeScopeAware<String> commentTypeMetricsEnabled = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : commentTypeMetrics.getCodeScopeNames()) {
			commentTypeMetricsEnabled.setValue(codeScopeName,
					String.valueOf(commentTypeMetrics.getValue(codeScopeName).isMetricEnabled()));
		}
		trigger.setTriggerParameter("comment-type-metrics.enabled", commentTypeMetricsEnabled);
	}

	/**
	 * Runs completeness whenever its finding or the overall assessment needs it. For example,
	 * finding OFF with assessment enabled gives "true". The per-element assessments are not
	 * consulted. Scopes come from the finding, and the assessment is read for each of them.
	 */
	private void registerCommentCompletenessEnablement(TriggerBuilder trigger) {
		CodeScopeAware<String> commentCompletenessAnalysisEnabled = CodeScopeAware.empty();
		for (CodeScopeName codeScope : interfaceCommentCompletenessFinding.getCodeScopeNames()) {
			commentCompletenessAnalysisEnabled.setValue(codeScope,
					String.valueOf(isFindingEnabled(interfaceCommentCompletenessFinding, codeScope)
							|| commentCompletenessAssessment.getValue(codeScope).isMetricEnabled()));
		}
		trigger.setTriggerParameter("comment-completeness-analysis.enabled", commentCompletenessAnalysisEnabled);
	}

	/**
	 * ORs the enablement of all seven classification findings. With only commented-code enabled
	 * the scope gets "true", and it gets "false" only when all seven are off. Scopes come from the
	 * unrelated-comment finding.
	 */
	private void registerCommentClassificationEnablement(TriggerBuilder trigger) {
		CodeScopeAware<String> commentClassificationEnabled = CodeScopeAware.empty();
		for (CodeScopeName codeScope : unrelatedInterfaceCommentFinding.getCodeScopeNames()) {
			commentClassificationEnabled.setValue(codeScope,
					String.valueOf(isFindingEnabled(unrelatedInterfaceCommentFinding, codeScope)
							|| isFindingEnabled(trivialInterfaceCommentFinding, codeScope)
							|| isFindingEnabled(shortInlineCommentFinding, codeScope)
							|| isFindingEnabled(longInlineCommentFinding, codeScope)
							|| isFindingEnabled(emptyInterfaceCommentFinding, codeScope)
							|| isFindingEnabled(exclamationQuestionMarkCommentFinding, codeScope)
							|| isFindingEnabled(commentedCodeFinding, codeScope)));
		}
		trigger.setTriggerParameter("comment-classification.enabled", commentClassificationEnabled);
	}

	/**
	 * Each search flag depends only on its own finding, while the patterns are passed through
	 * unchanged even when the search is off.
	 */
	private void configureProblemAndTaskTagParameter(TriggerBuilder trigger) {
		CodeScopeAware<String> taskAnalysisEnabled = getAnalysisEnablementPerCodeScope(taskTagFinding);
		trigger.setTriggerParameter("task-tags-search.enabled", taskAnalysisEnabled);
		trigger.setTriggerParameter("task-tag.pattern", taskTagPattern);
		trigger.setTriggerParameter("task-tag.exclusion-pattern", taskTagExclusionPattern);

		CodeScopeAware<String> problemTagAnalysisEnabled = getAnalysisEnablementPerCodeScope(problemTagFinding);
		trigger.setTriggerParameter("problem-tags-search.enabled", problemTagAnalysisEnabled);
		trigger.setTriggerParameter("problem-tag.pattern", problemTagPattern);
		trigger.setTriggerParameter("problem-tag.exclusion-pattern", problemTagExclusionPattern);

		trigger.setTriggerParameter("task-problem-tag.combine-adjacent-line-comments", combineAdjacentLineComments);
	}

	/**
	 * Builds a new map rather than changing the descriptor. Scopes without a descriptor value get
	 * no entry.
	 */
	private static @NonNull CodeScopeAware<String> getAnalysisEnablementPerCodeScope(
			CodeScopeAware<FindingDescriptor> findingDescriptorPerCodeScope) {
		CodeScopeAware<String> analysisEnabled = CodeScopeAware.empty();
		for (CodeScopeName codeScope : findingDescriptorPerCodeScope.getCodeScopeNames()) {
			analysisEnabled.setValue(codeScope,
					String.valueOf(isFindingEnabled(findingDescriptorPerCodeScope, codeScope)));
		}
		return analysisEnabled;
	}

	/**
	 * Reads the enablement of the scope's descriptor.
	 */
	private static boolean isFindingEnabled(CodeScopeAware<FindingDescriptor> findingDescriptor,
			CodeScopeName codeScope) {
		return findingDescriptor.getValue(codeScope).getEnablement().isEnabled();
	}

	/**
	 * Completeness metrics depend only on the default code scope's languages, so other scopes'
	 * languages do not affect whether they are added.
	 */
	private void createMetrics(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		createCharacterCommentMetrics(schema);
		createCommentCompletenessMetrics(schema, proxy.getConfiguredLanguages().getValueForDefaultCodeScope());
	}

	/**
	 * Adds nothing when none of the languages is supported by the completeness analyzer, even if
	 * an assessment is enabled.
	 */
	private void createCommentCompletenessMetrics(MetricSchemaProxy schema, Set<ELanguage> languages)
			throws ProjectConfigurationException {
		if (!isCommentCompletenessSupported(languages)) {
			return;
		}

		// The metric name doubles as its index source key.
		String commentCompleteness = "comment-completeness";
		if (CodeScopeUtils.isMetricEnabled(commentCompletenessAssessment)) {
			schema.addMetric(commentCompleteness, schema.createMetricIndexSource(commentCompleteness),
					commentCompletenessAssessment.getValueForDefaultCodeScope().getName(),
					commentCompletenessAssessment.getValueForDefaultCodeScope().getDescription(),
					EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
		}
		// The three per-element metrics share one shape and differ only in name and in the
		// descriptor supplying display text.
		if (CodeScopeUtils.isMetricEnabled(methodCommentCompletenessAssessment)) {
			addCommentMetricForElement(schema, "comment-completeness-methods",
					methodCommentCompletenessAssessment.getValueForDefaultCodeScope().getName(),
					methodCommentCompletenessAssessment.getValueForDefaultCodeScope().getDescription());
		}
		if (CodeScopeUtils.isMetricEnabled(attributesCommentCompletenessAssessment)) {
			addCommentMetricForElement(schema, "comment-completeness-attributes",
					attributesCommentCompletenessAssessment.getValueForDefaultCodeScope().getName(),
					attributesCommentCompletenessAssessment.getValueForDefaultCodeScope().getDescription());
		}
		if (CodeScopeUtils.isMetricEnabled(typeCommentCompletenessAssessment)) {
			addCommentMetricForElement(schema, "comment-completeness-types",
					typeCommentCompletenessAssessment.getValueForDefaultCodeScope().getName(),
					typeCommentCompletenessAssessment.getValueForDefaultCodeScope().getDescription());
		}
	}

	/**
	 * Assessment values summed on aggregation, matching the overall completeness metric.
	 */
	private static void addCommentMetricForElement(MetricSchemaProxy schema, String metricName, String displayName,
			String displayDescription) throws ProjectConfigurationException {
		schema.addMetric(metricName, schema.createMetricIndexSource(metricName), displayName, displayDescription,
				EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	private void createCharacterCommentMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		String[] commentMetricNames = { "comment-chars", "code-chars", "comment-chars-type",
				"comment-copyright-chars", "comment-header-chars", "comment-interface-chars",
				"comment-inline-chars", "comment-section-chars", "comment-task-chars", "commented-code-chars" };

		// Index positions matter here: entries 0 and 1 are the total comment and code counts, and
		// entries from 2 on feed the per-type ratios.
		for (int i = 0; i < commentMetricNames.length; i++) {
			String name = commentMetricNames[i];
			String readableName = name.replace("-", " ");

			schema.addMetric(name, schema.createMetricIndexSource(name), readableName, readableName,
					EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

			// The overall ratio is added once both comment and code characters are registered
			if (i == 1 && CodeScopeUtils.isMetricEnabled(commentRatioMetric)) {
				// Divides comment-chars by code-chars. Scopes where the ratio metric is disabled
				// are handed to the division source, the ratio is not aggregated, and a low value
				// is rated bad.
				schema.addMetric("comment-ratio",
						schema.createDivisionMetricSource("comment-chars", "code-chars",
								CodeScopeUtils.getCodeScopesWithDisabledMetric(commentRatioMetric)),
						"Comment Ratio", "Comment ratio based on character count", EMetricValueType.NUMERIC,
						MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
						EMetricProperty.LOW_IS_BAD);
			}

			// Covers the eight names from comment-chars-type through commented-code-chars.
			if (i >= 2 && CodeScopeUtils.isMetricEnabled(commentTypeMetrics)) {
				createSpecificCommentRatioMetric(schema, name);
			}
		}
	}

	private void createSpecificCommentRatioMetric(MetricSchemaProxy schema, String name)
			throws ProjectConfigurationException {
		schema.addMetric(name + "-ratio",
				schema.createDivisionMetricSource(name, "comment-chars-type",
						CodeScopeUtils.getCodeScopesWithDisabledMetric(commentTypeMetrics)),
				"Comment: " + name.substring(8) + " ratio",
				"Ratio of chars in " + name.substring(7) + " comments relative to overall comments",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/**
	 * Adds ten entries under the Comments group. Their labels differ from the descriptor names,
	 * for example "Missing Interface Comment" for the completeness finding.
	 */
	private void createFindingSchemaEntries(final ProjectCreationProxy proxy, CodeScopeName codeScopeName) {
		proxy.addFindingsSchemaEntry("Comments", "Missing Interface Comment",
				interfaceCommentCompletenessFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Unrelated Member Comment",
				unrelatedInterfaceCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Trivial Member Comment",
				trivialInterfaceCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Empty Interface Comment",
				emptyInterfaceCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Short Inline Comment",
				shortInlineCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Long Inline Comment",
				longInlineCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Exclamation or Question Mark in Comment",
				exclamationQuestionMarkCommentFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Task Tags", taskTagFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Problem Tags", problemTagFinding.getValue(codeScopeName),
				codeScopeName);
		proxy.addFindingsSchemaEntry("Comments", "Commented Out Code", commentedCodeFinding.getValue(codeScopeName),
				codeScopeName);
	}

	/**
	 * Registers this configuration, then picks a selector default from the language set.
	 * Single-language sets are tested first, and any remaining set containing Python gets Python
	 * handling. A mixed set without Python, such as JavaScript plus C#, keeps the generic default.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
		CodeScopeName codeScopeName = template.getCodeScope();
		// Runs before any getOptionForField lookup below for the same scope.
		autoExpose(codeScopeName);

		// Use language-specific default selectors where a single matching language is configured
		if (isOnlySelectedLanguage(ELanguage.CPP, languages) || isOnlySelectedLanguage(ELanguage.CPP_MS_CLI, languages)
				|| isOnlySelectedLanguage(ELanguage.C, languages)) {
			setSelectorForInterfaceComments(CPP_HEADER_COMMENTING_STYLE_SELECTOR_EXPRESSION, codeScopeName);
		} else if (isOnlySelectedLanguage(ELanguage.JAVASCRIPT, languages)) {
			setSelectorForInterfaceComments(JAVASCRIPT_DEFAULT_SELECTOR_EXPRESSION, codeScopeName);
		} else if (isOnlySelectedLanguage(ELanguage.CS, languages)) {
			setSelectorForInterfaceComments(CS_DEFAULT_SELECTOR_EXPRESSION, codeScopeName);
		} else if (isOnlySelectedLanguage(ELanguage.ABAP, languages)) {
			setSelectorForInterfaceComments(ABAP_DEFAULT_SELECTOR_EXPRESSION, codeScopeName);
		} else if (languages.contains(ELanguage.PYTHON)) {
			setSelectorForInterfaceCommentsPython(languages, codeScopeName);
		}

		// Always called, because the method itself decides which parts apply to the languages.
		registerCommentCompletenessGroup(template, languages);

		if (isCommentClassificationSupported(languages)) {
			registerCommentClassificationItems(template, codeScopeName);
		}

		// Both tag findings are linked to the shared combine option as well as their own patterns.
		FindingDescriptor taskTag = taskTagFinding.getValue(codeScopeName);
		linkFindingDescriptorOptions(taskTag, codeScopeName, "taskTagPattern", "taskTagExclusionPattern",
				"combineAdjacentLineComments");

		FindingDescriptor problemTag = problemTagFinding.getValue(codeScopeName);
		linkFindingDescriptorOptions(problemTag, codeScopeName, "problemTagPattern", "problemTagExclusionPattern",
				"combineAdjacentLineComments");

		// Item order here is the order in the Task Tags group: the combine option, the task
		// finding with its two patterns, then the problem finding with its two patterns.
		template.registerConfigurationItemsCodeScopeAware("Task Tags", "Documentation", Arrays.asList(
				getOptionForField("combineAdjacentLineComments", codeScopeName), taskTag,
				getOptionForField("taskTagPattern", codeScopeName), getOptionForField("taskTagExclusionPattern", codeScopeName),
				problemTag, getOptionForField("problemTagPattern", codeScopeName),
				getOptionForField("problemTagExclusionPattern", codeScopeName)));
	}

	/**
	 * Six findings go under Comment Quality, while commented-out code is placed separately under
	 * Bad Practice in Comprehensibility.
	 */
	private void registerCommentClassificationItems(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerConfigurationItemsCodeScopeAware("Comment Quality", "Documentation", Arrays.asList(
				unrelatedInterfaceCommentFinding.getValue(codeScopeName),
				trivialInterfaceCommentFinding.getValue(codeScopeName),
				emptyInterfaceCommentFinding.getValue(codeScopeName), shortInlineCommentFinding.getValue(codeScopeName),
				longInlineCommentFinding.getValue(codeScopeName),
				exclamationQuestionMarkCommentFinding.getValue(codeScopeName)));

		template.registerConfigurationItemsCodeScopeAware("Bad Practice", "Comprehensibility",
				Collections.singleton(commentedCodeFinding.getValue(codeScopeName)));
	}

	/**
	 * Validates that each entity selection expression is supported by the languages configured for its code scope.
	 */
	private void validateEntitySelectionExpressionLanguages(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Checks scopes one by one and stops at the first one whose selector fails.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			CodeScopeName codeScopeName = codeScope.getName();
			Set<ELanguage> languages = proxy.getConfiguredLanguages().getValueWithDefault(codeScopeName);

			// A scope without configured languages has nothing to check the selector against.
			if (languages == null || languages.isEmpty()) {
				continue;
			}

			// Reads the scope's value, falling back to the default.
			String selectorValue = interfaceCommentCompletenessSelector.getValueWithDefault(codeScopeName);
			try {
				List<String> languageErrors = EntitySelectionExpressionParser
						.getUnsupportedLanguageErrors(selectorValue, languages);
				// All unsupported-language messages for the scope are joined with "; " into one
				// exception.
				if (!languageErrors.isEmpty()) {
					throw new ProjectConfigurationException(
							"Invalid entity selection expression for configured languages: "
									+ String.join("; ", languageErrors));
				}
			} catch (ShallowParserException e) {
				// Parse failures are wrapped with the parser exception as cause, so both kinds of
				// error surface as ProjectConfigurationException.
				throw new ProjectConfigurationException(
						"Failed to validate entity selection expression: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Checks whether comment classification supports any of the given languages.
	 *
	 * @see CommentClassificationAnalysisBase#isSupportedLanguage(ELanguage)
	 */
	private static boolean isCommentClassificationSupported(Set<ELanguage> languages) {
		// True as soon as one language is supported, and false for an empty set.
		return languages.stream()
				.anyMatch(CommentClassificationAnalysisBase::isSupportedLanguage);
	}

	/**
	 * Checks whether comment classification supports any of the given languages provided as a set of strings.
	 * Equivalent to {@link #isCommentClassificationSupported(Set)} but allows to avoid unnecessary conversions.
	 *
	 * @see #isCommentClassificationSupported(Set)
	 */
	public static boolean isCommentClassificationSupportedFromStringSet(Set<String> languages) {
		// Uses the overload of isSupportedLanguage that takes a language name string.
		return languages.stream()
				.anyMatch(CommentClassificationAnalysisBase::isSupportedLanguage);
	}

	/**
	 * Checks whether comment completeness supports any of the given languages.
	 *
	 * @see CommentCompletenessAnalyzerBase#SUPPORTED_LANGUAGES
	 */
	private static boolean isCommentCompletenessSupported(Set<ELanguage> languages) {
		// Supported when the configured set shares at least one language with the analyzer's set.
		return !CollectionUtils.intersectionSet(CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES, languages)
				.isEmpty();
	}

	/** Sets the given selector as value and default value of the interface comment selector option. */
	private void setSelectorForInterfaceComments(String selector, CodeScopeName codeScopeName) {
		// The field name is a literal declared in this class, so a lookup failure is treated as an
		// assertion failure instead of being propagated.
		try {
			ConfigOptionDescriptorBase interfaceCommentCompletenessSelectorOption = getOptionForField(
					"interfaceCommentCompletenessSelector", codeScopeName);
			interfaceCommentCompletenessSelectorOption.setValueAndDefaultValue(selector, codeScopeName);

		} catch (ProjectConfigurationException e) {
			CCSMAssert.fail("Unexpected exception: " + e);
		}
	}

	/**
	 * Register the "Comment Completeness" group in the configuration which consists of the different elements that a
	 * user has to configure. The concrete structure depends on the concrete languages.
	 */
	private void registerCommentCompletenessGroup(ConfigurationTemplate template, Set<ELanguage> languages) {
		// Up to three registrations target the same Comment Completeness group, and each adds its
		// items to it.
		CodeScopeName codeScopeName = template.getCodeScope();

		if (isCommentCompletenessSupported(languages)) {
			List<ConfigurationItemBase> items = new ArrayList<>();

			FindingDescriptor completeness = interfaceCommentCompletenessFinding.getValue(codeScopeName);
			linkFindingDescriptorOptions(completeness, codeScopeName, "interfaceCommentCompletenessSelector",
					"interfaceCommentsMustBeDocComments");
			// The inside-method option is linked to the finding only when MATLAB is configured,
			// which keeps the link in step with the item offered below.
			if (languages.contains(ELanguage.MATLAB)) {
				linkFindingDescriptorOptions(completeness, codeScopeName, "allowCommentInside");
			}

			// Adding it first puts it at the top of the group's items.
			if (languages.contains(ELanguage.MATLAB)) {
				// The option for comments inside methods is only offered for Matlab
				items.add(getOptionForField("allowCommentInside", codeScopeName));
			}

			items.add(completeness);
			items.add(getOptionForField("interfaceCommentCompletenessSelector", codeScopeName));
			items.add(getOptionForField("interfaceCommentsMustBeDocComments", codeScopeName));

			items.add(commentCompletenessAssessment.getValue(codeScopeName));
			// Per-element assessments are only shown when the audit feature toggle is on. Their
			// schema metrics still depend solely on their own enablement.
			if (EFeatureToggle.AUDIT_FEATURES.isEnabled()) {
				items.add(typeCommentCompletenessAssessment.getValue(codeScopeName));
				items.add(methodCommentCompletenessAssessment.getValue(codeScopeName));
				items.add(attributesCommentCompletenessAssessment.getValue(codeScopeName));
			}
			template.registerConfigurationItemsCodeScopeAware("Comment Completeness", "Documentation", items);
		}

		// Comment type metrics are offered only when classification supports a configured
		// language, because they come from classified comments.
		if (isCommentClassificationSupported(languages)) {
			template.registerConfigurationItemsCodeScopeAware("Comment Completeness", "Documentation",
					List.of(commentTypeMetrics.getValue(codeScopeName)));
		}

		// The comment ratio option is offered for every language set.
		template.registerConfigurationItemsCodeScopeAware("Comment Completeness", "Documentation",
				List.of(commentRatioMetric.getValue(codeScopeName)));
	}

	/**
	 * Python alone gets "type | method". In a mixed set the current selector is kept and ORed with
	 * a Python-only clause.
	 */
	private void setSelectorForInterfaceCommentsPython(Set<ELanguage> languages, CodeScopeName codeScopeName) {
		if (languages.size() == 1) {
			setSelectorForInterfaceComments(PYTHON_DEFAULT_SELECTOR_EXPRESSION, codeScopeName);
		} else {
			String selector = interfaceCommentCompletenessSelector.getValueWithDefault(codeScopeName);
			// For the generic default this gives "(public & (type | method | attribute) &
			// !(simpleGetter | simpleSetter | annotated(Override) | override)) | (language(PYTHON)
			// & (type | method))".
			String selectorWithPythonHandling = "(" + selector + ") | (language(PYTHON) & (type | method))";

			setSelectorForInterfaceComments(selectorWithPythonHandling, codeScopeName);
		}
	}

	/** Check if given language is the only one in selected languages set. */
	private static boolean isOnlySelectedLanguage(ELanguage givenLanguage, Set<ELanguage> configuredLanguages) {
		// For example, {CS} matches CS, but {CS, JAVA} matches nothing, so mixed sets fall through
		// to the later branches.
		return configuredLanguages.size() == 1 && configuredLanguages.contains(givenLanguage);
	}

}
