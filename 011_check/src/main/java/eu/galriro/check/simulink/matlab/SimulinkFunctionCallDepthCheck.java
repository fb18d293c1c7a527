/*
 * Reports MATLAB code whose chain of nested calls, starting at the first function defined in a
 * script, is longer than a configurable limit. Each script of a MATLAB function block, and the
 * script of each Stateflow MATLAB function, is shallow-parsed. For every defined function, the
 * names it calls are collected with two token patterns into a map. `findDeepFunctionCallDepth`
 * walks all cycle-free call paths from the entry function and returns the longest one that exceeds
 * the limit. That path is reported with the arrow-joined chain added to the shared static property
 * list.
 */
package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Checks the depth of nested function calls in the MATLAB code of Simulink models.
 */
@Check(id = "cqse.maab.na_0017", languages = ELanguage.SIMULINK)
public class SimulinkFunctionCallDepthCheck extends CheckImplementationBase {

	/**
	 * Static list that every finding receives; `execute` and `checkFunctionCallDepth` add
	 * properties to it before findings are built.
	 */
	private static final FindingPropertyList PROPERTIES = FindingPropertyList
			.singleton("Recommended Action", "Reduce the number of (nested) function calls in the block below the configured threshold.");

	/**
	 * Paths counting more functions than this, entry function included, are reported; with the
	 * default 3, a path `main->a->b->c` of four functions is reported.
	 */
	@CheckOption(name = "Maximum function call depth", description = "Maximum allowed number of function call levels.")
	private int maximumFunctionCallDepth = 3;

	/**
	 * Matches any identifier followed by `(` anywhere in a statement and captures the name in
	 * group 1. Because indexing looks the same, indexed variables are captured as well.
	 */
	private static final TokenPattern FUNCTION_CALL_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(ETokenType.LPAREN);

	/**
	 * Command syntax such as `hold on`: two identifiers, where group 1 captures the first as the
	 * called name.
	 */
	private static final TokenPattern COMMAND_SYNTAX_CALL_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(ETokenType.IDENTIFIER);

	private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

	@Override
	public void execute() throws CheckException {

		// The configured depth is added on each run, before any finding of this file is built.
		PROPERTIES.addProperty("Max. configured call depth", maximumFunctionCallDepth);

		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);

		if (model == null) {
			return;
		}

		for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {

			// A block can hold several scripts; each is checked on its own under the block's
			// location, so one block may yield several findings.
			for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
				checkFunctionCallDepth(script, context.buildLocation().forSimulinkBlock(block));
			}
		}

		for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {

			String script = StateflowUtils.extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);

			checkFunctionCallDepth(script, context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
		}
	}

	private void checkFunctionCallDepth(String script, QualifiedNameLocation findingLocation) {

		List<ShallowEntity> entities = matlabParser.parseTopLevel(script, context.getUniformPath());
		List<ShallowEntity> functions = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD);

		// A script that defines no functions has no entry point and produces no finding.
		if (functions.isEmpty()) {
			return;
		}

		// Keyed by function name; if a name is defined twice, the later definition's call list
		// replaces the earlier one.
		Map<String, List<String>> callMap = new HashMap<>();

		for (ShallowEntity method : functions) {

			List<String> calledMethods = getCalledMethodNames(method);
			callMap.put(method.getName(), calledMethods);
		}

		// The first function listed is treated as the entry point; functions reachable only from
		// others are never the start of a path.
		List<String> deepFunctionCallTrace = findDeepFunctionCallDepth(callMap, functions.get(0).getName(),
				maximumFunctionCallDepth);

		if (!deepFunctionCallTrace.isEmpty()) {

			// For example, [main, a, b, c] becomes "main->a->b->c", and the message reads
			// "Function call depth of 4".
			String functionList = String.join("->", deepFunctionCallTrace);

			PROPERTIES.addProperty("Function Call Stack", functionList);

			buildFinding("Function call depth of " + deepFunctionCallTrace.size(), findingLocation)
					.addFindingProperties(PROPERTIES).createAndStore();
		}
	}

	@VisibleForTesting
	static List<String> findDeepFunctionCallDepth(Map<String, List<String>> callMap, String mainFunctionName,
			int maximumFunctionCallDepth) {

		// Stays empty unless some path exceeds the limit; an empty result means no finding.
		List<String> deepestCall = CollectionUtils.emptyList();

		// Paths are popped from the head and appended at the tail, so the search is breadth-first
		// and shorter paths are handled before longer ones.
		Deque<List<String>> stacksToExplore = new ArrayDeque<>();
		stacksToExplore.add(Collections.singletonList(mainFunctionName));

		while (!stacksToExplore.isEmpty()) {

			List<String> stack = stacksToExplore.pop();
			String lastFunction = CollectionUtils.getLast(stack);

			// A copy, so that `removeAll` below leaves the map's lists intact. Names not defined
			// in the script have no entry; they extend a path by one level and end it.
			List<String> calledFunctions = new ArrayList<>(callMap.getOrDefault(lastFunction, Collections.emptyList()));
			// Dropping every function already on the path cuts recursion. For example, with `a`
			// calling `b` and `b` calling `a`, the path [a, b] has no callees left and ends there.
			calledFunctions.removeAll(stack);

			// A path replaces the result only when it is longer than both the limit and the
			// current result, so among equal lengths the first one found is kept.
			int maximumCallSize = Math.max(maximumFunctionCallDepth, deepestCall.size());

			// Only complete paths, where nothing further is called, are candidates. With a limit
			// of 3, the path [main, a, b, c] with `c` calling nothing has size 4 and is recorded.
			if (calledFunctions.isEmpty() && stack.size() > maximumCallSize) {
				deepestCall = new ArrayList<>(stack);
			}

			// Each callee gets its own copy of the path; a name called twice is explored twice.
			for (String calledFunction : calledFunctions) {

				ArrayList<String> newStack = new ArrayList<>(stack);
				newStack.add(calledFunction);
				stacksToExplore.add(newStack);
			}
		}

		return deepestCall;
	}

	private static List<String> getCalledMethodNames(ShallowEntity method) {
		List<String> calledMethods = new ArrayList<>();

		// Every statement is scanned with both patterns, so a name may be collected more than
		// once.
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT)) {
			List<TokenPatternMatch> matches = FUNCTION_CALL_PATTERN.findAll(statement.includedTokens());

			for(TokenPatternMatch match: matches){
				String calledMethodName = match.groupString(1);
				calledMethods.add(calledMethodName);
			}

			// Command syntax is tested only at the start of a statement, where such a call can
			// begin.
			TokenPatternMatch match = COMMAND_SYNTAX_CALL_PATTERN.matchAtStartOf(statement.includedTokens());

			if(match != null){
				String calledMethodName = match.groupString(1);
				calledMethods.add(calledMethodName);
			}
		}

		return calledMethods;
	}

}
