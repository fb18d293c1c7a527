package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

@Check(id = "cqse.jmaab.db_0127", languages = ELanguage.SIMULINK)
public class SimulinkMatlabCommandsInStateflowCheck extends CheckImplementationBase {

	/** Finding message which informs about found MATLAB commands in a Stateflow object. */
	private static final String FINDING_MESSAGE = "MATLAB command inside stateflow object: {0}";

	/** Recommended action message to remove the MATLAB command and remodel the Stateflow object. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Replace the MATLAB command or remodel the Stateflow object by moving the MATLAB"
					+ " command into a MATLAB function block.");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (!(block instanceof StateflowBlock)) {
				continue;
			}

			StateflowChart chart = ((StateflowBlock) block).getChart();
			// Only charts using C as action language are checked, because the ml namespace is
			// looked for with a C++ scanner.
			if (!StateflowUtils.hasActionLanguageC(chart)) {
				continue;
			}

			checkStatesInChart(chart);
			checkTransitionsInChart(chart);
		}
	}

	/** Collects all nodes in the chart and checks their labels. */
	private void checkStatesInChart(StateflowChart chart) {
		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			// skip note boxes, since they are only annotations
			if (node instanceof StateflowState && ((StateflowState) node).isNoteBox()) {
				continue;
			}

			String script = node.getParameter("labelString");
			if (script == null) {
				continue;
			}

			List<String> matlabCommandExpressions = extractMatlabCommandExpressionsFromScript(script);
			for (String matlabCommandExpression : matlabCommandExpressions) {
				buildFinding(MessageFormat.format(FINDING_MESSAGE, matlabCommandExpression),
						buildLocation().forStateflowNode(node))
						.addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

	/** Collects all transitions in a chart and checks their label. */
	private void checkTransitionsInChart(StateflowChart chart) {
		for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart, false)) {
			String label = transition.getLabel();
			if (label == null) {
				continue;
			}

			List<String> matlabCommandExpressions = extractMatlabCommandExpressionsFromScript(label);
			for (String matlabCommandExpression : matlabCommandExpressions) {
				buildFinding(MessageFormat.format(FINDING_MESSAGE, matlabCommandExpression),
						buildLocation().forStateflowTransition(transition))
						.addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

	/**
	 * Unescapes the given script, splits it into tokens and identifies all MATLAB
	 * commands. Matches are returned as a list.
	 */
	private List<String> extractMatlabCommandExpressionsFromScript(String script) {
		// Labels store line breaks escaped; unescaping them first lets the scanner see real
		// newlines between statements.
		script = StringUtils.unescapeChars(script, StringUtils.ESCAPE_NEWLINE);
		List<IToken> tokens = ScannerUtils.getTokens(script, ELanguage.CPP, context.getUniformPath());
		// A match needs at least "ml" plus a following dot or parenthesis, so fewer than two
		// tokens cannot match.
		if (tokens.size() < 2) {
			return Collections.emptyList();
		}

		List<String> matlabCommandExpressions = new ArrayList<>();
		// Starting at 1 lets each step pair a token with its predecessor. Overlapping matches are
		// each reported, e.g. ml(ml(x)) gives "ml(ml(x))" and "ml(x)".
		for (int tokenIndex = 1; tokenIndex < tokens.size(); tokenIndex++) {
			if (tokenIsMlNamespaceOrMlFunction(tokens.get(tokenIndex - 1), tokens.get(tokenIndex))) {
				matlabCommandExpressions.add(extractMatlabCommandExpression(tokens, tokenIndex - 1));
			}
		}

		return matlabCommandExpressions;
	}

	/**
	 * Extracts a MATLAB command match from the token stream starting at position. For
	 * function calls, this includes everything up to the matching closing parenthesis.
	 */
	private static String extractMatlabCommandExpression(List<IToken> tokens, int matlabCommandStartIndex) {
		StringBuilder matlabCommandExpressionBuilder = new StringBuilder();

		int openingParenCount = 0;
		// Collection stops at an illegal character or at the end of the tokens, so an unbalanced
		// expression is returned truncated rather than failing.
		for (int i = matlabCommandStartIndex; i < tokens.size()
				&& tokens.get(i).getType() != ETokenType.ILLEGAL_CHARACTER; i++) {
			matlabCommandExpressionBuilder.append(tokens.get(i).getText());
			// handle nested parentheses
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				openingParenCount++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN) {
				// Stops at the parenthesis closing the first one opened, e.g. ml.f(a(b)) + c
				// yields "ml.f(a(b))". A stray ")" before any "(" also ends collection, since the
				// count drops to zero or below.
				if (--openingParenCount <= 0) {
					break;
				}
			}
		}

		return matlabCommandExpressionBuilder.toString();
	}

	/**
	 * Check if a indicator of a MATLAB command is found.
	 * 
	 * @return {@code true} if the given token is a namespace indication for a MATLAB command like
	 *         {@code 'ml.test()'} or if it is a function from MATLAB like {@code 'ml(...)'}.
	 *         {@code false} otherwise.
	 */
	private static boolean tokenIsMlNamespaceOrMlFunction(IToken token, IToken nextToken) {
		boolean nextTokenIsDotOrLparen = nextToken.getType() == ETokenType.LPAREN
				|| nextToken.getType() == ETokenType.DOT;
		// The comparison is case-sensitive: "ML.x" is not treated as a MATLAB command.
		return token.getType() == ETokenType.IDENTIFIER && token.getText().equals("ml") && nextTokenIsDotOrLparen;
	}
}
