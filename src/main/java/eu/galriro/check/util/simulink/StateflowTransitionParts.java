package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The parts of a Stateflow transition label {@code event[condition]{condition_action}/transition_action},
 * each as the tokens between its delimiters (the delimiters excluded). A part missing from the
 * label is an empty list. The lists may be changed by the caller.
 */
public class StateflowTransitionParts {

	/** The triggering event or message. */
	public final List<IToken> eventOrMessage;

	/** The condition (between square brackets). */
	public final List<IToken> condition;

	/** The condition action (between curly braces). */
	public final List<IToken> conditionAction;

	/** The transition action (after the slash). */
	public final List<IToken> transitionAction;

	/** Constructor. */
	public StateflowTransitionParts(List<IToken> eventOrMessage, List<IToken> condition, List<IToken> conditionAction,
			List<IToken> transitionAction) {
		this.eventOrMessage = eventOrMessage;
		this.condition = condition;
		this.conditionAction = conditionAction;
		this.transitionAction = transitionAction;
	}
}
