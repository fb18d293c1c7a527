package eu.galriro.check.java.concurrency;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.MatchGroupElement;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.HashSet;
import java.util.List;

/**
 * Detects large critical sections whose size exceeds a predefined threshold of
 * source lines of code.
 */
@Check(id = "cqse-avoid-excessive-synchronization", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidExcessiveSynchronizationCheck extends CheckImplementationBase {

	/** The name of this check */
	private static final String CHECK_NAME = "Avoid excessive synchronization";

	/** Option to configure the maximum critical section size */
	@CheckOption(name = "Maximum length of a critical section", description = "The number of source lines of code beyond which a critical section is considered too long.")
	private int maximumCriticalSectionSloc = 30;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Only method entities are collected; critical sections outside any method body are not
		// examined.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {

			// Lambdas are listed as methods too, and a lambda's tokens also lie inside its
			// enclosing method, so checking both would report the same section twice.
			if ("lambda".equals(method.getSubtype())) {
				continue;
			}

			processEntity(method);
		}
	}

	/** Find and process critical sections in the given method */
	private void processEntity(ShallowEntity method) {

		// The three sources are concatenated without removing duplicates, so a section found by
		// more than one of them is checked and reported once per source.
		Iterable<MatchGroupElement> criticalSections = Iterables.concat(
				/* "synchronized" methods */
				JavaCriticalSectionUtils.getSynchronizedMethodCriticalSections(method),

				/* "synchronized" statements */
				JavaCriticalSectionUtils.getSynchronizedBlockCriticalSections(method),

				/* Lock.lock() ... Lock.unlock() */
				JavaCriticalSectionUtils.getLockUnlockCriticalSections(method));

		for (MatchGroupElement criticalSection : criticalSections) {
			checkCriticalSection(criticalSection.getTokens());
		}

	}

	/** Check and potentially report the given critical section */
	private void checkCriticalSection(List<IToken> tokens) {

		// The limit is in source lines, not tokens, so blank lines and comment-only lines inside
		// the section do not count toward the threshold.
		int sloc = TokenUtils.countSloc(tokens, new HashSet<>());
		// A section of exactly the maximum length passes; with the default of 30, only 31 or more
		// lines produce a finding.
		if (sloc <= maximumCriticalSectionSloc) {
			return;
		}

		// The finding spans the whole section and carries its measured length, so users can see
		// how far it exceeds the limit.
		buildFinding(CHECK_NAME, buildLocation().forTokens(tokens)).addFindingProperties(lengthOfCriticalSection(sloc))
				.createAndStore();
	}

	/** Metric for the length of the critical section */
	private static FindingPropertyList lengthOfCriticalSection(int sloc) {
		return FindingPropertyList.singleton("Length of critical section", Integer.toString(sloc));
	}
}
