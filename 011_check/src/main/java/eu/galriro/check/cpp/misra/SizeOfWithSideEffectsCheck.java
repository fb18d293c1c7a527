/*
 * Flags sizeof expressions whose parentheses hold an operator or a function call that may have
 * side effects. execute gathers every STATEMENT entity from the syntax tree built over the
 * filtered preprocessed view. processEntity then scans each statement's own start tokens for a
 * sizeof followed by an opening parenthesis. Where the parenthesis closes within those tokens, a
 * side-effect operator produces one finding and ends the work for that sizeof. Otherwise each
 * identifier followed by an opening parenthesis inside it is reported as a function call. All
 * findings point at the first line of the statement.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

@Check(id = "cqse-size-of-with-side-effects", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SizeOfWithSideEffectsCheck extends CheckImplementationBase {
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Each offset is the index of the sizeof token, so startOffset + 2 is the first token
		// inside the parenthesis. Example: in "x = sizeof ( i ++ ) ;" sizeof sits at 2 and the
		// scan starts at 4.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				new ETokenType[] { ETokenType.SIZEOF, ETokenType.LPAREN });

		for (Integer startOffset : offsets) {
			// A result of -1 means the parenthesis does not close within this statement's own
			// start tokens, and that sizeof is then ignored.
			int endOffset = TokenStreamUtils.findMatchingClosingToken(tokens, startOffset + 2, ETokenType.LPAREN,
					ETokenType.RPAREN);

			if (endOffset == -1) {
				continue;
			}

			// The operator set covers increment, decrement, += and -=, plus plain assignment.
			if (TokenStreamUtils.containsAny(tokens, startOffset + 2, endOffset,
					new ETokenType[] { ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ,
							ETokenType.MINUSEQ, ETokenType.EQ })) {
				buildFinding("Call to `sizeof()` contains operator with potential side effect",
						buildLocation().forEntityFirstLine(entity)).createAndStore();
				// Skipping ahead gives at most one operator finding per sizeof and suppresses the
				// function-call findings for it.
				continue;
			}

			findAndCreateFindingsForFunctionCalls(entity, tokens, startOffset, endOffset);
		}
	}

	private void findAndCreateFindingsForFunctionCalls(ShallowEntity entity, List<IToken> tokens, Integer startOffset,
			int endOffset) throws CheckException {
		// This search runs from inside the parenthesis to the end of the statement tokens, not
		// just to endOffset. The loop below ends at the first match that lies at or past the
		// closing parenthesis.
		List<Integer> functionCalls = TokenStreamUtils.firstTokenOfTypeSequences(tokens, startOffset + 2,
				new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.LPAREN });
		for (Integer functionOffset : functionCalls) {
			if (functionOffset >= endOffset) {
				return;
			}

			// One finding is stored per call, so sizeof(f(g(x))) yields two findings.
			buildFinding("Call to `sizeof()` contains function call (`" + tokens.get(functionOffset).getText()
					+ "(...)`) with potential side effect", buildLocation().forEntityFirstLine(entity))
							.createAndStore();
		}
	}
}
