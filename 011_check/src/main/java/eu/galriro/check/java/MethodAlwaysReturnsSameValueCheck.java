package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Methods should not always return the same values. Usually that is a sign for
 * duplicated code.
 */
@Check(id = "cqse-method-always-returns-same-value", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MethodAlwaysReturnsSameValueCheck extends CheckImplementationBase {

	/** Message of the findings. */
	private static final String METHOD_FINDINGS_MESSAGE = "Method always returns the same value ({0})";

	/**
	 * If set to true this value also accepts returns of enums. These enums must have
	 * a defined return type. Returns with multiple different names or selectors are
	 * still invalid.
	 */
	@CheckOption(name = "Include enum valued returns", description = "When enabled this includes methods that always return the same enum value in addition to constant literals in the findings.")
	boolean	includeEnumValues = true;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	/**
	 * Creates a Finding if a method is always returning the same constant value.
	 *
	 * @param methodEntity method to be checked if it is always returning the same value.
	 * @throws CheckException
	 */
	private void processEntity(ShallowEntity methodEntity) throws CheckException {

		if (shouldBeIgnored(methodEntity)) {
			return;
		}
		String returnValueText = getMethodReturnValueIfConstant(methodEntity);
		// An empty result means either no constant return or mixed return values, so no finding.
		if (!returnValueText.isEmpty()) {
			buildFinding(MessageFormat.format(METHOD_FINDINGS_MESSAGE, shortenIfNeeded(returnValueText)),
					buildLocation().forEntity(methodEntity)).createAndStore();
		}
	}

	/**
	 * Return short variant of potentially too-long message.
	 */
	private static String shortenIfNeeded(String message) {
		// Values of 100 characters or more are cut to their first 100 plus "[...]"; a value of
		// exactly 100 is also marked.
		if (message.length() >= 100) {
			return message.substring(0, 100) + "[...]";
		}
		return message;
	}

	/**
	 * Returns the constant return value of the given method if the given method
	 * always returns the same value. Returns an empty string if the method does not
	 * always return the same value or if the return value is not a literal.
	 */
	private String getMethodReturnValueIfConstant(ShallowEntity methodEntity) {

		String returnValueText = "";
		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(Collections.singleton(methodEntity), EShallowEntityType.STATEMENT)) {
			List<IToken> tokens = statement.ownStartTokens();

			// Only statements starting with return are compared; a method with no return statement
			// yields an empty string.
			if (tokens.isEmpty() || tokens.get(0).getType() != ETokenType.RETURN) {
				continue;
			}

			// A bare "return" or one ending in '(' counts as non-constant and disqualifies the
			// whole method.
			if (tokens.size() == 1 || tokens.get(tokens.size() - 1).getType() == ETokenType.LPAREN) {
				// return statement without a return value is okay
				return "";
			}

			// Drops the leading return keyword and the trailing token, e.g. "return 1 + 2 ;"
			// leaves "1 + 2".
			tokens = tokens.subList(1, tokens.size() - 1);

			if (isLiteralReturn(tokens) ||
					(includeEnumValues && isEnumReturn(methodEntity, tokens))) {
				if (returnValueText.isEmpty()) {
					returnValueText = TokenStreamTextUtils.concatTokenTexts(tokens);
				} else if (!returnValueText.equals(TokenStreamTextUtils.concatTokenTexts(tokens))) {
					return "";
				}
			} else {
				return "";
			}
		}
		return returnValueText;
	}

	/**
	 * Whether a method should not be considered for analysis. We do not consider
	 * methods that are overwritten or whose return value is mutable.
	 */
	private static boolean shouldBeIgnored(ShallowEntity methodEntity) {
		// Ignore constructor and methods with void as return value
		if ("constructor".equals(methodEntity.getSubtype())
				|| EntitySelectionPredicates.annotated("Override").test(methodEntity)
				|| methodEntity.ownStartTokens().get(0).getType() == ETokenType.PROTECTED
				|| TokenStreamUtils.containsSequence(methodEntity.ownStartTokens(),
				ETokenType.VOID, ETokenType.IDENTIFIER)) {
			return true;
		}

		// Ignore methods with suppressed warning "@Override"
		if (EntitySelectionPredicates.annotated("@SuppressWarnings").test(methodEntity)) {
			List<ShallowEntity> annotations = CLikeLanguageFeatureParserBase.getAnnotations(methodEntity);
			for (ShallowEntity annotation : annotations) {
				if ("SuppressWarnings".equals(annotation.getName()) && (TokenStreamTextUtils.contains(annotation.ownStartTokens(),
						"\"override\"") || TokenStreamTextUtils.contains(
						annotation.ownStartTokens(), "\"Override\""))) {
					return true;
				}
			}
		}

		// Ignore methods of interfaces and abstract classes
		Optional<ShallowEntity> parentClass = ShallowEntityTraversalUtils
				.findParentEntity(methodEntity, entity -> entity.getType() == EShallowEntityType.TYPE);
		// A method with no enclosing type is still analysed.
		if (parentClass.isEmpty()) {
			return false;
		} else {

			return "interface".equals(parentClass.get().getSubtype())
					|| ("class".equals(parentClass.get().getSubtype()) && TokenStreamUtils
					.contains(parentClass.get().ownStartTokens(), ETokenType.ABSTRACT));
		}
	}

	/**
	 * Returns whether the given tokens represent a literal. A literal in this case
	 * is either a literal type token or a mix of operators and literals.
	 */
	private static boolean isLiteralReturn(List<IToken> returnValue) {
		return returnValue.stream()
				.map(IToken::getType)
				.allMatch(type -> type.isLiteral() || type.isOperator());
	}

	/**
	 * Returns whether the given token represents a static enum value.  An enum value
	 * is assumed to be anything that fits the pattern [IDENTIFIER].[IDENTIFIER]
	 * which can be multiple levels deep such as mypackage.mysubpackage.EnumClass.VALUE
	 * or just simpler like EnumClass.VALUE.
	 */
	private boolean isEnumReturn(ShallowEntity methodEntity, List<IToken> returnValue) {
		boolean expectIdentifier = true;

		// Accepts alternating identifier and dot, starting with an identifier and never ending on
		// a dot, e.g. Color.RED or a.b.Color.RED.
		for (int i = 0; i < returnValue.size(); i++) {
			IToken token = returnValue.get(i);

			if (expectIdentifier && token.getType().isIdentifier()) {
				expectIdentifier = false;
			} else if (!expectIdentifier && token.getType() == ETokenType.DOT &&
					i != returnValue.size() - 1) {
				expectIdentifier = true;
			} else {
				return false;
			}
		}

		String methodReturnType = LanguageFeatureParser.JAVA.getReturnType(methodEntity);

		// Check that the enum name matches with the return type of the method
		// However starting with return type might be Varied so handle those
		// special cases differently (return type obtained from import stmnt)
		if (methodReturnType == null) {
			return false;
		}
		// With three or more tokens, everything but the last dot and identifier is taken as the
		// type and must equal the declared return type text exactly.
		if (returnValue.size() >= 3) {
			String returnType = TokenStreamTextUtils.concatTokenTexts(returnValue.subList(0,
					returnValue.size() - 2));
			return methodReturnType.equals(returnType);
		} else {
			return isImportedEnumType(methodReturnType, returnValue);
		}
	}

	/**
	 * Returns whether the simple name of the enum type name used within the return
	 * value is a static import.
	 */
	private boolean isImportedEnumType(String methodReturnType, List<IToken> returnValue) {
		// Only a single bare identifier, such as a statically imported RED, is resolved through
		// imports.
		if (returnValue.size() != 1 || methodReturnType == null) {
			return false;
		}
		List<ShallowEntity> importEntities;
		try {
			importEntities = select(context.getRootEntity(getCodeViewOption()),
					"/META[subtype('static import')]");
		} catch (CheckException e) {
			return false;
		}

		String[] returnType = methodReturnType.split("\\.");
		for (ShallowEntity entity : importEntities) {
			// Extract actual type from import statement
			String[] importType = TokenStreamTextUtils
					.concatTokenTexts(entity.ownStartTokens().subList(2, entity.ownStartTokens().size() - 1))
					.split("\\.");
			if (importType.length < 2 || !importType[importType.length - 1].equals(returnValue.get(0).getText())
					|| importType.length < returnType.length) {
				continue;
			}

			// Compare fully qualified type names
			for (int importIndex = importType.length - 2, returnIndex = returnType.length
					- 1; importIndex >= 0
					&& returnIndex >= 0
					&& importType[importIndex].equals(returnType[returnIndex]); importIndex--, returnIndex--) {
				if (returnIndex == 0) {
					return true;
				}
			}
		}
		return false;
	}
}
