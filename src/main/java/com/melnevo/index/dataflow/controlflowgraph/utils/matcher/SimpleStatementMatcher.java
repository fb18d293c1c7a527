package com.melnevo.index.dataflow.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/**
 * Matches simple statements (statements of sub type "simple statement") that start with one of the given words, e.g.
 * "return" or "goto".
 */
public class SimpleStatementMatcher implements IShallowEntityMatcher {

	/** The sub type of simple statements. */
	private static final String SIMPLE_STATEMENT_SUBTYPE = "simple statement";

	/** The texts of the first token. */
	private final Set<String> firstTokenTexts;

	/** Constructor. */
	public SimpleStatementMatcher(String... firstTokenTexts) {
		this.firstTokenTexts = Set.of(firstTokenTexts);
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& SIMPLE_STATEMENT_SUBTYPE.equals(entity.getSubtype()) && !entity.ownStartTokens().isEmpty()
				&& firstTokenTexts.contains(entity.ownStartTokens().get(0).getText());
	}
}
