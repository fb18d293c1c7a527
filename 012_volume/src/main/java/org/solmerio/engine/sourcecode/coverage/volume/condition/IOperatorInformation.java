package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Language-dependent operator information used to pre-compute the syntax tree
 * over expressions.
 */
public interface IOperatorInformation {

	/** Returns operators sorted by precedence. */
	List<Set<ETokenType>> operatorsByPrecedence();

	/**
	 * The operators to be treated as unary in this language.
	 */
	default Set<ETokenType> unaryOperators() {
		// Default unary operators; both PLUS and MINUS are also associative or binary, so position
		// decides their role.
		return Set.of(ETokenType.PLUS, ETokenType.MINUS, ETokenType.NOT, ETokenType.COMP, ETokenType.BIT_NOT);
	}

	/** Opening parentheses in this language. */
	default Set<ETokenType> allOpeningTypes() {
		return Set.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE);
	}

	/** Closing parentheses in this language. */
	default Set<ETokenType> allClosingTypes() {
		return Set.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE);
	}

	/**
	 * Opening types in the order of their preference. I.e. when matching opening
	 * and closing types, the first opening type is preferred.
	 */
	default List<ETokenType> openingTypes() {
		// Only LPAREN groups by default; brackets and braces count only through allOpeningTypes.
		return List.of(ETokenType.LPAREN);
	}

	/**
	 * Closing types in the order of their preference. I.e. when matching opening
	 * and closing types, the first closing type is preferred.
	 */
	default List<ETokenType> closingTypes() {
		return List.of(ETokenType.RPAREN);
	}

	default Set<ETokenType> associativeOperators() {
		return Set.of(ETokenType.OROR, ETokenType.ANDAND, ETokenType.PLUS, ETokenType.MULT, ETokenType.EQEQ,
				ETokenType.AND, ETokenType.OR, ETokenType.XOR);
	}

	/**
	 * A null operator, as on leaf nodes, is never associative, so flattening skips leaves.
	 */
	default boolean isAssociative(ETokenType operator) {
		return operator != null && associativeOperators().contains(operator);
	}

	default Set<ETokenType> commutativeOperators() {
		return Set.of(ETokenType.OROR, ETokenType.ANDAND, ETokenType.PLUS, ETokenType.MULT, ETokenType.EQEQ,
				ETokenType.AND, ETokenType.OR, ETokenType.XOR);
	}

	/**
	 * A null operator is never commutative, so equals falls back to ordered child comparison.
	 */
	default boolean isCommutative(ETokenType operator) {
		return operator != null && commutativeOperators().contains(operator);
	}

	/** Collects operators into a set from all precedence levels. */
	default Set<ETokenType> getAllOperators() {
		Set<ETokenType> operators = new HashSet<>();
		for (Set<ETokenType> precedenceLevel : operatorsByPrecedence()) {
			operators.addAll(precedenceLevel);
		}
		return operators;
	}

	/** Collections that can be treated as operands. */
	default Set<List<ETokenType>> getAllowedEmptyCollections() {
		// Empty by default, so operands made only of brackets, such as "[]", are dropped unless a
		// language lists them.
		return Set.of();
	}

	/**
	 * Preprocesses tokens for language-specific special cases. By default, a copy
	 * of the tokens is returned.
	 *
	 * @param tokens
	 *                   token list
	 */
	default List<IToken> preprocessTokens(List<IToken> tokens) {
		// A fresh copy is returned so that later edits to the node's list leave the caller's
		// tokens unchanged.
		return new ArrayList<>(tokens);
	}

}
