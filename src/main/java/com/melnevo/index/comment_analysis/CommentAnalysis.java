package com.melnevo.index.comment_analysis;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.MetricsIndexSynchronizer;
import com.melnevo.index.comment_analysis.CommentCompletenessAnalyzerBase.CompletenessResult;
import com.melnevo.index.comment_analysis.utils.CommentUtils;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.LocationBuilderBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The analysis step on the comments of the added or changed files: comment ratio and comment type metrics, interface
 * comment completeness findings and assessments, task and problem tags, and the findings of the comment classification.
 * Each part runs in the code scopes where it is enabled.
 */
public class CommentAnalysis extends CommentClassificationAnalysisBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The partition of the findings of this step. */
	private static final String FINDINGS_PARTITION = "comments";

	/** The task tag pattern used if none is configured. */
	private static final String DEFAULT_TASK_TAG_PATTERN = "(?i)(^|(?<=\\W))TODO(\\b|\\W).*";

	/** The problem tag pattern used if none is configured. */
	private static final String DEFAULT_PROBLEM_TAG_PATTERN = "(?i)(^|(?<=\\W))(FIXME|HACK)(\\b|\\W).*";

	/** Partition of the number of comment characters. */
	private static final String COMMENT_CHARS = "comment-chars";

	/** Partition of the number of characters of the source code, comments included. */
	private static final String CODE_CHARS = "code-chars";

	/** Partition of the number of characters of the classified comments. */
	private static final String COMMENT_CHARS_TYPE = "comment-chars-type";

	/** Selector of the entities that need an interface comment. */
	@StepParameter("comment-completeness.selector")
	private CodeScopeAware<String> interfaceCommentSelector;

	/** Whether only doc comments count as interface comments. */
	@StepParameter("comment-completeness.doc-comment")
	private CodeScopeAware<Boolean> docCommentsOnly;

	/** Whether comments inside a type or method (after its header) count as its interface comment. */
	@StepParameter("comment-inside.allow")
	private CodeScopeAware<Boolean> commentInsideAllowed;

	/** Whether task tags are searched. */
	@StepParameter("task-tags-search.enabled")
	private CodeScopeAware<Boolean> taskTagsEnabled;

	/** The task tag pattern; empty for the default. */
	@StepParameter("task-tag.pattern")
	private CodeScopeAware<String> taskTagPattern;

	/** The pattern of the comments whose task tags are ignored; empty for none. */
	@StepParameter("task-tag.exclusion-pattern")
	private CodeScopeAware<String> taskTagExclusionPattern;

	/** Whether problem tags are searched. */
	@StepParameter("problem-tags-search.enabled")
	private CodeScopeAware<Boolean> problemTagsEnabled;

	/** The problem tag pattern; empty for the default. */
	@StepParameter("problem-tag.pattern")
	private CodeScopeAware<String> problemTagPattern;

	/** The pattern of the comments whose problem tags are ignored; empty for none. */
	@StepParameter("problem-tag.exclusion-pattern")
	private CodeScopeAware<String> problemTagExclusionPattern;

	/** Whether adjacent line comments are searched for task and problem tags as one comment. */
	@StepParameter("task-problem-tag.combine-adjacent-line-comments")
	private CodeScopeAware<Boolean> combineAdjacentLineComments;

	/** Whether the comment ratio metrics are computed. */
	@StepParameter("comment-ratio-metric.enabled")
	private CodeScopeAware<Boolean> commentRatioEnabled;

	/** Whether the comment type metrics are computed. */
	@StepParameter("comment-type-metrics.enabled")
	private CodeScopeAware<Boolean> commentTypeMetricsEnabled;

	/** Whether the interface comment completeness is analyzed. */
	@StepParameter("comment-completeness-analysis.enabled")
	private CodeScopeAware<Boolean> completenessEnabled;

	/** Whether the comment classification findings are reported. */
	@StepParameter("comment-classification.enabled")
	private CodeScopeAware<Boolean> classificationEnabled;

	/** Whether the overall comment completeness assessment is stored. */
	@StepParameter("comment-completeness-assessment.enabled")
	private CodeScopeAware<Boolean> completenessAssessmentEnabled;

	/** Whether the comment completeness assessment of types is stored. */
	@StepParameter("comment-completeness-assessment-for-types.enabled")
	private CodeScopeAware<Boolean> typesAssessmentEnabled;

	/** Whether the comment completeness assessment of methods is stored. */
	@StepParameter("comment-completeness-assessment-for-methods.enabled")
	private CodeScopeAware<Boolean> methodsAssessmentEnabled;

	/** Whether the comment completeness assessment of attributes is stored. */
	@StepParameter("comment-completeness-assessment-for-attributes.enabled")
	private CodeScopeAware<Boolean> attributesAssessmentEnabled;

	/** The metrics index. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** The metric values by partition, for the files analyzed so far. */
	private final Map<String, PairList<String, Serializable>> metricValues = new LinkedHashMap<>();

	@Override
	public void execute() throws StorageException {
		metricValues.clear();
		CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope = CodeScopeUtils
				.groupElementsByCodeScope(getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings()));
		CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : elementsPerCodeScope.getCodeScopeNames()) {
			ListMap<String, IndexFinding> findings = new ListMap<>();
			analyzeCodeScope(codeScopeName, elementsPerCodeScope.getValue(codeScopeName), findings);
			findingsPerCodeScope.setValue(codeScopeName, findings);
		}
		storeMetrics();
		synchronizeFindingsForTokenElementIndexDelta(findingsPerCodeScope, FINDINGS_PARTITION);
	}

	/** Analyzes the elements of one code scope with its settings. */
	private void analyzeCodeScope(CodeScopeName codeScopeName, List<TokenElementInfo> elements,
			ListMap<String, IndexFinding> findings) {
		boolean ratioEnabled = commentRatioEnabled.getValueWithDefault(codeScopeName);
		boolean typeMetricsEnabled = commentTypeMetricsEnabled.getValueWithDefault(codeScopeName);
		boolean classificationFindingsEnabled = classificationEnabled.getValueWithDefault(codeScopeName);
		boolean insideAllowed = commentInsideAllowed.getValueWithDefault(codeScopeName);
		TagSearch taskTags = createTagSearch(codeScopeName, "Task Tags", taskTagsEnabled, taskTagPattern,
				taskTagExclusionPattern, DEFAULT_TASK_TAG_PATTERN);
		TagSearch problemTags = createTagSearch(codeScopeName, "Problem Tags", problemTagsEnabled, problemTagPattern,
				problemTagExclusionPattern, DEFAULT_PROBLEM_TAG_PATTERN);
		Predicate<ShallowEntity> selector = getSelector(codeScopeName);

		for (TokenElementInfo element : elements) {
			String uniformPath = element.getUniformPath();
			LocationBuilderBase locationBuilder = createLocationBuilder(element);
			if (ratioEnabled) {
				addCommentRatioMetrics(element);
			}
			boolean combine = combineAdjacentLineComments.getValueWithDefault(codeScopeName);
			for (Comment comment : CommentExtractor.extractComments(element.getTokens(), element, combine)) {
				for (TagSearch tagSearch : List.of(taskTags, problemTags)) {
					IndexFinding finding = tagSearch.search(comment, locationBuilder);
					if (finding != null) {
						findings.add(comment.getUniformPath(), finding);
					}
				}
			}
			if (selector != null && CommentCompletenessAnalyzerBase.SUPPORTED_LANGUAGES.contains(element.getLanguage())
					&& element.getShallowEntitiesWithoutPreprocessorTokens() != null) {
				analyzeCompleteness(codeScopeName, element, selector, locationBuilder, findings);
			}
			if ((typeMetricsEnabled || classificationFindingsEnabled) && isSupportedLanguage(element.getLanguage())) {
				List<ClassifiedComment> comments = classifyComments(element, insideAllowed,
						List.of(taskTags.pattern(), problemTags.pattern()));
				if (typeMetricsEnabled) {
					addCommentTypeMetrics(uniformPath, comments);
				}
				if (classificationFindingsEnabled) {
					findings.addAll(uniformPath, createClassificationFindings(comments, locationBuilder));
				}
			}
		}
	}

	/** Adds the numbers of comment characters and of all characters of the element. */
	private void addCommentRatioMetrics(TokenElementInfo element) {
		int commentChars = 0;
		int codeChars = 0;
		for (IToken token : element.getTokens()) {
			int characters = countNonWhitespaceCharacters(token);
			codeChars += characters;
			if (TokenUtils.isCommentToken(token)) {
				commentChars += characters;
			}
		}
		addMetricValue(COMMENT_CHARS, element.getUniformPath(), (double) commentChars);
		addMetricValue(CODE_CHARS, element.getUniformPath(), (double) codeChars);
	}

	/** Adds the numbers of characters of the classified comments overall and by category. */
	private void addCommentTypeMetrics(String uniformPath, List<ClassifiedComment> comments) {
		Map<ECommentCategory, Integer> charsByCategory = new LinkedHashMap<>();
		int total = 0;
		for (ClassifiedComment comment : comments) {
			int characters = countNonWhitespaceCharacters(comment.token());
			charsByCategory.merge(comment.category(), characters, Integer::sum);
			total += characters;
		}
		addMetricValue(COMMENT_CHARS_TYPE, uniformPath, (double) total);
		for (ECommentCategory category : ECommentCategory.values()) {
			addMetricValue(category.getMetricPartition(), uniformPath,
					(double) charsByCategory.getOrDefault(category, 0));
		}
	}

	/** Reports missing interface comments and stores the enabled completeness assessments of the element. */
	private void analyzeCompleteness(CodeScopeName codeScopeName, TokenElementInfo element,
			Predicate<ShallowEntity> selector, LocationBuilderBase locationBuilder,
			ListMap<String, IndexFinding> findings) {
		CompletenessResult result = CommentCompletenessAnalyzerBase
				.create(element, docCommentsOnly.getValueWithDefault(codeScopeName),
						commentInsideAllowed.getValueWithDefault(codeScopeName))
				.analyze(selector, locationBuilder);
		String uniformPath = element.getUniformPath();
		findings.addAll(uniformPath, result.getFindings());
		if (completenessAssessmentEnabled.getValueWithDefault(codeScopeName)) {
			addMetricValue("comment-completeness", uniformPath, result.getOverallAssessment());
		}
		if (typesAssessmentEnabled.getValueWithDefault(codeScopeName)) {
			addMetricValue("comment-completeness-types", uniformPath, result.getTypesAssessment());
		}
		if (methodsAssessmentEnabled.getValueWithDefault(codeScopeName)) {
			addMetricValue("comment-completeness-methods", uniformPath, result.getMethodsAssessment());
		}
		if (attributesAssessmentEnabled.getValueWithDefault(codeScopeName)) {
			addMetricValue("comment-completeness-attributes", uniformPath, result.getAttributesAssessment());
		}
	}

	/**
	 * Returns the predicate of the configured selector of the code scope, or null if the completeness analysis is
	 * disabled there or the selector is invalid (which is logged).
	 */
	private @Nullable Predicate<ShallowEntity> getSelector(CodeScopeName codeScopeName) {
		if (!completenessEnabled.getValueWithDefault(codeScopeName)) {
			return null;
		}
		String expression = interfaceCommentSelector.getValueWithDefault(codeScopeName);
		try {
			return EntitySelectionExpressionParser.parse(expression);
		} catch (ShallowParserException e) {
			LOGGER.error("Invalid selector of interface comments '{}' in code scope {}: {}", expression,
					codeScopeName, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the tag search of the code scope; it finds nothing if it is disabled there or one of its patterns is
	 * invalid (which is logged). Its pattern, which also marks task comments in the classification, is the default
	 * pattern if none is configured.
	 */
	private static TagSearch createTagSearch(CodeScopeName codeScopeName, String findingGroup,
			CodeScopeAware<Boolean> enabled, CodeScopeAware<String> pattern, CodeScopeAware<String> exclusionPattern,
			String defaultPattern) {
		String patternText = pattern.getValueWithDefault(codeScopeName);
		String exclusionText = exclusionPattern.getValueWithDefault(codeScopeName);
		try {
			Pattern tagPattern = Pattern.compile(patternText.isEmpty() ? defaultPattern : patternText);
			Pattern exclusion = exclusionText.isEmpty() ? null : Pattern.compile(exclusionText);
			return new TagSearch(findingGroup, enabled.getValueWithDefault(codeScopeName), tagPattern, exclusion);
		} catch (PatternSyntaxException e) {
			LOGGER.error("Invalid pattern for {} in code scope {}: {}", findingGroup, codeScopeName, e.getMessage(), e);
			return new TagSearch(findingGroup, false, Pattern.compile(defaultPattern), null);
		}
	}

	/** Adds a metric value for the path to the partition. */
	private void addMetricValue(String partition, String uniformPath, Serializable value) {
		metricValues.computeIfAbsent(partition, key -> new PairList<>()).add(uniformPath, value);
	}

	/**
	 * Stores the metric values; each analyzed path without value in a partition gets null, which removes a value that
	 * an earlier analysis stored (e.g. before the metric was disabled).
	 */
	private void storeMetrics() throws StorageException {
		MetricsIndexSynchronizer synchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);
		List<String> partitions = new ArrayList<>(List.of(COMMENT_CHARS, CODE_CHARS, COMMENT_CHARS_TYPE,
				"comment-completeness", "comment-completeness-types", "comment-completeness-methods",
				"comment-completeness-attributes"));
		for (ECommentCategory category : ECommentCategory.values()) {
			partitions.add(category.getMetricPartition());
		}
		for (String partition : partitions) {
			PairList<String, Serializable> values = metricValues.getOrDefault(partition, new PairList<>());
			Set<String> pathsWithValue = new HashSet<>(values.extractFirstList());
			for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
				if (!pathsWithValue.contains(uniformPath)) {
					values.add(uniformPath, null);
				}
			}
			synchronizer.addPartition(partition, values);
		}
		synchronizer.synchronize();
	}

	/**
	 * The search for task or problem tags in comments: a comment that the pattern finds in, and the exclusion pattern
	 * (if any) does not, yields a finding of the group with the matched text (up to the end of its line) as message.
	 */
	private record TagSearch(String findingGroup, boolean enabled, Pattern pattern, @Nullable Pattern exclusionPattern) {

		/** Returns the finding for the comment, or null if the search is disabled or finds no tag. */
		private @Nullable IndexFinding search(Comment comment, LocationBuilderBase locationBuilder) {
			if (!enabled) {
				return null;
			}
			List<String> lines = CommentUtils.getCommentTextLines(comment.getToken());
			String text = String.join("\n", lines);
			if (exclusionPattern != null && exclusionPattern.matcher(text).find()) {
				return null;
			}
			for (int i = 0; i < lines.size(); i++) {
				Matcher matcher = pattern.matcher(lines.get(i));
				if (matcher.find()) {
					int line = comment.getToken().getLineNumber() + i + 1;
					return new IndexFinding(findingGroup, CommentCompletenessAnalyzerBase.FINDING_CATEGORY,
							matcher.group().strip(), locationBuilder.forLine(line).<ElementLocation> map(location -> location)
									.orElseGet(locationBuilder::forElement));
				}
			}
			return null;
		}
	}
}
