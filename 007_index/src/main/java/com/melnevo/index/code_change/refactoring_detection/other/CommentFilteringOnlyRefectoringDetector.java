package com.melnevo.index.code_change.refactoring_detection.other;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MatchRegionContent;
import com.melnevo.index.code_change.refactoring_detection.IRegionRefactoringDetectorStrategy;

/**
 * Comment and whitespace filtering has a tendency for only producing refactorings, which causes a lot of noise in the
 * difference output. Therefore we filter those out.
 */
public class CommentFilteringOnlyRefectoringDetector implements IRegionRefactoringDetectorStrategy {

	/**
	 * The region counts as refactoring-only when both sides have the same text after filtering, so
	 * differences lie only in filtered comments or whitespace.
	 */
	@Override
	public boolean containsRefactoringsOnly(MatchRegion matchRegion) {
		MatchRegionContent thisContent = matchRegion.getContent();
		MatchRegionContent otherContent = matchRegion.getMatch().getContent();
		return thisContent.getFilteredTokenTexts().equals(otherContent.getFilteredTokenTexts());
	}
}
