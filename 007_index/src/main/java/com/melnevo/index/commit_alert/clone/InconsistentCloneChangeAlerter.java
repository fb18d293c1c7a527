package com.melnevo.index.commit_alert.clone;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.utils.DiffUtils;
import com.melnevo.index.resource.utils.DiffUtils.DiffComputationException;
import com.melnevo.index.resource.utils.DiffUtils.DiffComputationLanguageException;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.algorithm.UpdateableTokenListLookahead;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IStatementOracle;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link ChangeProcessorAnalysisStep} alerting on potential <b>inconsistent clone changes</b>.
 *
 * The following steps describe what is done for each removed clone (or each changed clone whose cluster was not
 * changed in all of its instances):
 *   - compute the expected new location of the clone
 *   - compare the statements at the old and the expected location
 *   - compute the expected new location of the first sibling
 *   - if the sibling was not changed: report alert
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class InconsistentCloneChangeAlerter extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Tokens which should not be considered when extracting possible clone instances.
	 */
	private static final Set<ETokenClass> IGNORED_TOKEN_CLASSES = EnumSet.of(ETokenClass.COMMENT, ETokenClass.SYNTHETIC);

	/**
	 * If the two clones differ in number of statements by more than this, this is not treated as a potential clone
	 * change. Otherwise {@link #MAX_RELATIVE_STATEMENT_CHANGE_SIZE} needs to be checked.
	 */
	private static final int MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE = 5;

	/**
	 * If the two clones differ in number of statements by more than this (relative to the smaller one), this is
	 * <b>not</b> treated as a potential clone change. In conjuction with {@link #MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE}.
	 */
	private static final double MAX_RELATIVE_STATEMENT_CHANGE_SIZE = 0.5;

	/**
	 * If clones are younger than this we do not generate alerts.
	 */
	private static final Duration AGE_THRESHOLD = Duration.ofDays(7);

	private static final String CHECK_NAME = "clone change";
	private static final Set<String> CLONE_TYPE_IDS = Set.of(getCloneFindingTypeId("Clones"),
			getCloneFindingTypeId("Cross Component Clones"), getCloneFindingTypeId("Intra Component Clones"));

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "content")
	private TokenElementIndex prevContentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CommitAlertIndex commitAlertIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingChurnListIndex findingChurnListIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TrackedFindingsByIdIndex previousTrackedFindingsByIdIndex;

	@DeltaSource(FindingChurnListIndex.class)
	private KeyDelta unusedFindingChurnListDelta;

	/** Provides previous version of a token element by uniform path, using the previous index version. */
	private TokenElementIndexCache previousCache;

	/** Provides current version of a token element by uniform path, using the current index version. */
	private TokenElementIndexCache currentCache;

	/**
	 * Adjuster used to transform clone finding locations from the previous index version to the current version for
	 * each affected file. This is just storage for a long-lived object that is needed by some clone locations, to
	 * prevent allocation of a new {@link LocationAdjuster} for each clone finding.
	 */
	private final Map<String, LocationAdjuster> locationAdjusters = new HashMap<>();

	@Override
	public void execute() throws StorageException {
		// Reuses the commit's existing alert entry so that other checks' alerts on the same commit
		// are kept when this one is written back.
		CommitAlerts alerts = commitAlertIndex.getEntry(getSchedulingCommit());
		if (alerts == null) {
			alerts = new CommitAlerts(getSchedulingCommit());
		}

		// The executed marker makes the step idempotent per commit: a rerun on the same commit
		// adds no duplicate alerts. The marker is set before the analysis, so it is stored even if
		// no alert is found.
		if (!alerts.hasBeenExecuted(CHECK_NAME)) {
			alerts.setExecuted(CHECK_NAME);
			runAnalysis(alerts);

			// Written back only when the check ran; otherwise the stored entry stays untouched.
			commitAlertIndex.setEntry(alerts);
		}
	}

	/** Runs the actual analysis logic, adding detected potential inadequate clone changes to the given alerts. */
	private void runAnalysis(CommitAlerts alerts) throws StorageException {
		FindingChurnList churnList = findingChurnListIndex.getEntry(getSchedulingCommit());
		// Without a churn list for this commit there is nothing to compare, and the executed
		// marker is still persisted by the caller.
		if (churnList == null) {
			return;
		}

		// Caches must exist before any clone check below, since every check reads from both of
		// them.
		prepareCaches(churnList);

		for (TrackedFinding removedFinding : getCloneFindings(churnList.getRemovedFindings())) {
			checkForInconsistentClone(removedFinding, alerts);
		}

		// Locations are compared as strings, so a sibling counts as changed only when its location
		// string equals that of a changed clone finding.
		Collection<TrackedFinding> changedCloneFindings = getCloneFindings(churnList.getFindingsInChangedCode());
		Set<String> changedFindingsLocations = CollectionUtils.mapToSet(changedCloneFindings,
				finding -> finding.getLocation().toLocationString());
		for (TrackedFinding changedFinding : changedCloneFindings) {
			// if not all clones of the cluster were changed, check the previous revision of the clone
			// for inconsistent changes
			if (!allSiblingsChanged(changedFinding, changedFindingsLocations)) {
				// The check works on the clone's previous-revision finding, because its location
				// must be adjusted from the old text to the new one.
				TrackedFinding previousCloneFinding = previousTrackedFindingsByIdIndex
						.getFinding(changedFinding.getId());

				checkForInconsistentClone(previousCloneFinding, alerts);
			}
		}
	}

	/**
	 * Returns whether all clones of the cluster to which <code>changedFinding</code> belongs have been changed.
	 *
	 * @param changedFindingsByLocation set holds all locations of {@link TrackedFinding}s of type clones that were
	 *            changed in the current commit.
	 */
	private static boolean allSiblingsChanged(TrackedFinding changedFinding, Set<String> changedFindingsByLocation) {
		// A clone with no siblings yields true here, since allMatch on an empty stream is true, so
		// it is never checked.
		return changedFinding.getSiblingLocations().stream()
				.allMatch(siblingLocation -> changedFindingsByLocation.contains(siblingLocation.toLocationString()));
	}

	/** Returns only those {@link TrackedFinding}s that belong to a clone group. */
	private static Collection<TrackedFinding> getCloneFindings(Collection<TrackedFinding> findings) {
		return CollectionUtils.filter(findings, InconsistentCloneChangeAlerter::isCloneFinding);
	}

	/** Whether the passed finding is a clone finding. */
	private static boolean isCloneFinding(TrackedFinding finding) {
		return CLONE_TYPE_IDS.contains(finding.getTypeId());
	}

	/** Prepares caches for later access by collecting the files that contain potential clones. */
	private void prepareCaches(FindingChurnList churnList) throws StorageException {
		// Only removed clones are preloaded; changed clones and siblings are looked up in the
		// caches on demand.
		Set<String> preloadPaths = new HashSet<>();
		for (TrackedFinding removed : churnList.getRemovedFindings()) {
			if (isCloneFinding(removed)) {
				preloadPaths.add(removed.getLocation().getUniformPath());
			}
		}

		List<UniformPath> uniformPathsToPreload = UniformPathCompatibilityUtil.convertCollection(preloadPaths);
		previousCache = new TokenElementIndexCache(prevContentIndex, uniformPathsToPreload);
		currentCache = new TokenElementIndexCache(contentIndex, uniformPathsToPreload);
	}

	/**
	 * Checks for an inconsistent clone change - this is done by getting the new location of the clone, comparing the
	 * statements at the old and the new location and, if they differ only slightly, checking whether a sibling of the
	 * clone remained unchanged. In that case there is a potential inconsistent clone change.
	 */
	private void checkForInconsistentClone(TrackedFinding cloneFinding, CommitAlerts alerts) throws StorageException {
		// Only text-region locations carry the offsets needed to extract statements and adjust
		// positions.
		if (!hasTextRegionLocation(cloneFinding)) {
			return;
		}

		// Checked before any content lookup, so young clones cost no index access.
		if (isStillYoung(cloneFinding)) {
			return;
		}

		TextRegionLocation cloneLocation = CCSMAssert.checkedCast(cloneFinding.getLocation(),
				TextRegionLocation.class);
		String locationUniformPath = cloneLocation.getUniformPath();
		// this uses the currently-checkout version
		TokenElementInfo newElement = currentCache.getValue(locationUniformPath);
		if (newElement == null) {
			// file was removed -> no inconsistent change
			return;
		}

		// this uses the version before the current revision
		TokenElementInfo oldElement = getPreviousElementForLocation(locationUniformPath);
		// Null means the adjuster found no counterpart for the old region in the new text.
		TextRegionLocation expectedLocation = getAdjustedLocation(cloneLocation, oldElement, newElement);
		if (expectedLocation == null) {
			// clone was removed
			return;
		}

		// Only a small but nonzero statement change on this instance leads on to the sibling
		// check.
		if (isInconsistentChange(cloneLocation, oldElement, newElement, expectedLocation)) {
			createAlert(alerts, cloneFinding, cloneLocation, expectedLocation);

		}
	}

	/**
	 * Returns the {@link TokenElementInfo} of the element with the given uniformPath from the version before the
	 * current revision.
	 */
	private TokenElementInfo getPreviousElementForLocation(String uniformPath) throws StorageException {
		// A file that exists now and held a clone finding in the previous revision must also exist
		// in the previous content index.
		TokenElementInfo oldElement = previousCache.getValue(uniformPath);
		// note that this is a different version as cloneFinding.getBirthCommit()
		CCSMAssert.isTrue(oldElement != null, "Expect element'" + uniformPath + "' to exist in previous version.");
		return oldElement;
	}

	/**
	 * Adjusts the given text region location from one element to another, using the specific {@link LocationAdjuster}
	 * of the old element. This is so that the location of a track result can be transformed from one version to the
	 * next.
	 */
	private TextRegionLocation getAdjustedLocation(TextRegionLocation location, TokenElementInfo oldElement,
			TokenElementInfo newElement) {
		// One adjuster per old path, built from the first old/new text pair seen for that path.
		// Later calls for the same path reuse it, so the texts must not differ within one run.
		return locationAdjusters
				.computeIfAbsent(oldElement.getUniformPath(),
						uniformPath -> new LocationAdjuster(oldElement.getText(), newElement.getText()))
				.adjustLocation(location);
	}

	/** Returns whether the given finding has a {@link TextRegionLocation}. */
	private static boolean hasTextRegionLocation(TrackedFinding finding) {
		return finding.getLocation() instanceof TextRegionLocation;
	}

	/** Adds an alert if the first sibling of the given clone was not changed. */
	private void createAlert(CommitAlerts alerts, TrackedFinding removedClone, TextRegionLocation cloneLocation,
			@NonNull TextRegionLocation expectedLocation) throws StorageException {
		// Only the first sibling is inspected; other siblings of the cluster are not consulted.
		CCSMAssert.isFalse(removedClone.getSiblingLocations().isEmpty(), "Expect clone to have siblings!");
		TextRegionLocation sibling = CCSMAssert.checkedCast(removedClone.getSiblingLocations().get(0),
				TextRegionLocation.class);

		String siblingUniformPath = sibling.getUniformPath();
		TokenElementInfo newSiblingElement = currentCache.getValue(siblingUniformPath);
		TokenElementInfo oldSiblingElement;
		TextRegionLocation expectedSiblingLocation;
		if (newSiblingElement == null) {
			// file was removed -> no inconsistent change
			return;
		}

		oldSiblingElement = getPreviousElementForLocation(siblingUniformPath);
		expectedSiblingLocation = getAdjustedLocation(sibling, oldSiblingElement, newSiblingElement);

		try {
			// A sibling that moved away or changed itself means the cluster was edited on both
			// sides, so no alert is raised.
			if (expectedSiblingLocation == null
					|| DiffUtils.isChanged(expectedSiblingLocation, oldSiblingElement, newSiblingElement)) {

				return;
			}

			String message = "Found potential inconsistent clone change in "
					+ UniformPathUtils.getElementName(cloneLocation.getUniformPath());
			alerts.addAlert(new CommitAlert(message, new InconsistentCloneChangeContext(removedClone.getId(),
					cloneLocation, expectedLocation, expectedSiblingLocation)));
		} catch (DiffComputationLanguageException e) {
			// A language the diff cannot handle is expected and only warned about; other diff
			// failures are logged as errors. Neither aborts the analysis.
			LOGGER.warn("Unable to determine if clone sibling changed: " + e.getMessage(), e);
		} catch (DiffComputationException e) {
			LOGGER.error("Unable to determine if clone sibling changed: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns if the potential changes are similar enough to not result in a false positive. Note that this is only
	 * computed relative to the other clone instance (e.g. if both instances were changed differently this return false
	 * even though the new sibling would actually be changed).
	 */
	private static boolean isInconsistentChange(TextRegionLocation oldLocation, TokenElementInfo oldElement,
			TokenElementInfo newElement, TextRegionLocation newLocation) {

		List<String> oldStatements = extractCloneStatements(oldElement, oldLocation, "old");
		List<String> newStatements = extractCloneStatements(newElement, newLocation, "new");
		// Empty lists also come back for invalid offsets, so a bad location never raises an alert.
		if (oldStatements.isEmpty() || newStatements.isEmpty()) {
			return false;
		}

		int absoluteChangeSize = Math.abs(oldStatements.size() - newStatements.size());
		// The minimum is at least 1 here because both lists are non-empty, so there is no division
		// by zero. Example: sizes 4 and 6 give absolute 2 and relative 0.5, which passes; 4 and 7
		// give 0.75, which is rejected.
		double relativeChangeSize = (double) absoluteChangeSize / Math.min(oldStatements.size(), newStatements.size());
		if (relativeChangeSize > MAX_RELATIVE_STATEMENT_CHANGE_SIZE
				|| absoluteChangeSize > MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE) {
			return false;
		}

		// Even with equal counts the statements may differ; the diff size catches edits that keep
		// the count the same.
		int diffSize = Diff.computeDelta(oldStatements, newStatements).getSize();

		// A zero diff means identical statements, so there is no change to be inconsistent with.
		boolean isInconsistent = diffSize != 0 && diffSize <= MAX_ABSOLUTE_STATEMENT_CHANGE_SIZE;

		return isInconsistent;
	}

	private boolean isStillYoung(TrackedFinding removedClone) {
		// Age is measured in milliseconds between commit timestamps. Example: a clone born 3 days
		// before the scheduling commit is young and skipped.
		long age = getSchedulingCommit().getTimestamp() - removedClone.getBirthCommit().getTimestamp();
		return age < AGE_THRESHOLD.toMillis();
	}

	/**
	 * Extracts clone statements as a list of strings.
	 *
	 * @param element              element to extract the statements from.
	 * @param location             representing the clones position.
	 * @param locationDescription  naming the clone location, usually either 'old' or 'new'.
	 * @return a List of clone statements.
	 */
	private static List<String> extractCloneStatements(TokenElementInfo element, TextRegionLocation location,
			String locationDescription) {
		int startOffset = location.getRawStartOffset();
		// The raw end offset is inclusive, so 1 is added to get an exclusive substring end.
		// Example: raw 10..19 covers 10 characters.
		int endOffset = location.getRawEndOffset() + 1;

		String elementText = element.getText();
		// An empty or inverted range, or one past the end of the text, yields no statements
		// instead of a substring exception.
		if (endOffset <= startOffset || endOffset > elementText.length()) {
			LOGGER.warn("Received invalid offsets [" + startOffset + "-" + endOffset + "] for " + locationDescription
					+ " element " + element.getUniformPath() + ", which has length " + elementText.length());
			return Collections.emptyList();
		}

		// start offset is inclusive, end offset is exclusive
		String textContent = elementText.substring(startOffset, endOffset);

		List<IToken> tokens = ScannerUtils.getTokens(textContent, element.getLanguage(), element.getUniformPath());
		IStatementOracle statementOracle = LanguageProperties.of(element.getLanguage()).getStatementOracle();
		return getCloneStatementFromTokens(tokens, statementOracle);
	}

	/**
	 * Returns a list of statements as strings.
	 *
	 * @param tokens        to find statements in.
	 * @param statementOracle to determine if tokens signify end of statement.
	 * @return a list of statements
	 */
	private static List<String> getCloneStatementFromTokens(List<IToken> tokens, IStatementOracle statementOracle) {
		List<String> result = new ArrayList<>();
		StringBuilder currentStatement = new StringBuilder();

		// The lookahead is shared across the loop and only has its index moved, so the oracle sees
		// the full token list including ignored tokens.
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, 0);

		for (int i = 0; i < tokens.size(); ++i) {
			IToken token = tokens.get(i);
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (IGNORED_TOKEN_CLASSES.contains(tokenClass)) {
				continue;
			}

			lookahead.setCurrentIndex(i);
			// Terminator tokens are not appended, so statements compare by content only. Tokens
			// are joined without whitespace, which makes layout changes invisible.
			if (statementOracle.isEndOfStatementToken(token.getType(), lookahead)) {
				// Consecutive terminators do not produce empty statements.
				if (currentStatement.length() > 0) {
					result.add(currentStatement.toString());
					currentStatement.setLength(0);
				}
			} else {
				currentStatement.append(token.getText());
			}
		}

		// A trailing statement with no terminator is dropped, so a fragment without any terminator
		// yields an empty list.
		return result;
	}

	/**
	 * Returns the tracked finding type id for the given finding group.
	 */
	private static String getCloneFindingTypeId(String findingGroup) {
		return "Redundancy/" + findingGroup;
	}
}
