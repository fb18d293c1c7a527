package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Language feature parser for MATLAB. */
public class MatlabLanguageFeatureParser extends LanguageFeatureParser {

	/** Constructor. */
	MatlabLanguageFeatureParser() {
		super(ELanguage.MATLAB, Set.of("MException"));
	}

	/**
	 * Returns the tokens naming the parent classes of a classdef entity, i.e. those after the "&lt;"
	 * of its header without the "&amp;" separators. The list is empty if the class has no parent.
	 */
	public List<IToken> extractParentClassTokens(ShallowEntity classEntity) {
		List<IToken> header = classEntity.ownStartTokens();
		List<IToken> parentTokens = new ArrayList<>();
		boolean afterLessThan = false;
		for (IToken token : header) {
			if (afterLessThan && token.getType() != ETokenType.AND) {
				parentTokens.add(token);
			} else if (token.getType() == ETokenType.LT) {
				afterLessThan = true;
			}
		}
		return parentTokens;
	}

	/**
	 * Returns whether the first parenthesized list of the entity's header (the parameters of a
	 * function, the attributes of a "methods" block) contains the given identifier.
	 */
	public boolean containsInputParameter(ShallowEntity entity, String parameterName) {
		List<IToken> header = entity.ownStartTokens();
		int depth = 0;
		for (IToken token : header) {
			if (token.getType() == ETokenType.LPAREN) {
				depth++;
			} else if (token.getType() == ETokenType.RPAREN) {
				if (--depth == 0) {
					return false;
				}
			} else if (depth > 0 && token.getType() == ETokenType.IDENTIFIER && token.getText().equals(parameterName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the MATLAB code of the tokens has an if/elseif chain without a final "else",
	 * or an "else" without statements.
	 */
	public boolean hasEmptyOrMissingElseClause(List<IToken> tokens) {
		List<ShallowEntity> entities;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.MATLAB).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			throw new IllegalStateException("MATLAB is always supported by the shallow parser", e);
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (entity.getSubtype().equals("else") && entity.getChildren().isEmpty()) {
				return true;
			}
			if (entity.getSubtype().equals("elseif")) {
				ShallowEntity next = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(entity);
				boolean chainContinues = next != null
						&& (next.getSubtype().equals("elseif") || next.getSubtype().equals("else"));
				if (!chainContinues) {
					return true;
				}
			}
		}
		return false;
	}
}
