package eu.galriro.check.util.simulink;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Splits the labels of Stateflow states and transitions into their parts as tokens. Labels are
 * scanned in the action language of their chart: MATLAB for MATLAB charts, C otherwise.
 */
public class StateflowCheckUtils {

	/** The keywords that start a state action declaration. */
	private static final Set<String> ACTION_KEYWORDS = Set.of("entry", "en", "during", "du", "exit", "ex", "bind",
			"on");

	/** The keyword of event actions ({@code on event:}), which may be followed by any event expression. */
	private static final String ON_KEYWORD = "on";

	private StateflowCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Splits the label of the state into its actions. The state name (the label up to the first
	 * line break or slash) is not part of any action; code between the name and the first
	 * declaration forms an action without declaration. Token line numbers count from the first line
	 * of the label.
	 */
	public static List<StateflowStateAction> splitStateActionsFromStateLabel(StateflowState state) {
		List<StateflowStateAction> actions = new ArrayList<>();
		String label = state.getLabel();
		if (label == null) {
			return actions;
		}
		int actionsStart = findEndOfStateName(label) + 1;
		List<IToken> tokens = scanLabel(label, state.getChart(), state.buildQualifiedName()).stream()
				.filter(token -> token.getOffset() >= actionsStart).toList();

		@Nullable List<IToken> declaration = null;
		List<IToken> code = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			int colonIndex = findEndOfDeclaration(tokens, index);
			if (colonIndex < 0) {
				code.add(tokens.get(index));
				index++;
				continue;
			}
			if (declaration != null || containsNonLineBreaks(code)) {
				actions.add(new StateflowStateAction(declaration == null ? new ArrayList<>() : declaration, code));
			}
			declaration = new ArrayList<>();
			for (IToken token : tokens.subList(index, colonIndex)) {
				if (token.getType() != ETokenType.COMMA) {
					declaration.add(token);
				}
			}
			code = new ArrayList<>();
			index = colonIndex + 1;
		}
		if (declaration != null || containsNonLineBreaks(code)) {
			actions.add(new StateflowStateAction(declaration == null ? new ArrayList<>() : declaration, code));
		}
		return actions;
	}

	/**
	 * Splits the label of the transition ({@code event[condition]{condition_action}/transition_action})
	 * into its parts. A transition action written in braces after the slash is returned without them.
	 */
	public static StateflowTransitionParts splitTransitionLabel(StateflowTransition transition) {
		List<IToken> eventOrMessage = new ArrayList<>();
		List<IToken> condition = new ArrayList<>();
		List<IToken> conditionAction = new ArrayList<>();
		List<IToken> transitionAction = new ArrayList<>();
		String label = transition.getLabel();
		if (label == null) {
			return new StateflowTransitionParts(eventOrMessage, condition, conditionAction, transitionAction);
		}
		List<IToken> tokens = scanLabel(label, transition.accessChart(), transition.buildQualifiedName());

		int index = 0;
		while (index < tokens.size() && !hasTextOf(tokens.get(index), "[", "{", "/")) {
			eventOrMessage.add(tokens.get(index));
			index++;
		}
		index = skipLineBreaks(tokens, index);
		if (index < tokens.size() && hasTextOf(tokens.get(index), "[")) {
			index = skipLineBreaks(tokens, collectEnclosed(tokens, index, "[", "]", condition));
		}
		if (index < tokens.size() && hasTextOf(tokens.get(index), "{")) {
			index = skipLineBreaks(tokens, collectEnclosed(tokens, index, "{", "}", conditionAction));
		}
		if (index < tokens.size() && hasTextOf(tokens.get(index), "/")) {
			index = skipLineBreaks(tokens, index + 1);
			if (index < tokens.size() && hasTextOf(tokens.get(index), "{")) {
				collectEnclosed(tokens, index, "{", "}", transitionAction);
			} else {
				transitionAction.addAll(tokens.subList(index, tokens.size()));
			}
		}
		return new StateflowTransitionParts(eventOrMessage, condition, conditionAction, transitionAction);
	}

	/**
	 * Returns whether the transition is unconditional: its label has neither a triggering event nor
	 * a condition (comments and line breaks do not count).
	 */
	public static boolean isUnconditionalTransition(StateflowTransition transition) {
		StateflowTransitionParts parts = splitTransitionLabel(transition);
		return !containsCode(parts.eventOrMessage) && !containsCode(parts.condition);
	}

	/** Splits the tokens into lines (by their line numbers), dropping line break tokens. */
	public static List<List<IToken>> splitLines(List<IToken> tokens) {
		List<List<IToken>> lines = new ArrayList<>();
		List<IToken> currentLine = null;
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.EOL) {
				continue;
			}
			if (currentLine == null || currentLine.getLast().getLineNumber() != token.getLineNumber()) {
				currentLine = new ArrayList<>();
				lines.add(currentLine);
			}
			currentLine.add(token);
		}
		return lines;
	}

	/** Scans the label in the action language of the chart (C if the chart is unknown). */
	private static List<IToken> scanLabel(String label, @Nullable StateflowChart chart, String originId) {
		ELanguage language = ELanguage.C;
		if (chart != null && !StateflowUtils.hasActionLanguageC(chart)) {
			language = ELanguage.MATLAB;
		}
		return ScannerUtils.getTokens(label, language, originId);
	}

	/** Returns the index of the line break or slash ending the state name, or the label length. */
	private static int findEndOfStateName(String label) {
		for (int i = 0; i < label.length(); i++) {
			char character = label.charAt(i);
			if (character == '\n' || character == '\r' || character == '/') {
				return i;
			}
		}
		return label.length();
	}

	/**
	 * Returns the index of the colon ending the action declaration starting at the given index, or
	 * -1 if no declaration starts there. A declaration starts a line with an action keyword and
	 * lists further keywords separated by commas (any event expression after {@code on}) up to a
	 * colon on the same line.
	 */
	private static int findEndOfDeclaration(List<IToken> tokens, int start) {
		IToken first = tokens.get(start);
		boolean startsLine = start == 0 || tokens.get(start - 1).getLineNumber() < first.getLineNumber();
		if (!startsLine || !ACTION_KEYWORDS.contains(first.getText())) {
			return -1;
		}
		for (int i = start + 1; i < tokens.size() && tokens.get(i).getLineNumber() == first.getLineNumber(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.COLON) {
				return i;
			}
			if (!ON_KEYWORD.equals(first.getText()) && token.getType() != ETokenType.COMMA
					&& !ACTION_KEYWORDS.contains(token.getText())) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Adds the tokens between the opening bracket at the given index and its matching closing
	 * bracket to the result and returns the index after the closing bracket.
	 */
	private static int collectEnclosed(List<IToken> tokens, int openIndex, String open, String close,
			List<IToken> result) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (hasTextOf(token, open)) {
				depth++;
			} else if (hasTextOf(token, close)) {
				depth--;
				if (depth == 0) {
					return i + 1;
				}
			}
			if (i > openIndex) {
				result.add(token);
			}
		}
		return tokens.size();
	}

	/** Returns the index of the first token from the given index on that is no line break. */
	private static int skipLineBreaks(List<IToken> tokens, int index) {
		while (index < tokens.size() && tokens.get(index).getType() == ETokenType.EOL) {
			index++;
		}
		return index;
	}

	/** Returns whether the token's text is one of the given texts. */
	private static boolean hasTextOf(IToken token, String... texts) {
		for (String text : texts) {
			if (text.equals(token.getText())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the tokens contain anything but line breaks. */
	private static boolean containsNonLineBreaks(List<IToken> tokens) {
		return tokens.stream().anyMatch(token -> token.getType() != ETokenType.EOL);
	}

	/** Returns whether the tokens contain anything but line breaks and comments. */
	private static boolean containsCode(List<IToken> tokens) {
		return tokens.stream().anyMatch(
				token -> token.getType() != ETokenType.EOL && !ETokenType.COMMENTS.contains(token.getType()));
	}
}
