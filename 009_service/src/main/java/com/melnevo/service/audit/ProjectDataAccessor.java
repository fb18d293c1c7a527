/*
 * Answers project-level audit questions from stored analysis indices: single metric values for one
 * path, and counts or aggregates over all tracked findings. The constructor opens the metric
 * directory, metric schema and tracked-findings indices once. Metric lookups map an analysis id to
 * a position through the schema, then read that position from the directory entry. Finding queries
 * share one lazily built, flattened list of all findings, filtered by group name, type id or
 * message. The clone and task-age lists are derived from that list on first use and then reused.
 */
package com.melnevo.service.audit;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.audit.checks.CustomExceptionDefinitionCheck;
import com.melnevo.index.audit.checks.ThrowSpecificExceptionsJavaCheck;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.clike.CatchHighLevelExceptionCheck;
import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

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
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides access to data saved in the Melnevo indices.
 */
public class ProjectDataAccessor {

	/**
	 * Property that holds a clone finding's length, read by getLongestCloneMetric.
	 */
	private static final String CLONE_LENGTH_PROPERTY_KEY = "Length";

	/**
	 * Mean month length, about 30.42 days, used to turn day counts into months.
	 */
	private static final double AVERAGE_DAYS_IN_MONTH = 365.0 / 12.0;


	/**
	 * Exception names whose catch is reported, used by isCatchOfNullPointerExceptionFinding: the
	 * Java names generated for NullPointerException, plus the literal "NullReferenceException".
	 */
	private static final Set<String> NULL_POINTER_EXCEPTION_NAMES = CollectionUtils.unionSet(
			LanguageFeatureParser.JAVA.generateExceptionNamesSet(NullPointerException.class),
			Set.of("NullReferenceException")
	);

	/**
	 * Assigned once in initializeAccessor; the metric entry may be null, which getMetricValue
	 * reports as a server error.
	 */
	private MetricDirectoryEntry metricDirectoryEntry;
	private TrackedFindingsIndex trackedFindingsIndex;
	private MetricDirectorySchema schema;

	/**
	 * Lazy caches: null means not yet computed. Once filled, they are kept for the object's
	 * lifetime, so later calls see the index contents as of the first call.
	 */
	private List<TrackedFinding> allFindings = null;
	private List<TrackedFinding> allCloneFindings = null;
	private List<Long> taskAges = null;

	/**
	 * Constructor retrieves metric directory, metric schema and tracked-findings
	 * Index as specified.
	 */
	public ProjectDataAccessor(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyOption, UniformPath uniformPath) throws StorageException {
		// All three indices are opened with the same history option, so metrics and findings
		// describe the same point in history.
		initializeAccessor(projectStorageSystem, historyOption, uniformPath);
	}

	private void initializeAccessor(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyOption, UniformPath uniformPath) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex =
				projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metric-directory", historyOption);
		MetricSchemaIndex metricSchemaIndex =
				projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyOption);

		// The directory entry is looked up by the path's string form.
		metricDirectoryEntry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath.toString());
		// The schema is read at the requested history option, like the metric entries.
		schema = metricSchemaIndex.getPublicSchema();

		trackedFindingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyOption);
	}

	/**
	 * Returns true if the metric-schema has a value for the given analysis-id.
	 */
	public boolean metricSchemaHasValue(String metric) {
		// A negative position means the schema has no slot for this analysis id.
		return schema.getValuePosition(metric) >= 0;
	}

	/**
	 * Returns the value for the given analysis id.
	 */
	public Object getMetricValue(String metric) {
		// Checked before the schema lookup, so a project without metrics fails with a server error
		// rather than an assertion.
		if (metricDirectoryEntry == null) {
			throw new InternalServerErrorException("No metrics available for project");
		}
		int valuePosition = schema.getValuePosition(metric);

		// Only -1 is asserted against; any other position is passed straight to the directory
		// entry.
		CCSMAssert.isFalse(valuePosition == -1, "No value position found for analysis " + metric);

		return metricDirectoryEntry.getValue(valuePosition);
	}

	/**
	 * Accepts only Integer-valued properties. A missing or differently typed value fails the
	 * assertion, and the null return is reached only if that failure does not throw.
	 */
	private static Integer getNumericFindingProperty(String propertyKey, IndexFinding finding) {
		Object propertyObject = finding.getProperties().get(propertyKey);
		if (propertyObject instanceof Integer) {
			return (Integer) propertyObject;
		} else {
			CCSMAssert.fail("Finding doesn't have a '" + propertyKey + "' numeric property: " + finding);
			return null;
		}
	}

	/**
	 * Flattens the per-file finding collections (the second list of all entries) into one list,
	 * built on the first call and reused by every counting and clone method.
	 */
	private Stream<TrackedFinding> getStreamOfAllFindings() throws StorageException {
		if (allFindings == null) {
			allFindings = this.trackedFindingsIndex.getAllEntries()
					.getSecondList()
					.stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toList());
		}
		return allFindings.stream();
	}

	/**
	 * Counts findings across all files, so several matches in one file each add to the total.
	 */
	private long countFindingForCritera(Predicate<IndexFinding> criteria) throws StorageException {
		return getStreamOfAllFindings()
				.filter(criteria)
				.count();
	}

	public Long getNumberOfClones() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isCloneFinding);
	}

	public long getNumberOfEmptyCatchBlocks() throws StorageException {
		return countFindingForCritera(ProjectDataAccessor::isEmptyCatchBlockFinding);
	}

	/**
	 * Clone findings are filtered once and cached. With no clones, the result is Integer.MIN_VALUE
	 * rather than zero or null.
	 */
	private Integer maxMetricForCloneFindings(Function<IndexFinding, Integer> f) throws StorageException {
		if (allCloneFindings == null) {
			allCloneFindings = getStreamOfAllFindings()
					.filter(ProjectDataAccessor::isCloneFinding)
					.collect(Collectors.toList());
		}
		return allCloneFindings
				.stream()
				.map(f)
				.max(Integer::compare)
				.orElse(Integer.MIN_VALUE);
	}

	public Integer getMostFrequentCloneMetric() throws StorageException {
		// Reads each clone's "Instances" property, so the result is the highest instance count
		// among clones.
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
		// Both conditions must hold: a type id ending in the empty-catch suffix and the exact
		// message, so other messages from the same check are not counted.
		return finding.getTypeId().endsWith("/cqse-empty-catch-block") &&
				finding.getMessage().equals("Empty catch block");
	}

	private static boolean isFindingForCheck(IndexFinding finding, Class<? extends CheckImplementationBase> checkClass) {
		// A check class without the Check annotation never matches. Otherwise the finding's type
		// id must equal the one built from the annotation's group name and name.
		Check checkAnnotation = checkClass.getAnnotation(Check.class);
		return checkAnnotation != null &&
				finding.getTypeId().equals(IndexFinding.makeFindingTypeId(checkAnnotation.groupName(), checkAnnotation.name()));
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
		// Builds one candidate message per name, e.g. "Catch of `NullReferenceException`", and
		// needs an exact match with the finding message.
		return NULL_POINTER_EXCEPTION_NAMES.stream()
				.map("Catch of `%s`"::formatted)
				.anyMatch(findingMessage -> findingMessage.equals(finding.getMessage()));
	}

	private static boolean isCopyrightCompletenessFinding(IndexFinding finding) {
		return isFindingForCheck(finding, CopyrightHeaderCommentCheck.class);
	}

	private static boolean isTaskTagFinding(IndexFinding finding) {
		return isFindingInGroup(finding, "Task Tags");
	}

	private long countFindingsForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		return getStreamOfAllFindings()
				.filter(predicate)
				.count();
	}

	private long countFilesWithFindingForPredicate(Predicate<IndexFinding> predicate) throws StorageException {
		// Reads the entries from the index again instead of using the cached flat list. Each entry
		// is one file, and a file counts once however many of its findings match.
		return trackedFindingsIndex.getAllEntries().stream()
				.filter(pair -> pair.getSecond().stream()
						.anyMatch(predicate))
				.count();
	}

	public long getNumberOfCustomExceptions() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCustomExceptionFinding);
	}

	public long getNumberOfFilesWithHighLevelCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfHighLevelExceptionFinding);
	}

	public long getNumberOfFilesWithNullPointerExceptionCatch() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isCatchOfNullPointerExceptionFinding);
	}

	public long getNumberOfFilesWithHighLevelThrows() throws StorageException {
		return countFilesWithFindingForPredicate(ProjectDataAccessor::isThrowOfHighLevelExceptionFinding);
	}

	public long getNumberOfCopyrightCompletenessFindings() throws StorageException {
		return countFindingsForPredicate(ProjectDataAccessor::isCopyrightCompletenessFinding);
	}

	/**
	 * Returns the median age of all task-tags, with ages rounded to full months.
	 */
	public double getTaskAgeMedianByMonths() throws StorageException {
		// Delegates to MathUtils over the cached month ages, so repeated calls do not recompute
		// ages.
		return MathUtils.median(this.getTaskAgesInMonths());
	}

	/**
	 * Returns the mean age of all task-tags, with ages rounded to full months.
	 */
	public double getMeanTaskAgeByMonths() throws StorageException {
		return MathUtils.mean(this.getTaskAgesInMonths());
	}

	private List<Long> getTaskAgesInMonths() throws StorageException {
		if (taskAges == null) {
			// Ages are computed against the clock at the first call and cached; later median or
			// mean calls reuse those values.
			taskAges = getStreamOfAllFindings()
					.filter(ProjectDataAccessor::isTaskTagFinding)
					.map(ProjectDataAccessor::getFindingAgeInMonths)
					.collect(Collectors.toList());
		}
		return taskAges;
	}

	private static long getFindingAgeInMonths(TrackedFinding finding) {
		long creationTimestamp = finding.getBirthCommit().getTimestamp();
		// A birth timestamp later than now gives a negative difference and so a negative age.
		long diffInMilliseconds = System.currentTimeMillis() - creationTimestamp;
		// Conversion truncates, so 45 days and 23 hours counts as 45 days.
		long diffInDays = TimeUnit.DAYS.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
		// Rounds to the nearest month. For example, 100 days / 30.42 ≈ 3.29 gives 3, and 46 days ≈
		// 1.51 gives 2.
		return Math.round(diffInDays / AVERAGE_DAYS_IN_MONTH);
	}
}
