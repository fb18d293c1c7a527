/*
 * Selects the executables of C-like source and builds one control flow graph per executable.
 * Executables are METHOD entities with a body that are neither lambdas, listed non-executable
 * subtypes, nor nested in another method. Each graph comes from a fresh ControlFlowCreator that
 * applies the subclass's ordered rules from getRules, usually built with addDefaultRules plus
 * language-specific rules. Every graph is then given a single exit node.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.clike;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.ControlFlowCreator;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDataFlowHeuristic;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.BlockRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.BreakRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.CLikeIfRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.CLikeMethodRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.CLikeWhileRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.CaseLabelRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.ContinueRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.DoWhileRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.ForRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IgnoreRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.LabelRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.NestedFunctionRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.ReturnRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.SimpleStatementRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.SwitchRule;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.TryRule;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.ShallowEntityTypeMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.SimpleStatementMatcher;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.SubTypeMatcher;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base of the data flow heuristics of C-like languages: the executables are the methods with a body that are not
 * nested in other methods, and their graphs are built by the rules of {@link #getRules()}, of which
 * {@link #addDefaultRules(PairList)} adds those common to the C-like languages.
 */
public abstract class CLikeDataFlowHeuristicBase implements IDataFlowHeuristic {

	/** Matches classic for loops (and range-based ones in languages that use "for" for both). */
	protected static final IShallowEntityMatcher FOR_SUBTYPE = new SubTypeMatcher("for");

	/** Matches all case and default labels. */
	protected static final IShallowEntityMatcher ALL_CASE_LABELS = new SubTypeMatcher("case", "default");

	/** Matches case labels of switch statements. */
	protected static final IShallowEntityMatcher CASE_SUBTYPE_BELOW_SWITCH = entity -> "case".equals(
			entity.getSubtype()) && isBelowSwitch(entity);

	/** Matches default labels of switch statements. */
	protected static final IShallowEntityMatcher DEFAULT_SUBTYPE_BELOW_SWITCH = entity -> "default".equals(
			entity.getSubtype()) && isBelowSwitch(entity);

	/** Matches break statements. */
	protected static final IShallowEntityMatcher BREAK_SUBTYPE = new SimpleStatementMatcher("break");

	/** Matches return and throw statements. */
	protected static final IShallowEntityMatcher RETURN_OR_THROW_STATEMENTS = new SimpleStatementMatcher("return",
			"throw");

	/** Sub types of blocks, whose statements run once in a new scope (after a parenthesized header, if any). */
	private static final IShallowEntityMatcher BLOCK_SUBTYPES = new SubTypeMatcher("anonymous block", "synchronized",
			"lock", "using", "fixed", "checked", "unchecked", "unsafe", "with", "else", "else if", "catch",
			"finally");

	/** Sub types of methods that are no executables of their own. */
	private static final List<String> NON_EXECUTABLE_METHOD_SUBTYPES = List.of("block expression",
			"method declaration", "local function", "lambda expression");

	@Override
	public PairList<String, List<ShallowEntity>> extractExecutables(String uniformPath, List<ShallowEntity> entities) {
		PairList<String, List<ShallowEntity>> executables = new PairList<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Skipped are lambdas, the listed subtypes, methods without children and without own
			// end tokens, and any method with a METHOD ancestor. Since && binds tighter than ||,
			// the children and end-token checks form one clause.
			if (ShallowParsingUtils.isLambdaMethod(method) || NON_EXECUTABLE_METHOD_SUBTYPES.contains(
					method.getSubtype()) || !method.hasChildren() && method.ownEndTokens().isEmpty()
					|| ShallowEntityTraversalUtils.findParentEntity(method,
							parent -> parent.getType() == EShallowEntityType.METHOD).isPresent()) {
				continue;
			}
			String name = method.getName();
			if (name == null) {
				// Nameless methods get a name built from subtype and start offset: subtype S at
				// offset 120 yields "S@120".
				name = method.getSubtype() + "@" + method.getStartOffset();
			}
			// Each executable consists of exactly one method entity.
			executables.add(name, List.of(method));
		}
		return executables;
	}

	@Override
	public Optional<ControlFlowGraph> createControlFlow(List<ShallowEntity> executableEntities,
			String executableName, DataFlowContext context) throws SolmeRioException {
		// A new creator per executable keeps rule state from leaking between graphs; the shared
		// context supplies the synthetic nodes.
		ControlFlowCreator creator = new ControlFlowCreator(getRules(), context);
		IControlFlowRule.Result result = creator.transform(executableEntities);
		List<ControlFlowNode> exits = result.getExitNodes();
		ControlFlowNode exitNode;
		// A lone synthetic exit is reused only if it is not an assume node and not also the entry
		// node, so entry and exit stay distinct. Otherwise a new synthetic node receives a link
		// from every exit. For example, two return statements give two exits linked to one new
		// node. With no exits at all, the new exit node gets no incoming links.
		if (exits.size() == 1 && exits.get(0).isSynthetic() && !exits.get(0).isAssumeNode()
				&& exits.get(0) != result.getEntryNode()) {
			exitNode = exits.get(0);
		} else {
			exitNode = context.createSyntheticNode();
			for (ControlFlowNode exit : exits) {
				ControlFlowNode.link(exit, exitNode);
			}
		}
		// The result is always present; no case here yields an empty optional.
		return Optional.of(new ControlFlowGraph(result.getEntryNode(), exitNode, executableName, executableEntities,
				result.isInitializerCode()));
	}

	/** Returns the rules with their matchers, tried in order. */
	protected abstract PairList<IShallowEntityMatcher, IControlFlowRule> getRules();

	/** Appends the rules common to the C-like languages. */
	protected static void addDefaultRules(PairList<IShallowEntityMatcher, IControlFlowRule> rules) {
		// One method rule instance serves both top-level methods and, wrapped, local functions.
		CLikeMethodRule methodRule = new CLikeMethodRule();
		// Rules are tried in order, so the "local function" matcher comes before the general
		// METHOD matcher, which would also match local functions.
		rules.add(new SubTypeMatcher("local function"), new NestedFunctionRule(methodRule));
		rules.add(ShallowEntityTypeMatcher.METHOD_MATCHER, methodRule);
		rules.add(new SubTypeMatcher("if"), new CLikeIfRule());
		rules.add(new SubTypeMatcher("while"), new CLikeWhileRule());
		rules.add(new SubTypeMatcher("do"), new DoWhileRule());
		// The colon splits range-based for headers; foreach headers are split at the token with
		// text "in".
		rules.add(FOR_SUBTYPE, new ForRule(ETokenType.COLON));
		rules.add(new SubTypeMatcher("foreach"), new ForRule(ITokenMatcher.hasText("in")));
		rules.add(new SubTypeMatcher("switch"), new SwitchRule());
		// The case label rule gets matchers for case and default labels directly below a switch,
		// plus the break and return/throw matchers, since those statements end a label's
		// fall-through.
		rules.add(ALL_CASE_LABELS, new CaseLabelRule(true, CASE_SUBTYPE_BELOW_SWITCH, DEFAULT_SUBTYPE_BELOW_SWITCH,
				BREAK_SUBTYPE, RETURN_OR_THROW_STATEMENTS, "case", ":"));
		rules.add(new SubTypeMatcher("try"), new TryRule());
		rules.add(new SubTypeMatcher("label"), new LabelRule());
		// Return and throw share one rule, both leaving the executable's normal flow.
		rules.add(RETURN_OR_THROW_STATEMENTS, new ReturnRule());
		rules.add(BREAK_SUBTYPE, new BreakRule());
		rules.add(new SimpleStatementMatcher("continue"), new ContinueRule());
		rules.add(new SubTypeMatcher("empty statement"), new IgnoreRule());
		// Block subtypes must precede the statement matcher, which would otherwise also claim
		// them.
		rules.add(BLOCK_SUBTYPES, new BlockRule());
		// The catch-all for statements comes last, so any statement not matched above is treated
		// as a simple statement.
		rules.add(ShallowEntityTypeMatcher.STATEMENT_MATCHER, new SimpleStatementRule(true));
	}

	/** Returns whether the entity is directly within a switch statement. */
	private static boolean isBelowSwitch(ShallowEntity entity) {
		// Only the direct parent is checked: a case label nested deeper inside a switch does not
		// match.
		ShallowEntity parent = entity.getParent();
		return parent != null && "switch".equals(parent.getSubtype());
	}
}
