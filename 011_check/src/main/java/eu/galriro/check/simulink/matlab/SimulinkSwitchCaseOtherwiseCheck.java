package eu.galriro.check.simulink.matlab;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks if a {@code switch} statement has at least two {@code case} statements
 * and an {@code otherwise} statement containing either a comment or a statement
 * itself.
 */
@Check(id = "cqse.hism.himl_0007", languages = { ELanguage.SIMULINK, ELanguage.MATLAB })
public class SimulinkSwitchCaseOtherwiseCheck extends CheckImplementationBase {

	private static final String RECOMMENDED_ACTION_CASES = "Ensure that each `switch` statement has at least two `case` statements or use an `if-else` otherwise.";
	private static final String RECOMMENDED_ACTION_OTHERWISE = "Ensure that each `switch` statement has an `otherwise` statement containing a comment or at least one statement.";

	/** Enum that contains all available check findings and recommended actions. */
	private enum CheckFindingAndAction {

		/**
		 * The two case-count messages exclude each other: none gives EMPTY_SWITCH_STATEMENT and
		 * exactly one gives SINGLE_CASE.
		 */
		EMPTY_SWITCH_STATEMENT("Empty `switch` statement", RECOMMENDED_ACTION_CASES),

		SINGLE_CASE("The `switch` consists of less than two `case` statements", RECOMMENDED_ACTION_CASES),

		/**
		 * EMPTY_OTHERWISE and ABSENT_OTHERWISE also exclude each other. Either one may come
		 * together with a case-count finding for the same switch.
		 */
		EMPTY_OTHERWISE("The `otherwise` statement is empty", RECOMMENDED_ACTION_OTHERWISE),

		ABSENT_OTHERWISE("The `switch` statement does not have an `otherwise` statement", RECOMMENDED_ACTION_OTHERWISE);

		private final String findingMessage;
		private final String recommendedAction;

		CheckFindingAndAction(String findingMessage, String recommendedAction) {
			this.findingMessage = findingMessage;
			this.recommendedAction = recommendedAction;
		}

	}

	/** Flag indicating if the Matlab file should be checked. */
	@CheckOption(name = "Check .m files", description = "Run check on .m files")
	private boolean checkMatlabFiles = true;

	private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

	@Override
	public void execute() throws CheckException {

		// .m files are checked only while the option is on; Simulink files are checked only when a
		// model could be loaded. Any other language does nothing.
		if (context.getLanguage() == ELanguage.MATLAB && checkMatlabFiles) {
			checkMatlabFile();
		} else if (context.getLanguage() == ELanguage.SIMULINK
				&& context.getSimulinkContext().getSimulinkModelForModelFile().isPresent()) {
			SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().get();

			for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
				for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
					checkSwitchStatementsInScript(script, context.buildLocation().forSimulinkBlock(block));
				}
			}

			for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
				String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
				checkSwitchStatementsInScript(script,
						context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
			}
		}
	}

	/**
	 * Examines the {@code script} regarding switch-case-otherwise statements and
	 * adds a finding to the {@code findingLocation} if needed.
	 */
	private void checkSwitchStatementsInScript(String script, QualifiedNameLocation findingLocation) {
		// The scanned tokens and the parsed entities come from the same text, so token offsets
		// found in the entities can be looked up in this token list.
		List<IToken> scriptTokens = ScannerUtils.getTokens(script, ELanguage.MATLAB, context.getUniformPath());
		List<ShallowEntity> parsedScript = this.matlabParser.parseTopLevel(script, context.getUniformPath());

		// Findings from embedded scripts all go on the block or Stateflow node; the per-entity
		// location in each pair is not used here.
		checkSwitchEntities(parsedScript, scriptTokens).forEach(
				p -> buildFinding(p.getSecond().findingMessage, findingLocation)
						.addFindingProperties(FindingPropertyList.singleton("Recommended Action",
								p.getSecond().recommendedAction))
						.createAndStore());
	}

	/**
	 * Examines the {@link ECodeViewOption.ETextViewOption#UNFILTERED_CONTENT} of a
	 * Matlab file regarding switch-case-otherwise statements and adds a finding to
	 * the {@link ElementLocation} if needed.
	 */
	private void checkMatlabFile() throws CheckException {
		// Both the parsed text and the tokens use the unfiltered view so that offsets line up; a
		// filtered view could drop comments, which count as content of `otherwise`.
		List<ShallowEntity> parsedScript = matlabParser.parseTopLevel(
				this.context.getTextContent(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT),
				this.context.getUniformPath());
		List<IToken> scriptTokens = this.context.getTokens(ECodeViewOption.UNFILTERED);

		// In .m files each finding is placed on the location of its switch entity.
		checkSwitchEntities(parsedScript, scriptTokens).forEach(p -> buildFinding(p.getSecond().findingMessage,
				p.getFirst()).addFindingProperties(FindingPropertyList.singleton("Recommended Action",
						p.getSecond().recommendedAction)).createAndStore());
	}

	/**
	 * Examines all {@link ShallowEntity#getSubtype()} elements of
	 * {@code script} that represent {@code switch} statements. All of them are
	 * checked on whether they fulfill all requirements or cause a Finding.
	 * 
	 * @return All Findings as a {@link PairList} of the {@link ElementLocation} on
	 *         which the finding is supposed to appear and the
	 *         {@link CheckFindingAndAction} specifying message and recommended
	 *         action.
	 */
	private PairList<ElementLocation, CheckFindingAndAction> checkSwitchEntities(List<ShallowEntity> script,
			List<IToken> scriptTokens) {
		// Searches nested switches too, so each switch at any depth is checked separately, and all
		// findings are joined into one list.
		return ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(script, e -> e.getSubtype().equals("switch"))
				.stream().map(switchEntity -> checkSwitchEntity(scriptTokens, switchEntity))
				.reduce(PairList.emptyPairList(), (p1, p2) -> PairList.concatenate(p1, p2));
	}

	/**
	 * Examines a single {@code switch} ShallowEntity. Returns all necessary
	 * findings on whether the switch does not consist of at least two
	 * {@code case} statements and whether the {@code switch} has an
	 * {@code otherwise} statement or not.
	 * 
	 * @return All Findings as a {@link PairList} of the {@link ElementLocation} on
	 *         which the finding is supposed to appear and the
	 *         {@link CheckFindingAndAction} specifying message and recommended
	 *         action.
	 */
	private PairList<ElementLocation, CheckFindingAndAction> checkSwitchEntity(List<IToken> scriptTokens,
			ShallowEntity switchEntity) {
		return PairList.concatenate(checkCaseStatements(switchEntity),
				checkOtherwiseStatements(switchEntity, scriptTokens));
	}

	/**
	 * Examines if the switch contains at least two case statements and adds
	 * respective findings if necessary.
	 * 
	 * @return All Findings as a {@link PairList} of the {@link ElementLocation} on
	 *         which the finding is supposed to appear and the
	 *         {@link CheckFindingAndAction} specifying message and recommended
	 *         action.
	 */
	private PairList<ElementLocation, CheckFindingAndAction> checkCaseStatements(ShallowEntity switchEntity) {
		// Only direct children are counted, so cases of a nested switch do not count for the outer
		// one.
		List<ShallowEntity> childCases = switchEntity.getChildren().stream()
				.filter(c -> c.getSubtype().equals("case")).collect(Collectors.toList());

		if (childCases.isEmpty()) {
			return singletonFinding(CheckFindingAndAction.EMPTY_SWITCH_STATEMENT, switchEntity);
		} else if (childCases.size() < 2) {
			return singletonFinding(CheckFindingAndAction.SINGLE_CASE, switchEntity);
		}

		return new PairList<ElementLocation, CheckFindingAndAction>();
	}

	/**
	 * Examines the {@code otherwise} statement of a {@code switch} ShallowEntity.
	 * If none exists or if it is empty (no statement, no comment), an appropriate
	 * Finding is returned.
	 * 
	 * @return All Findings as a {@link PairList} of the {@link ElementLocation} on
	 *         which the finding is supposed to appear and the
	 *         {@link CheckFindingAndAction} specifying message and recommended
	 *         action.
	 */
	private PairList<ElementLocation, CheckFindingAndAction> checkOtherwiseStatements(ShallowEntity switchEntity,
			List<IToken> scriptTokens) {
		PairList<ElementLocation, CheckFindingAndAction> result = new PairList<>();

		boolean otherwiseAbsent = true;

		// Every `otherwise` child is inspected, so each empty one adds a finding of its own.
		for (ShallowEntity childEntity : switchEntity.getChildren()) {
			if (!childEntity.getSubtype().equals("otherwise")) {
				continue;
			} else {
				otherwiseAbsent = false;
			}

			// the first token of the entity is the otherwise keyword
			IToken otherwiseToken = childEntity.includedTokens().get(0);
			if (isEmptyOtherwise(scriptTokens, otherwiseToken)) {
				result.addAll(singletonFinding(CheckFindingAndAction.EMPTY_OTHERWISE, switchEntity));
			}
		}

		if (otherwiseAbsent) {
			result.addAll(singletonFinding(CheckFindingAndAction.ABSENT_OTHERWISE, switchEntity));
		}
		return result;
	}

	/**
	 * Matlab optionally supports only (multiple) comments within an
	 * {@code otherwise} statement. If only a comment is contained within the
	 * statement, it is not considered empty. This method searches for the first
	 * non-whitespace token occurring after the {@code otherwise} keyword. If it is
	 * an {@code end} token or no such token exists, the {@code otherwise} block is
	 * considered empty, else it contains a statement or a comment.
	 * 
	 * @return {@code true} if only whitespace tokens follow
	 *         {@code otherwiseToken} up to an end token or the end of the stream,
	 *         false otherwise.
	 */
	private static boolean isEmptyOtherwise(List<IToken> scriptTokens, IToken otherwiseToken) {
		// The entity token and the script token are matched by character offset; the precondition
		// fails if the two token lists were built from different texts.
		int otherwiseOffset = TokenStreamUtils.indexOfByOffset(scriptTokens, otherwiseToken.getOffset());
		Preconditions.checkArgument(otherwiseOffset > -1);

		for (int i = otherwiseOffset + 1; i < scriptTokens.size(); i++) {
			IToken token = scriptTokens.get(i);

			// An `end` found before any other non-whitespace token means the block is empty. This
			// is also true when the `end` closes the switch.
			if (token.getType() == ETokenType.END) {
				return true;
			}
			// Only whitespace is skipped, so a comment token counts as content and the block is
			// not empty.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.WHITESPACE) {
				continue;
			}
			return false;
		}
		// Running out of tokens without finding content also counts as empty.
		return true;
	}

	private PairList<ElementLocation, CheckFindingAndAction> singletonFinding(CheckFindingAndAction findingAndAction,
			ShallowEntity switchEntity) {
		// Falls back to the whole element when no text region can be built for the switch entity,
		// so a finding is always produced.
		Optional<TextRegionLocation> location = this.buildLocation().forEntity(switchEntity);
		if (location.isPresent()) {
			return PairList.from(location.get(), findingAndAction);
		} else {
			return PairList.from(this.buildLocation().forElement(), findingAndAction);
		}
	}

}
