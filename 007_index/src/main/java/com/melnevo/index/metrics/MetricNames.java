package com.melnevo.index.metrics;

import com.melnevo.core.findings.metrics.BlacklistCountMetric;
import com.melnevo.core.findings.metrics.FindingsCountForAllCategoriesMetric;
import com.melnevo.core.findings.metrics.FindingsCountMetric;
import com.melnevo.index.configuration.metrics.SpecItemFindingsDensityMetric;
import com.melnevo.index.structure.metrics.FindingsDensityMetric;

import java.util.List;

/**
 * Defines names used by Melnevo's standard metric catalog.
 */
public class MetricNames {

	/** Name of the metric containing the number of files in a given path. */
	public static final String FILES = "Files";

	/**
	 * Name of the metric containing the programming language of the resource (file, component...).
	 */
	public static final String LANGUAGE = "Language";

	/**
	 * Name of the metric containing the number of lines of source code (lines with or without comments).
	 */
	public static final String LINES_OF_CODE = "Lines of Code";

	/**
	 * Name of the metric containing the number of <em>source</em> lines (i.e. not lines with comments or blank lines). 
	 */
	public static final String SOURCE_LINES_OF_CODE = "Source Lines of Code";

	/** Name of the metric containing the file size assessment. */
	public static final String FILE_SIZE_ASSESSMENT = "File Size Assessment";

	/** Name of the metric containing the length of the longest method. */
	public static final String LONGEST_METHOD_LENGTH = "Longest Method Length";

	/** Name of the metric containing the method length assessment. */
	public static final String METHOD_LENGTH_ASSESSMENT = "Method Length Assessment";

	/** Name of the metric containing the nesting depth assessment. */
	public static final String NESTING_DEPTH_ASSESSMENT = "Nesting Depth Assessment";

	/** Name of the metric containing the cyclomatic complexity assessment. */
	public static final String CYCLOMATIC_COMPLEXITY_ASSESSMENT = "Cyclomatic Complexity Assessment";

	/** Name of the metric containing the highest nesting depth. */
	public static final String MAXIMUM_NESTING_DEPTH = "Maximum Nesting Depth";

	/** Name of the metric containing the highest McCabe/cyclomatic complexity. */
	public static final String MAXIMUM_CYCLOMATIC_COMPLEXITY = "Maximum Cyclomatic Complexity";

	/** Name of the metric containing the clone coverage. */
	public static final String CLONE_COVERAGE = "Clone Coverage";

	/** Name of the metric containing the cross component clone coverage. */
	public static final String CROSS_COMPONENT_CLONE_COVERAGE = "Cross Component Clone Coverage";

	/** Name of the metric containing the intra component clone coverage. */
	public static final String INTRA_COMPONENT_CLONE_COVERAGE = "Intra Component Clone Coverage";

	/** Name of the metric containing the line coverage. */
	public static final String LINE_COVERAGE = "Line Coverage";

	/** Name of the metric containing the method coverage. */
	public static final String METHOD_COVERAGE = "Method Coverage";

	/** Name of the metric containing the MC/DC coverage. */
	public static final String MCDC_COVERAGE = "MC/DC Coverage";

	/** Name of the metric containing the branch coverage. */
	public static final String BRANCH_COVERAGE = "Branch Coverage";

	/** Name of the metric for comment completeness. */
	public static final String COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment";

	/** Name of the metric for method comment completeness. */
	public static final String METHOD_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Methods";

	/** Name of the metric for attribute comment completeness. */
	public static final String ATTRIBUTE_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Attributes";

	/** Name of the metric for type comment completeness. */
	public static final String TYPE_COMMENT_COMPLETENESS_ASSESSMENT = "Comment Completeness Assessment for Types";

	/** Name of the metric containing the code review ratings. */
	public static final String REVIEW_RATING = "Review Rating";

	/** Name of the metric indicating how often a file has been changed VCS. */
	public static final String CHANGE_COUNT = "Change Count";

	/** Name of the metric indicating when a file was last changed in VCS. */
	public static final String LAST_CHANGE_DATE = "Last Change Date";

	/** Name of the metric containing the number of lines of the longest clone in a resource. */
	public static final String LONGEST_CLONE = "Longest Clone";

	/** Name of the metric containing the number of clone instances of the most cloned clone group in a resource. */
	public static final String MOST_CLONE_INSTANCES = "Most Clone Instances";

	/** Name of the metric containing the number of empty catch blocks in a resource. */
	public static final String EMPTY_CATCH_BLOCKS = "Empty Catch Blocks";

	/** Metric Name of the general count metric. */
	public static final String COUNT = "Count";

	/** Name of the metric containing misc. assessments (e.g. code review assessment, derived metrics) */
	public static final String ASSESSMENT = "Assessment";

	/** Name of the metric containing the execution time of a unit test. */
	public static final String EXECUTION_TIME = "Execution Time";

	/** Name of the metric containing the result of a unit test. */
	public static final String RESULT = "Result";

	/** Name of the metric containing the number of failed tests. */
	public static final String FAILED_TESTS = "Failed";

	/** Name of the metric containing the number of skipped/ignored/disabled tests. */
	public static final String SKIPPED_TESTS = "Skipped/Ignored";

	/** Name of the metric containing the number of successful tests. */
	public static final String SUCCESSFUL_TESTS = "Successful";

	/** Name of the metric containing the duration of a test suite */
	public static final String DURATION = "Duration";

	/** Name of the metric containing the number of findings. */
	public static final String NUMBER_OF_FINDINGS = "Number of Findings";

	/** Name of the metric containing the number of test references */
	public static final String TEST_REFERENCE_COUNT = "Test Reference Count";

	/** Name of the metric containing the relative number of test references to spec items (coverage) */
	public static final String SPEC_ITEM_COVERAGE = "Spec Item Coverage";

	/** Name of the metric containing the number of production references */
	public static final String PRODUCTION_CODE_REFERENCE_COUNT = "Code Reference Count";

	/** Name of the metric containing the relative number of production references to spec items (coverage). */
	public static final String PRODUCTION_SPEC_ITEM_COVERAGE = "Code Reference Coverage";

	/** Name of the metric containing the spec item size */
	public static final String SPEC_ITEM_SIZE = "Spec Item Size";

	/** Name of the metric containing the number of spec items */
	public static final String SPEC_ITEMS = "Spec Items";

	/** Name of the metric containing the issue count. */
	public static final String ISSUES = "Issues";

	/** Name of the metric containing the number of tests. */
	public static final String TESTS = "Tests";

	/** Name of the metric containing the number of inconclusive tests. */
	public static final String INCONCLUSIVE_TESTS = "Inconclusive";

	/**
	 * Name of the metric documenting the date on which an ABAP program was created.
	 */
	public static final String ABAP_CREATION_DATE = "Creation Date";

	/**
	 * Name of the metric documenting the latest update of an ABAP program.
	 */
	public static final String ABAP_LATEST_UPDATE = "Latest Update";

	/**
	 * Name of the metric documenting the originating system of an ABAP program.
	 */
	public static final String ABAP_ORIGINATING_SYSTEM = "Originating System";

	/**
	 * Name of the metric documenting the ABAP program type.
	 */
	public static final String ABAP_PROGRAM_TYPE = "Program Type";

	/**
	 * Name of the metric documenting the ABAP language version.
	 */
	public static final String ABAP_LANGUAGE_VERSION = "Language Version";

	/**
	 * Name of the metric documenting the ABAP authorization group.
	 */
	public static final String ABAP_AUTHORIZATION_GROUP = "Authorization Group";

	/**
	 * Name of the metric documenting whether a file is business or test code.
	 */
	public static final String CODE_SCOPE = "Code Scope";
	
	/** List of all names that should appear as the first columns in a metric table. */
	public static final List<String> FIRST_METRIC_NAMES = List.of(MetricNames.FILES, MetricNames.COUNT,
			MetricNames.SPEC_ITEMS, MetricNames.TESTS, MetricNames.ISSUES);

	/** Name of the metric containing the number of findings of all categories. */
	public static final FindingsCountMetric FINDINGS_COUNT = FindingsCountMetric.FINDINGS_COUNT;
	/** Name of the metric containing the number of red findings of all categories. */
	public static final FindingsCountMetric FINDINGS_COUNT_RED = FindingsCountMetric.FINDINGS_COUNT_RED;
	/** Name of the metric containing the number of yellow findings of all categories. */
	public static final FindingsCountMetric FINDINGS_COUNT_YELLOW = FindingsCountMetric.FINDINGS_COUNT_YELLOW;

	/** Name of the metric containing the number of findings of all categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY = FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES;
	/** Name of the metric containing the number of red findings of all categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_RED = FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_RED;
	/** Name of the metric containing the number of yellow findings of all categories. */
	public static final FindingsCountForAllCategoriesMetric FINDINGS_COUNT_BY_CATEGORY_YELLOW = FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_YELLOW;

	/** Name of the metric containing the number of findings per lines of code. */
	public static final FindingsDensityMetric FINDINGS_DENSITY = FindingsDensityMetric.FINDINGS_DENSITY;
	/** Name of the metric containing the number of red findings per lines of code. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_RED = FindingsDensityMetric.FINDINGS_DENSITY_RED;
	/** Name of the metric containing the number of yellow findings per lines of code. */
	public static final FindingsDensityMetric FINDINGS_DENSITY_YELLOW = FindingsDensityMetric.FINDINGS_DENSITY_YELLOW;

	/** Name of the metric containing the number of findings per number of spec items. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY = SpecItemFindingsDensityMetric.SPEC_ITEM_FINDINGS_DENSITY;
	/** Name of the metric containing the number of red findings per number of spec items. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_RED = SpecItemFindingsDensityMetric.SPEC_ITEM_FINDINGS_DENSITY_RED;
	/** Name of the metric containing the number of yellow findings per number of spec items. */
	public static final SpecItemFindingsDensityMetric SPEC_ITEM_FINDINGS_DENSITY_YELLOW = SpecItemFindingsDensityMetric.SPEC_ITEM_FINDINGS_DENSITY_YELLOW;

	/** Name of the metric containing the number of blacklisted false positives of all categories. */
	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT = BlacklistCountMetric.FALSE_POSITIVE;
	/** Name of the metric containing the number of red blacklisted false positives of all categories. */
	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_RED = BlacklistCountMetric.FALSE_POSITIVE_RED;
	/** Name of the metric containing the number of yellow blacklisted false positives of all categories. */
	public static final BlacklistCountMetric FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.FALSE_POSITIVE_YELLOW;

	/** Name of the metric containing the number of blacklisted tolerations of all categories. */
	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT = BlacklistCountMetric.TOLERATED;
	/** Name of the metric containing the number of red blacklisted tolerations of all categories. */
	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_RED = BlacklistCountMetric.TOLERATED_RED;
	/** Name of the metric containing the number of yellow blacklisted tolerations of all categories. */
	public static final BlacklistCountMetric TOLERATED_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.TOLERATED_YELLOW;

	/** Name of the metric containing the number of blacklisted findings of all categories. */
	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT = BlacklistCountMetric.COMPLETE;
	/** Name of the metric containing the number of red blacklisted findings of all categories. */
	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_RED = BlacklistCountMetric.COMPLETE_RED;
	/** Name of the metric containing the number of yellow blacklisted findings of all categories. */
	public static final BlacklistCountMetric COMPLETE_BLACKLIST_COUNT_YELLOW = BlacklistCountMetric.COMPLETE_YELLOW;
}
