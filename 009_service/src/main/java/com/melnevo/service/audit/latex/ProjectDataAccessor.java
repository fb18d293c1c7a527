/*
 * Gathers one project's metric values, analysis-profile thresholds and tracked findings for the
 * audit document's LaTeX tables. The constructor opens the metric directory, metric schema and
 * tracked findings indexes and loads the default embedded analysis profile, and every later query
 * reads from these. A metric value is found by looking up the metric's position in the schema and
 * reading that slot of the directory entry for the given path. Findings are read from the tracked
 * findings index on first use and kept in memory, as are the clone subset and the task-tag ages,
 * so one instance does not see later index changes.
 */
package com.melnevo.service.audit.latex;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.audit.checks.CustomExceptionDefinitionCheck;
import com.melnevo.index.audit.checks.ThrowSpecificExceptionsJavaCheck;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.clike.CatchHighLevelExceptionCheck;
import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides access to all the relevant metrics and findings from the indexed required for the compound analysis metrics
 * for the preliminary audit document.
 */
public class ProjectDataAccessor {

    /**
     * Substring searched for in analysis group option names to find the option that holds an
     * assessment's yellow and red limits.
     */
    private static final String THRESHOLDS_OPTION_INDICATOR = "Thresholds";

    private static final String CLONE_LENGTH_PROPERTY_KEY = "Length";

    /**
     * Mean month length in days (365 / 12, about 30.42), used to turn a finding's age in days into
     * whole months.
     */
    private static final double AVERAGE_DAYS_IN_MONTH = 365.0 / 12;

    /**
     * Exception names whose catch counts as a null pointer catch: the names the parser derives
     * from NullPointerException, joined with the plain name NullReferenceException.
     */
    private static final Set<String> NULL_POINTER_EXCEPTION_NAMES = CollectionUtils.unionSet(
            JavaLanguageFeatureParser.generateExceptionNamesSet(NullPointerException.class),
            Set.of("NullReferenceException"));

    /**
     * Metric directory entry for the path given to the constructor; it may be null, and then every
     * metric value lookup fails.
     */
    private MetricDirectoryEntry metricDirectoryEntry;

    private TrackedFindingsIndex trackedFindingsIndex;

    private MetricDirectorySchema schema;

    private AnalysisProfile analysisProfile;

    private final PublicProjectId projectAlias;

    private final PublicProjectId projectId;

    /**
     * Lazy caches: null means not yet computed; each is filled on first use and reused for the
     * rest of the instance's life.
     */
    private List<TrackedFinding> allFindings;

    private List<TrackedFinding> allCloneFindings;

    private List<Long> taskAges;

    public ProjectDataAccessor(
            ProjectStorageSystem projectStorageSystem,
            HistoryAccessOption historyOption,
            PublicProjectId projectId,
            PublicProjectId projectAlias,
            UniformPath uniformPath
    ) throws StorageException {
        // The caches must start null so that the first query loads them from the index.
        this.allFindings = null;
        this.allCloneFindings = null;
        this.taskAges = null;
        this.projectAlias = projectAlias;
        this.projectId = projectId;
        initializeAccessor(projectStorageSystem, historyOption, uniformPath);
    }

    private void initializeAccessor(
            ProjectStorageSystem projectStorageSystem,
            HistoryAccessOption historyOption,
            UniformPath uniformPath
    ) throws StorageException {
        MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem
                .openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyOption);
        // The schema is read from the unbranched history at the same timestamp as the given
        // option, while the directory and findings use the option as given, branch included.
        HistoryAccessOption defaultBranchHistoryOption = HistoryAccessOption
                .readTimestampUnbranched(historyOption.getTimestamp());
        MetricSchemaIndex metricSchemaIndex = projectStorageSystem
                .openProjectIndex(MetricSchemaIndex.class, "metric-schema", defaultBranchHistoryOption);
        metricDirectoryEntry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath.toString());
        schema = metricSchemaIndex.getPublicSchema();
        trackedFindingsIndex = projectStorageSystem
                .openProjectIndex(TrackedFindingsIndex.class, historyOption);
        analysisProfile = AnalysisProfileUtils.getDefaultEmbeddedAnalysisProfile(projectStorageSystem);
    }

    public boolean isMetricEnabled(String groupName, String metricName) {
        return AnalysisProfileUtils.isMetricEnabledInProfile(analysisProfile, groupName, metricName);
    }

    public boolean isAnalysisGroupEnabled(String groupName) {
        return AnalysisProfileUtils.isAnalysisGroupEnabled(analysisProfile, groupName);
    }

    public PublicProjectId getProjectAlias() {
        return projectAlias;
    }

    public PublicProjectId getProjectId() {
        return projectId;
    }

    /**
     * Fails through CCSMAssert when the stored value is not an Assessment, which also covers a
     * null slot.
     */
    public Assessment getAssessmentMetricValue(String assessmentMetric) {
        Object value = getMetricValue(assessmentMetric);
        CCSMAssert.isTrue(value instanceof Assessment, "Metric value not an Assessment.");
        return (Assessment) value;
    }

    /**
     * Accepts any Number subtype and widens it to double.
     */
    public double getNumberMetricValue(String numberMetric) {
        Object value = getMetricValue(numberMetric);
        CCSMAssert.isTrue(value instanceof Number, "Metric value not a Number.");
        return ((Number) value).doubleValue();
    }

    /**
     * A non-negative schema position means the metric has a value slot, so callers can check this
     * before getMetricValue to avoid its assertion.
     */
    public boolean metricSchemaHasValue(String metric) {
        return schema.getValuePosition(metric) >= 0;
    }

    public Object getMetricValue(String metric) {
        // Guard for a path that has no directory entry: the lookup becomes a server error instead
        // of a null dereference.
        if (metricDirectoryEntry == null) {
            throw new InternalServerErrorException("No metrics available for project");
        }
        int valuePosition = schema.getValuePosition(metric);
        CCSMAssert.isFalse(valuePosition == -1, "No value position found for analysis " + metric);
        return metricDirectoryEntry.getValue(valuePosition);
    }

    /**
     * Returns the largest integer Value property among findings of the given type, for example
     * 1200 when the findings carry 300, 950 and 1200. When no finding has that type the stream is
     * empty, the Integer.MIN_VALUE sentinel remains, and the assessment's yellow threshold is
     * returned instead.
     */
    public int getMaxValue(String findingTypeId, String assessmentMetric) throws StorageException {
        int max = getStreamOfAllFindings()
                .filter(finding -> finding.getTypeId().equals(findingTypeId))
                .map(ProjectDataAccessor::getStructureMetricValue)
                .max(Integer::compare)
                .orElse(Integer.MIN_VALUE);
        if (max == Integer.MIN_VALUE) {
            return getAssessmentThresholds(assessmentMetric).getFirst();
        }
        return max;
    }

    /**
     * Walks quality indicators and their groups in profile order and returns the first thresholds
     * found; the first element is the yellow limit and the second the red limit. Throws a server
     * error when no group matches.
     */
    public Pair<Integer, Integer> getAssessmentThresholds(String assessmentMetric) {
        for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
            for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
                Pair<Integer, Integer> thresholds = getThresholdsForAssessmentMetric(assessmentMetric, analysisGroup);
                if (thresholds != null) {
                    return thresholds;
                }
            }
        }
        throw new InternalServerErrorException(
                "Found no matching analysis group or option to parse assessment thresholds for metric '"
                        + assessmentMetric + "'.");
    }

    private static Pair<Integer, Integer> getThresholdsForAssessmentMetric(String assessmentMetric,
                                                                           AnalysisGroup analysisGroup) {
        // A group matches when its name occurs anywhere inside the metric name. Within it, the
        // first option whose name contains the thresholds marker is parsed and the other options
        // are skipped.
        if (assessmentMetric.contains(analysisGroup.getName())) {
            for (String optionName : analysisGroup.getOptionNames()) {
                if (optionName.contains(THRESHOLDS_OPTION_INDICATOR)) {
                    return parseThresholds(analysisGroup.getOptionValue(optionName));
                }
            }
        }
        return null;
    }

    /**
     * Expects two comma-separated parts, each of the form key:value, read by position as yellow
     * then red; the keys are ignored. For the value {"yellow":"300.0","red":"600.5"} the parts
     * give "300.0" and "600.5"}, which parse to 300.0 and 600.5 once quotes and the closing brace
     * are removed, and truncate to 300 and 600. A value with extra commas or colons fails the
     * length assertions.
     */
    private static Pair<Integer, Integer> parseThresholds(String optionValue) {
        String[] thresholds = optionValue.split(",");
        CCSMAssert.isTrue(thresholds.length == 2, "Error is parsing thresholds from value: " + optionValue);
        String[] yellow = thresholds[0].split(":");
        CCSMAssert.isTrue(yellow.length == 2, "Error is parsing thresholds.");
        int yellowValue =
                Double.valueOf(yellow[1].replace("\"", "").replace("}", "")).intValue();
        String[] red = thresholds[1].split(":");
        CCSMAssert.isTrue(red.length == 2, "Error is parsing thresholds.");
        int redValue =
                Double.valueOf(red[1].replace("\"", "").replace("}", "")).intValue();
        return new Pair<>(yellowValue, redValue);
    }

    /**
     * Reads the finding's Value property; CCSMAssert.checkedCast enforces that it is an Integer.
     */
    private static Integer getStructureMetricValue(TrackedFinding finding) {
        Object value = finding.getProperties().get("Value");
        return CCSMAssert.checkedCast(value, Integer.class);
    }

    /**
     * Only an Integer property is accepted; any other type or a missing key goes to
     * CCSMAssert.fail.
     */
    private static Integer getNumericFindingProperty(String propertyKey, IndexFinding finding) {
        Object property = finding.getProperties().get(propertyKey);
        if (property instanceof Integer) {
            return (Integer) property;
        }
        CCSMAssert.fail("Finding doesn't have a '" + propertyKey + "' numeric property: " + finding);
        return null;
    }

    /**
     * The index entries are pairs whose second element is a list of findings, and these lists are
     * flattened into one list on the first call. Each call returns a new stream over that cached
     * list.
     */
    private Stream<TrackedFinding> getStreamOfAllFindings() throws StorageException {
        if (allFindings == null) {
            allFindings = trackedFindingsIndex.getAllEntries().extractSecondList().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return allFindings.stream();
    }

    private long countFindingForCritera(Predicate<IndexFinding> predicate) throws StorageException {
        return getStreamOfAllFindings().filter(predicate).count();
    }

    public Long getNumberOfClones() throws StorageException {
        return countFindingForCritera(ProjectDataAccessor::isCloneFinding);
    }

    public long getNumberOfEmptyCatchBlocks() throws StorageException {
        return countFindingForCritera(ProjectDataAccessor::isEmptyCatchBlockFinding);
    }

    /**
     * The clone subset is filtered once from the cached findings and reused by both clone metrics.
     * Returns Integer.MIN_VALUE when there are no clone findings, so callers see that value rather
     * than zero.
     */
    private Integer maxMetricForCloneFindings(Function<IndexFinding, Integer> f) throws StorageException {
        if (allCloneFindings == null) {
            allCloneFindings = getStreamOfAllFindings().filter(ProjectDataAccessor::isCloneFinding)
                    .collect(Collectors.toList());
        }
        return allCloneFindings.stream().map(f).max(Integer::compare).orElse(Integer.MIN_VALUE);
    }

    public Integer getMostFrequentCloneMetric() throws StorageException {
        return maxMetricForCloneFindings(finding -> getNumericFindingProperty("Instances", finding));
    }

    public Integer getLongestCloneMetric() throws StorageException {
        return maxMetricForCloneFindings(finding -> getNumericFindingProperty(CLONE_LENGTH_PROPERTY_KEY, finding));
    }

    private static boolean isFindingInGroup(IndexFinding finding, String group) {
        return Objects.equals(finding.getGroupName(), group);
    }

    private static boolean isCloneFinding(IndexFinding finding) {
        return isFindingInGroup(finding, "Code Clones");
    }

    @VisibleForTesting
    static boolean isEmptyCatchBlockFinding(IndexFinding finding) {
        // Both the type id suffix and the exact message must match; a finding of the same type
        // with a different message is not counted.
        return finding.getTypeId().endsWith("/cqse-empty-catch-block") && finding.getMessage()
                .equals("Empty catch block");
    }

    private static boolean isFindingForCheck(
            IndexFinding finding, Class<? extends CheckImplementationBase> checkClass
    ) {
        // A check class without the Check annotation never matches; otherwise the finding's Check
        // property must equal the annotation's name.
        Check checkAnnotation = checkClass.getAnnotation(Check.class);
        return checkAnnotation != null && Objects.equals(finding.getProperties().get("Check"),
                checkAnnotation.name());
    }

    private static boolean isCustomExceptionFinding(IndexFinding finding) {
        return isFindingForCheck(finding, CustomExceptionDefinitionCheck.class);
    }

    private static boolean isThrowOfHighLevelExceptionFinding(IndexFinding finding) {
        return isFindingForCheck(finding, ThrowSpecificExceptionsJavaCheck.class);
    }

    private static boolean isCatchOfHighLevelExceptionFinding(IndexFinding finding) {
        return isFindingForCheck(finding, CatchHighLevelExceptionCheck.class);
    }

    private static boolean isCatchOfNullPointerExceptionFinding(IndexFinding finding) {
        // Builds the message "Catch of `name`" for each name and compares it to the finding
        // message by exact equality, so a differently worded or qualified message is not counted.
        return NULL_POINTER_EXCEPTION_NAMES.stream()
                .map(exceptionName -> "Catch of `%s`".formatted(exceptionName))
                .anyMatch(findingMessage -> findingMessage.equals(finding.getMessage()));
    }

    private static boolean isCopyrightCompletenessFinding(IndexFinding finding) {
        return isFindingForCheck(finding, CopyrightHeaderCommentCheck.class);
    }

    private static boolean isTaskTagFinding(IndexFinding finding) {
        return isFindingInGroup(finding, "Task Tags");
    }

    private long countFindingsForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
        return getStreamOfAllFindings().filter(predicate).count();
    }

    /**
     * Unlike the other counters, this reads the index again rather than the cache, and it counts
     * entries, not findings: an entry whose list holds three matching findings adds one.
     */
    private long countFilesWithFindingForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
        return trackedFindingsIndex.getAllEntries().stream()
                .filter(pair -> pair.getSecond().stream().anyMatch(predicate)).count();
    }

    /**
     * See {@link ProjectDataAccessor#isCustomExceptionFinding(IndexFinding)}
     */
    public long getNumberOfCustomExceptions() throws StorageException {
        return countFindingsForPredicate(ProjectDataAccessor::isCustomExceptionFinding);
    }

    /**
     * See {@link ProjectDataAccessor#isCatchOfHighLevelExceptionFinding(IndexFinding)}
     */
    public long getNumberOfFilesWithHighLevelCatch() throws StorageException {
        return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfHighLevelExceptionFinding);
    }

    /**
     * See {@link ProjectDataAccessor#isCatchOfNullPointerExceptionFinding(IndexFinding)}
     */
    public long getNumberOfFilesWithNullPointerExceptionCatch() throws StorageException {
        return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfNullPointerExceptionFinding);
    }

    /**
     * See {@link ProjectDataAccessor#isThrowOfHighLevelExceptionFinding(IndexFinding)}
     */
    public long getNumberOfFilesWithHighLevelThrows() throws StorageException {
        return countFilesWithFindingForPredicate(ProjectDataAccessor::isThrowOfHighLevelExceptionFinding);
    }

    /**
     * See {@link ProjectDataAccessor#isCopyrightCompletenessFinding(IndexFinding)}
     */
    public long getNumberOfCopyrightCompletenessFindings() throws StorageException {
        return countFindingsForPredicate(ProjectDataAccessor::isCopyrightCompletenessFinding);
    }

    public double getTaskAgeMedianByMonths() throws StorageException {
        return MathUtils.median(getTaskAgesInMonths());
    }

    public double getMeanTaskAgeByMonths() throws StorageException {
        return MathUtils.mean(getTaskAgesInMonths());
    }

    /**
     * Ages are computed once, on the first call, and shared by the median and the mean.
     */
    private List<Long> getTaskAgesInMonths() throws StorageException {
        if (taskAges == null) {
            taskAges = getStreamOfAllFindings().filter(ProjectDataAccessor::isTaskTagFinding)
                    .map(ProjectDataAccessor::getFindingAgeInMonths).collect(Collectors.toList());
        }
        return taskAges;
    }

    /**
     * Age runs from the birth commit's timestamp to the current wall clock time, not to the
     * timestamp the indexes were read at. Days are truncated, divided by the mean month and
     * rounded: 45 days gives 1.48, so 1 month, and 46 days gives 1.51, so 2 months.
     */
    private static long getFindingAgeInMonths(TrackedFinding finding) {
        long creationTimestamp = finding.getBirthCommit().getTimestamp();
        long diffInMilliseconds = System.currentTimeMillis() - creationTimestamp;
        long diffInDays = TimeUnit.DAYS.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
        return Math.round(diffInDays / AVERAGE_DAYS_IN_MONTH);
    }

}
