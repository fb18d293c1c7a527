/*
 * Finds divisions and modulo operations whose right-hand token is the integer literal 0, inside
 * statements and attributes of the parsed file. Each collected entity is scanned on its own, over
 * its start tokens, or its end tokens for do loops. Operator tokens (/, /=, %, %=) directly
 * followed by an integer literal are located, and a finding spanning operator and literal is
 * stored when the literal's text is exactly "0".
 */
package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;

/**
 * This class checks statements and attributes for divisions with the (integer)
 * constant zero as divisor. This will cause an arithmetic exception or wrong
 * results. This class does also check for modulo with zero.
 * 
 * @solmerio.check.id cqse-division-by-zero
 * @solmerio.check.type shallow-parsing
 */
@Check(id = "cqse-division-by-zero", languages = { ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.PYTHON, ELanguage.OBJECTIVE_C,
		ELanguage.SWIFT }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DivisionByZeroCheck extends CheckImplementationBase {

	// Compared against the token text, so only a literal written exactly as 0 counts; 00 or 0x0 do
	// not.
	private static final String INT_ZERO = "0";

	private static final String MODULO_WITH_ZERO_MESSAGE = "Modulo with zero";
	private static final String DIV_BY_ZERO_MESSAGE = "Division by zero";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Statement and attribute entities are taken from the tree built for this check's code
		// view option.
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));

		for (ShallowEntity selectedEntity : selectedEntities) {
			processEntity(selectedEntity);
		}
	}

	private void processEntity(ShallowEntity entity) {

		List<IToken> tokens = entity.ownStartTokens();
		// for 'do while' or 'do' statements, check the end tokens of the statement
		if (entity.getSubtype().equals("do while") || entity.getSubtype().equals("do")) {
			// A do loop places its condition after the body, so its end tokens are scanned instead
			// of its start tokens.
			tokens = entity.ownEndTokens();
		}

		// Each returned index points at the operator of a DIV-then-INTEGER_LITERAL pair; for
		// tokens x / 0 it is 1.
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DIV,
				ETokenType.INTEGER_LITERAL);
		// The compound form x /= 0 is added to the same list so one loop reports both forms.
		indices.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DIVEQ,
				ETokenType.INTEGER_LITERAL));

		for (Integer i : indices) {
			// The literal sits right after the operator, so i + 1 is always in range for a matched
			// pair.
			IToken divisor = tokens.get(i + 1);
			if (divisor.getType() == ETokenType.INTEGER_LITERAL && divisor.getText().equals(INT_ZERO)) {
				// The location spans operator and literal only, e.g. "/ 0", not the whole
				// statement.
				buildFinding(DIV_BY_ZERO_MESSAGE, buildLocation().betweenTokens(tokens.get(i), divisor))
						.createAndStore();
			}
		}

		// A fresh list replaces the division hits, so they are not reported again as modulo.
		indices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.MOD, ETokenType.INTEGER_LITERAL);
		indices.addAll(TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.MODEQ,
				ETokenType.INTEGER_LITERAL));

		for (Integer i : indices) {
			IToken divisor = tokens.get(i + 1);
			if (divisor.getType() == ETokenType.INTEGER_LITERAL && divisor.getText().equals(INT_ZERO)) {
				// For x % 0 this stores a finding with the message "Modulo with zero", spanning "%
				// 0".
				buildFinding(MODULO_WITH_ZERO_MESSAGE, buildLocation().betweenTokens(tokens.get(i), divisor))
						.createAndStore();
			}
		}
	}

}
