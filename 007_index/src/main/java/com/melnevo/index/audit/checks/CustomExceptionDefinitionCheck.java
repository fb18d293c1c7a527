package com.melnevo.index.audit.checks;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Detect class definitions that inherit from <code>Exception</code>,
 * <code>Error</code> or <code>Throwable</code>.
 */
@Check(name = CustomExceptionDefinitionCheck.CHECK_NAME, groupName = CustomExceptionDefinitionCheck.GROUP_NAME, defaultEnablement = EFindingEnablement.OFF, languages = {
		ELanguage.VB, ELanguage.CS, ELanguage.JAVA }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CustomExceptionDefinitionCheck extends CheckImplementationBase {

	/** The name of the check. */
	public static final String CHECK_NAME = "Custom Exception Definition";

	/** Name of the group of this check. */
	public static final String GROUP_NAME = "Exception Handling";

	/** Prefix for the error message of this check. */
	public static final String MESSAGE_PREFIX = CHECK_NAME + " which inherits from: ";

	/**
	 * The name of the matching group containing the name of the base class in the
	 * class definition pattern.
	 */
	private static final int MATCHING_GROUP_NAME = 0;

	// Collects every type entity in the tree and scans both its start and end tokens for a
	// superclass clause.
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			processTokens(type.ownStartTokens());
			processTokens(type.ownEndTokens());
		}
	}

	/**
	 * Start of a token pattern which matches exactly a VB class definition without
	 * class name. This is to be continued as it does not match the class name
	 * itself.
	 */
	private static final TokenPattern VB_INHERITS_PATTERN = new TokenPattern()
			.sequence(ETokenType.CLASS, ETokenType.IDENTIFIER).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, true)
			.sequence(ETokenType.INHERITS);

	/**
	 * Token sequence definition of a class definition which includes exactly one
	 * superclass in the matching group
	 * {@link CustomExceptionDefinitionCheck#MATCHING_GROUP_NAME}.
	 */
	private static final TokenPattern CLASS_DEFINITION_WITH_SUPERCLASS_PATTERN = new TokenPattern()
			.alternative(LanguageFeatureParser.JAVA.classExtendsPattern(), LanguageFeatureParser.CS.classExtendsPattern(),
					VB_INHERITS_PATTERN)
			.sequence(ETokenType.IDENTIFIER, new TokenPattern().repeated(ETokenType.DOT, ETokenType.IDENTIFIER))
			.group(MATCHING_GROUP_NAME);

	/**
	 * Searches the tokens for class definition statements of custom exceptions. If
	 * the base class name looks like an exception class, a finding will be
	 * created.
	 *
	 * @param tokens
	 *            tokens of the type definition.
	 */
	private void processTokens(List<IToken> tokens) {
		// Each match holds the base class name, possibly qualified, in the single matching group.
		for (TokenPatternMatch classDefinitionMatch : CLASS_DEFINITION_WITH_SUPERCLASS_PATTERN.findAll(tokens)) {
			List<IToken> baseClassTokens = classDefinitionMatch.groupTokens(MATCHING_GROUP_NAME);
			// For a qualified name like a.b.MyException only the last identifier is tested, so the
			// package part never decides the result.
			IToken baseClassName = CollectionUtils.getLast(baseClassTokens);
			if (baseClassName != null && isExceptionClassName(baseClassName)) {
				// The location spans from the first token of the scanned list up to the base class
				// name.
				buildFinding(getFindingMessage(Collections.singletonList(baseClassName)),
						buildLocation().betweenTokens(tokens.get(0), baseClassName)).createAndStore();
			}

		}
	}

	/**
	 * Checks if a class name matches the heuristic of an exception class:
	 * endswith("Exception"), endswith("Error") or exactly "Throwable".
	 *
	 * @param className
	 *            the name of the class to check
	 */
	private static boolean isExceptionClassName(IToken className) {
		// A name heuristic only: any base class ending in Exception or Error counts, and Throwable
		// must match exactly.
		return className.getText().endsWith("Exception") || className.getText().endsWith("Error")
				|| className.getText().equals("Throwable");
	}

	/** Builds the finding message listing the given base class tokens. */
	private String getFindingMessage(List<IToken> tokens) {
		// Always called with a single token, so the message names exactly one base class.
		return MESSAGE_PREFIX + tokens.stream().map(IToken::getText).collect(Collectors.joining(", "));
	}

}
