/*
 * Reports three kinds of operator misuse in the label code of Stateflow charts whose action
 * language is C. Sub-ID a reports `&`, `|` or `^`, and sub-ID c reports `~` used as negation, both
 * only when the chart does not enable C bitwise operations. Sub-ID b reports any inequality
 * spelling other than the configured one. execute first normalizes the preferred inequality
 * option, then walks each C chart's transitions and states, splits their label code into token
 * lines and passes those lines to the enabled sub-checks. Each finding quotes the whole offending
 * line, and a single line can produce several findings in sub-IDs b and c.
 */
package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.util.simulink.StateflowCheckUtils;
import eu.galriro.check.util.simulink.StateflowStateAction;
import eu.galriro.check.util.simulink.StateflowTransitionParts;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Checks whether some operators weren't used in an appropriate context in Stateflow charts using C as
 * action language. */
@Check(id="cqse.jmaab.na_0001",
       languages=ELanguage.SIMULINK)
public class SimulinkUsageOfStateflowOperatorsCheck extends CheckImplementationBase {

	/**
	 * Used only to report an unrecognized preferred inequality operator.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	// region sub ID a

    private static final String SUB_ID_A_FINDING_MESSAGE = "Operator `&`, `|` or `^` used for non-bit operation: %s";
    private static final FindingPropertyList SUB_ID_A_RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
            "Consider using the operators &, |, and ^  only for bit operations.");

    // endregion

    // region sub ID b

    private static final String SUB_ID_B_FINDING_MESSAGE = "Disallowed operator for inequality operation: %s";
    private static final FindingPropertyList SUB_ID_B_RECOMMENDED_ACTION = FindingPropertyList
            .singleton("Recommended Action", "Consider using a consistent operator for inequality operations.");

    // endregion

    // region sub ID c

    private static final String SUB_ID_C_FINDING_MESSAGE = "Operator `~` used for negation: %s";
    private static final FindingPropertyList SUB_ID_C_RECOMMENDED_ACTION = FindingPropertyList
            .singleton("Recommended Action", "Consider using the operator `!` for negations.");
    /**
     * A line needs at least two tokens, because sub-ID c compares each `~` with the token that
     * follows it.
     */
    private static final int MINIMUM_NEGATION_STATEMENT_LENGTH = 2;

    // endregion

    private static final Map<String, ETokenType[]> NOTEQ_OPERATIONS = Map.of(
            "~=", new ETokenType[] { ETokenType.COMP, ETokenType.EQ },
            "!=", new ETokenType[] { ETokenType.NOTEQ },
            "<>", new ETokenType[] { ETokenType.LT, ETokenType.GT });

    /**
     * Any token of these types in a line triggers sub-ID a; the operands are never inspected.
     */
    private static final ETokenType[] BINARY_BIT_OPERATIONS = { ETokenType.AND, ETokenType.OR, ETokenType.XOR };

    /**
     * `~` scans as COMP, and COMP also starts the `~=` sequence in NOTEQ_OPERATIONS, so sub-ID c
     * must look at the following token to tell the two apart.
     */
    private static final ETokenType ILLEGAL_NEGATION_OPERATION = ETokenType.COMP;

    /* Check options */
	@CheckOption(name = "Sub ID a: Check usage of bitwise operations", description = "Check that `&`, `|`, `^` are only used as bit operations.")
    private boolean checkBitOperators = true;

    /**
     * This flag also gates the normalization of the preferred operator in execute, so sub-ID b
     * never runs with an unnormalized value.
     */
    @CheckOption(name = "Sub ID b: Check consistent usage of inequality operators", description = "Check that a consistent operator is used for inequality operations.")
    private boolean checkInequalityOperators = true;

	/**
	 * Only keys of NOTEQ_OPERATIONS are accepted: surrounding whitespace is trimmed, and any other
	 * value falls back to `!=` with an error log.
	 */
	@CheckOption(name = "Preferred inequality operator", description = "Can be either of `~=`, `!=`, `<>`.")
	private String selectedNotEqOperatorOption = "!=";

    /**
     * Like sub-ID a, this is applied only to charts that do not enable C bitwise operations.
     */
    @CheckOption(name = "Sub ID c: Check consistent usage of negation operator", description = "Check that `!` is used consistently as logical negation operator.")
    private boolean checkNegationOperators = true;

    @Override
	public void execute() throws CheckException {
		// Without a model for the file, nothing is checked and no finding is created.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		// Normalizing before the chart loop gives sub-ID b a valid map key; an unknown spelling
		// would look up null, no value would equal it, and all three spellings would be reported.
		if (checkInequalityOperators) {
		    checkSelectedNotEqualsOperationFromCheckOption();
		}

		for (StateflowChart chart : StateflowUtils.getStateflowChartsFromModel(model, false)) {
		    // Charts using any other action language are skipped entirely.
		    if (!StateflowUtils.hasActionLanguageC(chart)) {
		        continue;
		    }

		    // Read once per chart and passed down; when it is true, sub-IDs a and c are skipped
		    // for every label in the chart.
		    boolean cBitOperationsEnabled = StateflowUtils.areCBitwiseOperationsEnabled(chart);

		    checkTransitionsForInvalidOperators(chart, cBitOperationsEnabled);
		    checkNodesForInvalidOperators(chart, cBitOperationsEnabled);
		}
	}

    /** Warn if the chosen notEqual-operator cannot be found in {@link #NOTEQ_OPERATIONS} and fall back to
     * the default. */
    private void checkSelectedNotEqualsOperationFromCheckOption() {
        // The trimmed value is written back so later lookups use it, e.g. " != " becomes "!=".
        selectedNotEqOperatorOption = selectedNotEqOperatorOption.trim();
        if (!NOTEQ_OPERATIONS.containsKey(selectedNotEqOperatorOption)) {
            LOGGER.error(
                    "Invalid value for check option 'Preferred inequality operator': " + selectedNotEqOperatorOption +
                            ". Using default value '!='");
            selectedNotEqOperatorOption = "!=";
        }
    }

    /** Parse the labels of all the transitions and check for invalid operators. */
    private void checkTransitionsForInvalidOperators(StateflowChart chart, boolean cBitOperationsEnabled) {
        // All three label parts share one location, so a finding from any part points at the
        // transition itself.
        for (StateflowTransition transition : StateflowUtils.getAllTransitionsAsSet(chart, false)) {
            StateflowTransitionParts transitionLabelParts = StateflowCheckUtils.splitTransitionLabel(transition);
            QualifiedNameLocation location = buildLocation().forStateflowTransition(transition);
            checkUsageInvalidOperators(transitionLabelParts.condition, location, cBitOperationsEnabled);
            checkUsageInvalidOperators(transitionLabelParts.conditionAction, location, cBitOperationsEnabled);
            checkUsageInvalidOperators(transitionLabelParts.transitionAction, location, cBitOperationsEnabled);
        }
    }

	/** Parse the labels of all the nodes and check for invalid operators. */
	private void checkNodesForInvalidOperators(StateflowChart chart, boolean cBitOperationsEnabled) {
        for (StateflowState state : StateflowUtils.listStatesDepthFirst(chart, false)) {
            for (StateflowStateAction stateAction : StateflowCheckUtils.splitStateActionsFromStateLabel(state)) {
                // The location depends only on the state, so findings from every action of one
                // state are reported on the same node.
                QualifiedNameLocation location = buildLocation().forStateflowNode(state);
                checkUsageInvalidOperators(stateAction.actionCode, location, cBitOperationsEnabled);
            }
        }
    }

    /** Check if unsupported operators are used in the code. The tokens are split into lines and each line
     * is checked separately. */
    private void checkUsageInvalidOperators(List<IToken> tokens, QualifiedNameLocation location,
            boolean cBitOperationsEnabled) {

        // Splitting into lines makes each finding quote a single line, and it means sub-ID a
        // reports a line once even when it holds several bit operators.
        List<List<IToken>> tokensByLine = StateflowCheckUtils.splitLines(tokens);

        // Sub-IDs a and c both depend on bitwise operations being disabled; sub-ID b depends only
        // on its own option.
        if (!cBitOperationsEnabled && checkBitOperators) {
            checkUsageOfBitOperators(tokensByLine, location);
        }
        if (checkInequalityOperators) {
            checkUsageOfInequalityOperators(tokensByLine, location);
        }
        if (!cBitOperationsEnabled && checkNegationOperators) {
            checkUsageOfNegationOperators(tokensByLine, location);
        }
    }

    /** Check for use of bit operators in transitions/states. <br> Error caused when bit operators are
     * used as non-bit operators.
     * */
    private void checkUsageOfBitOperators(List<List<IToken>> tokensByLine, QualifiedNameLocation location) {
        for (List<IToken> tokens : tokensByLine) {
            // One finding per line: a line such as `a & b | c` is reported once.
            if (TokenStreamUtils.containsAny(tokens, BINARY_BIT_OPERATIONS)) {
                buildFinding(String.format(SUB_ID_A_FINDING_MESSAGE,
                        MarkupUtils.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(tokens))), location)
                        .addFindingProperties(SUB_ID_A_RECOMMENDED_ACTION)
                        .createAndStore();
            }
        }
    }

    /** Checks for usage of inequality operations. <br> A check option chooses the inequality operator.
     * The rest is disallowed.
     * */
    private void checkUsageOfInequalityOperators(List<List<IToken>> tokensByLine, QualifiedNameLocation location) {

        // Arrays.equals compares contents, so the selected sequence is filtered out by value; with
        // `!=` selected, the list holds the COMP-EQ and LT-GT sequences, and a line `x ~= y`
        // matches the first.
        ETokenType[] selectedNotEqualsTokenSequence = NOTEQ_OPERATIONS.get(selectedNotEqOperatorOption);
        List<ETokenType[]> illegalNotEqualOperations = NOTEQ_OPERATIONS.values().stream()
                .filter(t -> !Arrays.equals(t, selectedNotEqualsTokenSequence)).collect(Collectors.toList());

        for (List<IToken> tokens : tokensByLine) {
            for (ETokenType[] illegalTokenSequence : illegalNotEqualOperations) {
                // Each illegal spelling is tested once per line, so a line containing both `~=`
                // and `<>` yields two findings, while repeating one spelling yields only one.
                if (TokenStreamUtils.containsSequence(tokens, illegalTokenSequence)) {
                    buildFinding(String.format(SUB_ID_B_FINDING_MESSAGE,
                            MarkupUtils.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(tokens))), location)
                            .addFindingProperties(SUB_ID_B_RECOMMENDED_ACTION)
                            .createAndStore();
                }
            }
        }
    }

    /**
     * Reports each `~` that is followed by anything other than `=`; for example, the tokens `~`,
     * `a` are reported at i = 1, while `x ~= y` is not.
     */
    private void checkUsageOfNegationOperators(List<List<IToken>> tokensByLine, QualifiedNameLocation location) {

        for (List<IToken> tokens : tokensByLine) {

            if (tokens.size() < MINIMUM_NEGATION_STATEMENT_LENGTH) {
                continue; // with "~" alone, no error should be triggered.
            }

            /*
             * Start at 1, since each token is compared with its predecessor: a `~` that is not followed by `=`
             * is a negation.
             */
            for (int i = 1; i < tokens.size(); i++) {
                // Each matching pair creates its own finding, and a `~` in the last position has
                // no successor, so it is never reported.
                if (tokens.get(i - 1).getType() == ILLEGAL_NEGATION_OPERATION
                        && tokens.get(i).getType() != ETokenType.EQ) {
                    buildFinding(String.format(SUB_ID_C_FINDING_MESSAGE,
                            MarkupUtils.formatAsSourceCode(TokenStreamTextUtils.concatTokenTexts(tokens))), location)
                            .addFindingProperties(SUB_ID_C_RECOMMENDED_ACTION)
                            .createAndStore();
                }
            }
        }
    }
}
