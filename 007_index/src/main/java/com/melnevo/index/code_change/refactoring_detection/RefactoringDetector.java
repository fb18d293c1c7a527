package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analyzes matched regions (see {@link #markIfRefactoredAndSetLastChangeTimestamp(List)}) whether the changes between
 * the regions contain more than only pure refactorings.
 */
public class RefactoringDetector implements Serializable {

	private static final long serialVersionUID = 641694698987822245L;

	/**
	 * The current timestamp, used for matching regions to the current timestamp, if they are marked as having changes.
	 */
	private final long timestamp;

	/**
	 * Detects renames in the analyzed regions. It is shared by all created refactoring detection strategies.
	 */
	private final RenameDetector renameDetector;

	/**
	 * The new regions passed to the last call of {@link #markIfRefactoredAndSetLastChangeTimestamp(List)}. The method
	 * regions among them are handed to method refactoring detection strategies.
	 */
	private transient List<MatchRegion> matchedRegions;

	/**
	 * A per-language cache of the created refactoring detection strategies.
	 */
	private transient Map<ELanguage, IRefactoringDetectorStrategy<? extends MatchRegion>> refactoringDetectorCache =
			new HashMap<>();

	/**
	 * Pairs of old match and new region for all regions that were detected as changed. The new regions are loaded
	 * again once new renamings have been detected.
	 */
	private final PairList<MatchRegion, MatchRegion> changedRegions;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each instance carries one analysis timestamp, and all regions it marks as changed receive
	 * it.
	 */
	public RefactoringDetector(long currentAnalysisTimestamp) {
		timestamp = currentAnalysisTimestamp;
		renameDetector = new RenameDetector();
		changedRegions = new PairList<>();
	}

	/**
	 * Analyzes the given regions for renamings and, if new renamings have been detected, adds all regions that were
	 * previously detected as changed to the given regions (see documentation of {@link #changedRegions}).
	 */
	public void detectRenamingsAndLoadChangedRegions(List<MatchRegion> regions) {
		// New renamings can turn earlier real changes into pure refactorings, so previously
		// changed regions are appended for re-evaluation. The caller's list is modified in place
		// and must be mutable.
		boolean newRenamingsDetected = renameDetector.detectRenames(regions);
		if (newRenamingsDetected) {
			regions.addAll(popAllChangedRegions());
		}
	}

	/**
	 * Analyzes the given new regions for changes between the current state and their match (an old, indexed state).
	 * If a region's content hash (or, for methods, its parameter hash) differs from its match, the changes are searched
	 * for refactorings. If no real changes are found, the "last change timestamp" of the match is kept. Otherwise, the
	 * region is interpreted as actually changed and its last change timestamp is set to {@link #timestamp}.
	 *
	 * @param newRegions All new regions; regions without a match are skipped.
	 */
	public void markIfRefactoredAndSetLastChangeTimestamp(List<MatchRegion> newRegions) {
		// Stored so that isChangedRegion can give method strategies every region of this batch,
		// not only the one being checked.
		this.matchedRegions = newRegions;

		for (MatchRegion newRegion : newRegions) {
			if (!newRegion.isMatched()) {
				continue;
			}
			try {
				long changeTimestamp;
				if (isChangedRegion(newRegion)) {
					// region has real changes -> update last change timestamp to current analysis
					changeTimestamp = timestamp;
					// The pair is remembered so that a later renaming discovery can re-check this
					// region.
					changedRegions.add(newRegion.getMatch(), newRegion);

				} else {
					// only refactoring or no changes -> leave timestamp
					changeTimestamp = newRegion.getLastChangeTimestampOfMatch();
				}
				newRegion.setLastChangeTimestamp(changeTimestamp);

			} catch (Exception e) {
				LOGGER.error("Error during refactoring detection, skipping region '" + newRegion + "'", e);
			}
		}
	}

	/**
	 * Returns all the new regions that were detected as changed and resets the list to empty.
	 */
	private List<MatchRegion> popAllChangedRegions() {
		List<MatchRegion> list = new ArrayList<>();
		for (int i = 0; i < changedRegions.size(); i++) {
			MatchRegion newRegion = changedRegions.getSecond(i);
			list.add(newRegion);
		}
		changedRegions.clear();
		return list;
	}

	/**
	 * Compares two regions of supposedly the same entity between two different versions. For normal regions, the
	 * content hash is compared. For methods, if the content hashes are equal, the parameter hash is additionally
	 * compared. If a difference is found, the language specific refactoring detection strategy decides whether the
	 * region contains real changes.
	 */
	private boolean isChangedRegion(MatchRegion region) {
		// Callers must pass regions that have a match. getMatch() is dereferenced here without a
		// null check.
		CCSMAssert.isTrue(region.hasContent() && region.getMatch().hasContent(),
				"Region must have content to investigate changes!");

		// Equal content hashes normally mean unchanged. For methods, differing parameter hashes
		// still force a detailed check.
		if (!isChangedRegionHash(region)) {
			// for methods, the parameters may still have changed
			if (region instanceof MethodMatchRegion && region.getMatch() instanceof MethodMatchRegion) {
				if (!isChangedMethodParameterHash((MethodMatchRegion) region)) {
					return false;
				}
			} else {
				return false;
			}
		}

		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy = getRefactorDetectionStrategy(
				region);

		/* The generic parameters of IRefactoringDetectorStrategy makes it impossible to define a common interface
		 * for both strategies (IRegionRefactoringDetectorStrategy and IMethodRefactoringDetectorStrategy).
		 * Thus, we need to cast each strategy/region to the corresponding type. */
		if (refactoringDetectorStrategy instanceof IMethodRefactoringDetectorStrategy) {
			List<MethodMatchRegion> matchedMethods = new ArrayList<>();
			// Collects every method region of the current batch, including unmatched ones, before
			// the strategy is asked about this one region.
			matchedRegions.stream()
					.filter(matchedRegion -> matchedRegion instanceof MethodMatchRegion)
					.forEach(matchedRegion -> matchedMethods.add((MethodMatchRegion) matchedRegion));

			IMethodRefactoringDetectorStrategy methodRefactoringDetectorStrategy = (IMethodRefactoringDetectorStrategy) refactoringDetectorStrategy;
			methodRefactoringDetectorStrategy.addAllMatchedMethods(matchedMethods);

			return !methodRefactoringDetectorStrategy.containsRefactoringsOnly((MethodMatchRegion) region);
		}

		if (refactoringDetectorStrategy instanceof IRegionRefactoringDetectorStrategy) {
			return !((IRegionRefactoringDetectorStrategy) refactoringDetectorStrategy).containsRefactoringsOnly(
					region);
		}

		CCSMAssert.fail("Unknown implementation of IRefactoringDetectorStrategy!");
		return false;
	}

	/**
	 * Gets the refactoring detection strategy for the language of the given region. Caches them per language. Creates
	 * a new instance if needed.
	 */
	private IRefactoringDetectorStrategy<? extends MatchRegion> getRefactorDetectionStrategy(MatchRegion region) {
		// The map is transient, so it is rebuilt after deserialization and strategies are
		// recreated lazily.
		if (refactoringDetectorCache == null) {
			// transient map is null after deserialization
			refactoringDetectorCache = new HashMap<>();
		}

		// Strategies are cached per language and all share this instance's renameDetector. This is
		// why each method comparison resets that detector first.
		return refactoringDetectorCache.computeIfAbsent(region.getContent().getLanguage(),
				language -> RefactoringDetectorStrategyFactory.createRefactoringDetectorStrategy(
						language, renameDetector)
		);
	}

	/**
	 * Returns true if the parameter hashes for method regions differ.
	 */
	private static boolean isChangedMethodParameterHash(MethodMatchRegion region) {
		MethodMatchRegion match = (MethodMatchRegion) region.getMatch();

		// Old ABAP function exports had no parameter hashes, so comparing them would mark every
		// such function as changed.
		if (isAbapExporterUpgrade(region, match)) {
			// methods from an outdated ABAP exporter are considered unchanged
			return false;
		}

		return !region.getParameterHash().equals(match.getParameterHash());
	}

	/**
	 * Checks if two methods are ABAP functions where the old one was created by an outdated version of the ABAP
	 * exporter, which did not provide parameter hashes for methods.
	 */
	private static boolean isAbapExporterUpgrade(MethodMatchRegion newRegion, MethodMatchRegion oldRegion) {
		if (newRegion.getLanguage() != ELanguage.ABAP) {
			return false;
		}

		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();
		// Both must be functions. The old start of exactly FUNCTION, name and dot identifies the
		// outdated exporter format.
		if (oldEntity.getSubtype().equals("function") && newEntity.getSubtype().equals("function")) {

			// the old function start consists of the FUNCTION keyword, its name and a dot
			List<IToken> oldFunctionTokens = oldRegion.getContent().getEntity().ownStartTokens();
			return TokenStreamUtils.hasTypes(oldFunctionTokens, ETokenType.FUNCTION, ETokenType.IDENTIFIER,
					ETokenType.DOT);
		}

		return false;
	}

	/**
	 * Returns true if the content hashes for regions differ.
	 */
	private static boolean isChangedRegionHash(MatchRegion region) {
		return !region.getContentHash().equals(region.getMatch().getContentHash());
	}
}
