package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * This check warns if more than one statement is in a single line in state actions inside Stateflow states, or if a
 * statement is in the same line as its state action type.
 */
@Check(id = "cqse.maab.jc_0501", languages = { ELanguage.SIMULINK })
public class SimulinkStateBlockEntriesFormatCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE_MULTIPLE_STATEMENTS = "Multiple statements in line {0}: {1}";

	private static final String FINDING_MESSAGE_STATE_ACTION_STATEMENTS = "Statement in same line as state action type in line {0}: {1}";

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action",
					"Insert new lines between statements and action types, and between consecutive statements.");

	/**
	 * After maximum this number of characters, cut off and add "..."
	 */
	private static final int MAXIMUM_CODE_LINE_LENGTH = 30;

	@Override
	public void execute() {
		// A model file without a Stateflow machine yields no findings; the check silently does
		// nothing.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null || model.getStateflowMachine() == null) {
			return;
		}

		for (StateflowChart chart : model.getStateflowMachine().getCharts(false)) {
			// Every node below the chart is visited, so nested states are checked as well as
			// top-level ones.
			for (StateflowNodeBase stateflowNode : StateflowUtils.listNodesRecursively(chart, false)) {
				if (!(stateflowNode instanceof StateflowState)) {
					continue;
				}

				checkState((StateflowState) stateflowNode);
			}
		}
	}

	/** Performs checks on the given state. */
	private void checkState(StateflowState state) {
		// Each state action is checked for both rules independently, so one action can produce two
		// findings.
		List<StateflowStateAction> stateActions = StateflowCheckUtils.splitStateActionsFromStateLabel(state);
		for (StateflowStateAction stateAction : stateActions) {
			checkForActionTypeAndStatementInSameLine(state, stateAction);
			checkForMultipleStatementsInSameLine(state, stateAction);
		}
	}

	/** This method checks if a state action type declaration is in the same line as its action code. */
	private void checkForActionTypeAndStatementInSameLine(StateflowState state, StateflowStateAction stateAction) {
		// Actions with an empty declaration or only comments and line breaks are skipped here,
		// which also keeps the get(0) calls below from failing on an empty list.
		if (isCorrectlyFormattedStateAction(stateAction)) {
			return;
		}

		List<IToken> actionCode = stateAction.actionCode;
		// Taking the line number of the first token of action code because
		// this token indicates the first and relevant line to show the user the violation.
		int lineNumberOneBased = actionCode.get(0).getLineNumber() + 1;

		List<List<IToken>> linesOfActionCode = StateflowCheckUtils.splitLines(actionCode);
		List<IToken> firstLineOfActionCode = linesOfActionCode.get(0);
		// Declaration and first code line are concatenated without a separator, as the shown
		// snippet is only for orientation and is truncated anyway.
		String displayString = TokenStreamTextUtils.concatTokenTexts(stateAction.actionDeclaration)
				+ TokenStreamTextUtils.concatTokenTexts(firstLineOfActionCode);
		buildFinding(state, lineNumberOneBased, displayString, FINDING_MESSAGE_STATE_ACTION_STATEMENTS);

	}

	/**
	 * This method returns false if the given state action has code pieces with declaration and action code in the
	 * same line.
	 */
	private static boolean isCorrectlyFormattedStateAction(StateflowStateAction stateAction) {
		// get action code without comments and End of Lines
		List<IToken> actionCodeWithoutCommentsAndEOL = stateAction.actionCode.stream()
				.filter(c -> c.getType() != ETokenType.EOL
						&& c.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT)
				.collect(Collectors.toList());

		// if one of the two lists is empty, the format cannot be wrong
		if (stateAction.actionDeclaration.isEmpty() || actionCodeWithoutCommentsAndEOL.isEmpty()) {
			return true;
		}

		// Only the last declaration token matters: a declaration spread over several lines is
		// still correct if the code starts below its final line.
		IToken lastDeclarationToken = stateAction.actionDeclaration.get(stateAction.actionDeclaration.size() - 1);
		// check if the action code is in a different line than the action type declaration
		return actionCodeWithoutCommentsAndEOL.get(0).getLineNumber() > lastDeclarationToken.getLineNumber();
	}

	/** Checks if each line in the action code contains maximum one semicolon. */
	private void checkForMultipleStatementsInSameLine(StateflowState state, StateflowStateAction stateAction) {
		List<IToken> actionCode = stateAction.actionCode;
		List<List<IToken>> lines = StateflowCheckUtils.splitLines(actionCode);

		for (List<IToken> line : lines) {

			// More than one semicolon in a line means more than one statement, e.g. "a=1;b=2;"
			// counts two; a single statement without a semicolon is never reported.
			if (TokenStreamUtils.count(line, ETokenType.SEMICOLON) > 1) {
				// Taking the line number of the first token because
				// this token indicates the first and relevant line to show the user the violation.
				int lineNumberOneBased = line.get(0).getLineNumber() + 1;

				buildFinding(state, lineNumberOneBased, TokenStreamTextUtils.concatTokenTexts(line),
						FINDING_MESSAGE_MULTIPLE_STATEMENTS);
			}
		}
	}

	/**
	 * This method creates a finding with markup inside the finding message, which contains a line of code.
	 * 
	 * @param state
	 *            The {@link StateflowState} in which the violation occurred.
	 * 
	 * @param lineNumberOneBased
	 *            The line number of the statement, starting from 1.
	 * 
	 * @param codeSnippet
	 *            The code snippet which violates the check.
	 * 
	 * @param findingMessage
	 *            The generic finding message to display to the user, containing formatting information.
	 */
	private void buildFinding(StateflowState state, int lineNumberOneBased, String codeSnippet,
			String findingMessage) {
		// Truncation must happen before markup is added, otherwise the markup itself would be cut
		// off and the length limit of 30 characters would count markup characters.
		codeSnippet = StringUtils.truncateWithThreeDots(codeSnippet, MAXIMUM_CODE_LINE_LENGTH);

		codeSnippet = MarkupUtils.formatAsSourceCode(codeSnippet);
		buildFinding(MessageFormat.format(findingMessage, lineNumberOneBased, codeSnippet),
				buildLocation().forStateflowNode(state)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
	}
}
