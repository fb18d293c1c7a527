package eu.galriro.check.java.concurrency;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Report findings for pairs of critical section that syntactically overlap.
 */
@Check(id = "cqse-avoid-overlapping-critical-sections", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidOverlappingCriticalSectionsCheck extends CheckImplementationBase {

	/** The name of this check */
	private static final String CHECK_NAME = "Avoid overlapping critical sections";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {

			// Lambda bodies are already covered by their enclosing method, so analysing them
			// separately would produce duplicate overlap findings.
			if ("lambda".equals(method.getSubtype())) {
				continue;
			}

			processEntity(method);
		}
	}

	/** Find and process critical sections in the given method */
	private void processEntity(ShallowEntity method) {

		// The sections are copied into a list because the pairwise loop below needs indexed access
		// and iterates over them many times.
		ArrayList<MatchGroupElement> criticalSections = Lists.newArrayList(Iterables.concat(
				/* "synchronized" methods */
				JavaCriticalSectionUtils.getSynchronizedMethodCriticalSections(method),

				/* "synchronized" statements */
				JavaCriticalSectionUtils.getSynchronizedBlockCriticalSections(method),

				/* Lock.lock() ... Lock.unlock() */
				JavaCriticalSectionUtils.getLockUnlockCriticalSections(method)));

		for (int i = 0; i < criticalSections.size(); i++) {
			// Starting at i + 1 compares each unordered pair once and never compares a section
			// with itself; n sections give n(n-1)/2 comparisons, e.g. 4 sections give 6.
			for (int j = i + 1; j < criticalSections.size(); j++) {
				List<IToken> firstCriticalSection = criticalSections.get(i).getTokens();
				List<IToken> secondCriticalSection = criticalSections.get(j).getTokens();
				checkForOverlap(firstCriticalSection, secondCriticalSection);
			}
		}
	}

	/**
	 * Check the two given critical sections for overlapping and create a finding
	 * if they do. Empty critical sections are ignored.
	 * 
	 * @param first  A list of tokens representing the first critical section.
	 * @param second A list of tokens representing the second critical section.
	 */
	private void checkForOverlap(List<IToken> first, List<IToken> second) {

		// Without this guard the first and last token lookups would fail with an index error on an
		// empty list.
		if (first.isEmpty() || second.isEmpty()) {
			return;
		}

		int firstStartOffset = getStartToken(first).getOffset();
		int secondEndOffset = getEndToken(second).getEndOffset();

		// Strict comparison means sections that merely touch at a single offset still count as
		// overlapping.
		if (firstStartOffset > secondEndOffset) {

			// First critical section starts after the second critical section has ended

			// Definitely disjoint
			return;
		}

		int firstEndOffset = getEndToken(first).getEndOffset();
		int secondStartOffset = getStartToken(second).getOffset();

		if (secondStartOffset > firstEndOffset) {

			// Second critical section starts after the first critical section has ended

			// Definitely disjoint
			return;
		}

		// The overlap is the intersection of the two spans: for sections 10-50 and 30-80 the
		// finding covers offsets 30-50, so a nested section is reported over its full extent.
		int overlapStartOffset = Math.max(firstStartOffset, secondStartOffset);
		int overlapEndOffset = Math.min(firstEndOffset, secondEndOffset);
		buildFinding(CHECK_NAME, buildLocation().betweenOffsets(overlapStartOffset, overlapEndOffset)).createAndStore();

	}

	/** Return the first token in the given list. */
	private static IToken getStartToken(List<IToken> first) {
		int startIndex = 0;
		return first.get(startIndex);
	}

	/** Return the last token in the given list. */
	private static IToken getEndToken(List<IToken> first) {
		int endIndex = first.size() - 1;
		return first.get(endIndex);
	}
}
