package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

/**
 * One action of a Stateflow state label: the declaration of its action types (e.g. {@code en, du}
 * in {@code en, du: x = 1;}, without the separating commas and the colon; empty for code that
 * follows the state name without a declaration) and the tokens of its code, including comments and
 * line breaks. Both lists may be changed by the caller.
 */
public class StateflowStateAction {

	/** The keywords of the basic state action types, long and short. */
	public static final Set<String> BASIC_STATEFLOW_STATE_ACTION_TYPES = Set.of("entry", "en", "during", "du", "exit",
			"ex");

	/** The tokens declaring the action types. */
	public final List<IToken> actionDeclaration;

	/** The tokens of the action code. */
	public final List<IToken> actionCode;

	/** Constructor. */
	public StateflowStateAction(List<IToken> actionDeclaration, List<IToken> actionCode) {
		this.actionDeclaration = actionDeclaration;
		this.actionCode = actionCode;
	}
}
