package org.solmerio.engine.sourcecode.coverage.volume.condition;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Implementation of {@link ConditionExtractorBase} for Python. This class
 * extracts conditions from the textual representation of statements.
 */
public class PythonConditionExtractor extends ConditionExtractorBase {

	/** Logic and comparison operators used in python (relational) */
	public PythonConditionExtractor() {
		// These token types are passed to the base class as the relational operators used for
		// splitting conditions.
		super(EnumSet.of(AND, OR, NOT, IS, EQEQ, NOTEQ, LT, GT, LTEQ, GTEQ));
	}

	@Override
	protected boolean isDoubleOperator(ETokenType type1, ETokenType type2) {
		// Treats two adjacent < tokens or two adjacent > tokens as one shift operator, so they are
		// not read as two comparisons.
		return (type1 == LT && type2 == LT) || (type1 == GT && type2 == GT);
	}

	@Override
	public Condition extractCondition(ShallowEntity entity) {
		// Only if, elif and while headers give a condition. Every other entity subtype returns
		// null.
		switch (entity.getSubtype()) {
		case "if", "elif", "while" -> {
			return getConditionFromFirstLine(entity);
		} default -> {
			return null;
		}
		}
	}

	/**
	 * Returns the {@link Condition} of the first line, from the token after the
	 * keyword at position 0 until the colon.
	 */
	private static Condition getConditionFromFirstLine(ShallowEntity entity) {
		UnmodifiableList<IToken> ownStartTokens = entity.ownStartTokens();
		// The condition runs from the token after the keyword up to the first colon. This assumes
		// the header's own start tokens contain a colon.
		int end = TokenStreamUtils.firstTokenMatching(ownStartTokens, COLON);
		return new Condition(ownStartTokens.subList(1, end));
	}
}
