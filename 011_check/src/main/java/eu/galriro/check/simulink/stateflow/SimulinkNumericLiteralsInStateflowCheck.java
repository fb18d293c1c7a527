package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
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

@Check(id = "cqse.jmaab.jc_0702", languages = ELanguage.SIMULINK)
public class SimulinkNumericLiteralsInStateflowCheck extends CheckImplementationBase {

	/** Finding property which documents all found forbidden literals for a Finding. */
	private static final String FORBIDDEN_LITERALS_FINDING_PROPERTY_NAME = "Forbidden literals";

	/** Check option that allows to turn off the reporting of defined literal values. */
	@CheckOption(name = "Allowed numeric literals in Stateflow charts", description = "Allow certain numeric literals"
			+ " in Stateflow charts, e.g. in transition conditions. Separate by commas. If the list contains, for"
			+ " example, 42 then the check ignores the literals 42 and -42.")
	private Set<String> allowedNumericLiterals = Set.of("0", "1", "0.0");

	/**
	 * Check option that allows (true) or disallows (false) numeric literals inside
	 * parentheses or braces. It e.g. allows {@code vector(0)}.
	 */
	@CheckOption(name = "Allow numeric literals in parentheses or braces", description = "Allow use of numeric"
			+ " literals in Stateflow charts in parentheses or braces, e.g. vector indices.")
	private boolean allowParentheses = false;

	/** String that will be inserted into the Finding property list. */
	private static final String RECOMMENDED_ACTION = "Use constants or named parameters instead of numerical literals.";

	/** The finding message for numerical literals in transitions. */
	private static final String FINDING_MESSAGE_LITERALS_TRANSITION = "Usage of numerical literals in Stateflow Transition ({0})";

	/** The finding message for numerical literals in state labels. */
	private static final String FINDING_MESSAGE_LITERALS_NODE = "Usage of numerical literals in Stateflow Node ({0})";

	/** Set of all numeric literal types */
	private static final Set<ETokenType> NUMERIC_LITERALS = EnumSet.of(ETokenType.INTEGER_LITERAL,
			ETokenType.FLOATING_POINT_LITERAL, ETokenType.IMAGINARY_LITERAL);

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			if (block instanceof StateflowBlock) {
				checkBlock((StateflowBlock) block);
			}
		}
	}

	/** Checks all elements of the chart in this block */
	private void checkBlock(StateflowBlock block) {
		StateflowChart chart = block.getChart();

		for (StateflowNodeBase node : StateflowUtils.listNodesRecursively(chart, false)) {
			checkNodeLabel(node);
			// Transitions are collected through the incoming transitions of each node, so each
			// transition is checked once via its destination; a transition without a destination
			// node is not visited.
			for (StateflowTransition transition : node.getInTransitions()) {
				checkTransitionLabel(transition);
			}
		}
	}

	/** Splits the transition label into its parts and reports all forbidden numeric literals in them. */
	private void checkTransitionLabel(StateflowTransition transition) {
		StateflowTransitionParts parts = StateflowCheckUtils.splitTransitionLabel(transition);
		String forbiddenLiterals = extractForbiddenLiteralsFromTransitionParts(parts);
		// Every forbidden literal of one transition is joined into a single finding instead of one
		// finding per literal.
		if(!forbiddenLiterals.isEmpty()) {
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty("Recommended Action", RECOMMENDED_ACTION);
			properties.addProperty(FORBIDDEN_LITERALS_FINDING_PROPERTY_NAME, forbiddenLiterals);
			context.buildFinding(MessageFormat.format(FINDING_MESSAGE_LITERALS_TRANSITION, forbiddenLiterals),
				context.buildLocation().forStateflowTransition(transition))
				.addFindingProperties(properties)
				.createAndStore();
		}
	}

	/** Extracts the forbidden literals from the given transition label parts, concatenates and returns them. */
	private String extractForbiddenLiteralsFromTransitionParts(StateflowTransitionParts parts) {
		List<String> forbiddenNumericLiterals = new ArrayList<>();
		forbiddenNumericLiterals.addAll(filterForbiddenNumericLiterals(parts.condition));
		forbiddenNumericLiterals.addAll(filterForbiddenNumericLiterals(parts.conditionAction));
		forbiddenNumericLiterals.addAll(filterForbiddenNumericLiterals(parts.transitionAction));
		// The joined text lists literals in the order condition, condition action, transition
		// action, separated by ", ", e.g. "5, 2.5".
		return StringUtils.concat(forbiddenNumericLiterals, ", ");
	}

	/** Checks the label of the stateflow state for numeric literals. */
	private void checkNodeLabel(StateflowNodeBase node) {
		// Only states have action labels; junctions and other nodes carry nothing to check.
		if (!(node instanceof StateflowState)) {
			return;
		}

		List<StateflowStateAction> stateActions = StateflowCheckUtils
				.splitStateActionsFromStateLabel((StateflowState) node);
		String forbiddenLiterals = extractForbiddenLiteralsFromStateActions(stateActions);
		if(!forbiddenLiterals.isEmpty()) {
			FindingPropertyList properties = new FindingPropertyList();
			properties.addProperty("Recommended Action", RECOMMENDED_ACTION);
			properties.addProperty(FORBIDDEN_LITERALS_FINDING_PROPERTY_NAME, forbiddenLiterals);
			context.buildFinding(MessageFormat.format(FINDING_MESSAGE_LITERALS_NODE, forbiddenLiterals),
				context.buildLocation().forStateflowNode(node))
				.addFindingProperties(properties)
				.createAndStore();
		}
	}

	/** Extracts the forbidden literals from the given state actions, concatenates and returns them. */
	private String extractForbiddenLiteralsFromStateActions(List<StateflowStateAction> stateActions) {
		List<String> forbiddenNumericLiterals = new ArrayList<>();
		for (StateflowStateAction stateAction : stateActions) {
			forbiddenNumericLiterals.addAll(filterForbiddenNumericLiterals(stateAction.actionCode));
		}
		return StringUtils.concat(forbiddenNumericLiterals, ", ");
	}

	/** Returns forbidden numeric literal tokens in the given list of tokens. */
	private List<String> filterForbiddenNumericLiterals(List<IToken> tokens) {
		// Missing parts of a label may be null or empty and yield no literals.
		if (CollectionUtils.isNullOrEmpty(tokens)) {
			return Collections.emptyList();
		}

		List<String> forbiddenNumericLiterals = new ArrayList<>();
		// With parentheses allowed, a single literal enclosed by brackets, as in vector(3) or {3},
		// is removed before scanning. Longer expressions such as v(3+1) still report their
		// literals.
		if (allowParentheses) {
			for (ETokenType numericLiteral : NUMERIC_LITERALS) {
				// This removes tokens from the list in place, so the token lists of the split
				// label are altered.
				TokenStreamUtils.removeAllOfSequence(tokens,
						new ETokenType[] {
								ETokenType.LPAREN, numericLiteral, ETokenType.RPAREN });
				TokenStreamUtils.removeAllOfSequence(tokens,
						new ETokenType[] {
								ETokenType.LBRACE, numericLiteral, ETokenType.RBRACE });
			}
		}

		for (IToken token : tokens) {
			if (!NUMERIC_LITERALS.contains(token.getType())) {
				continue;
			}

			String numberText = token.getText().strip();
			// The check is an exact text match: with the default list, "0" is allowed but "0.00"
			// or "1.0" are reported. A minus sign is a separate token, so -42 is matched by the
			// entry 42 as the option description states.
			if (allowedNumericLiterals.contains(numberText)) {
				continue;
			}

			forbiddenNumericLiterals.add(numberText);
		}
		return forbiddenNumericLiterals;
	}
}
