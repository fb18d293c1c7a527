package com.melnevo.index.report.coverage.bullseye;

import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.DataflowConfigurationParameters;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeEvent;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;

/**
 * This strategy parses Bullseye coverage reports using a control flow graph (CFG) based approach. It serves as an
 * improvement over the {@link BullseyeSimpleHeuristicStrategy}.
 */
public class BullseyeCFGStrategy extends BullseyeStrategyBase {

	/**
	 * mapping which can be used to translate from single tokens to their originating SE
	 */
	private Map<IToken, ShallowEntity> entityByLineAndOffset = new HashMap<>();

	private final BullseyeSimpleHeuristicStrategy fallbackStrategy;

	public BullseyeCFGStrategy(BullseyeReportHandler reportHandler, CoverageInfoRetriever lineCoverageInfoRetriever) {
		super(reportHandler, lineCoverageInfoRetriever);
		this.fallbackStrategy = new BullseyeSimpleHeuristicStrategy(reportHandler, lineCoverageInfoRetriever);
	}

	@Override
	protected void importCoverage(String file, String uniformPath, TokenElementInfo fileElement)
			throws SolmeRioException {
		Map<String, CfgConstructorResult> cfgConstructorResults = constructCFG(fileElement);
		CfgConstructorResult pathResult = cfgConstructorResults.get(uniformPath);
		// Falls back when the constructor produced no result for this path, or produced entities
		// but no graphs for them; a file with neither graphs nor entities is accepted and simply
		// imports nothing.
		if (pathResult == null || (pathResult.getGraphs().isEmpty() && !pathResult.getEntities().isEmpty())) {
			LOGGER.warn(String.format("No CFG for path '%s'. Falling back to old coverage heuristic.", uniformPath));
			fallbackStrategy.importCoverage(file, uniformPath, fileElement);
			return;
		}

		List<ControlFlowGraph> graphs = pathResult.getGraphs();
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		for (ControlFlowGraph graph : graphs) {
			try {
				// The token map is rebuilt for every graph and kept in a field, because
				// getEntityForNode and mapToShallowEntities read it while this graph is processed.
				entityByLineAndOffset = mapEntitiesByTokenValues(graph);
				processGraph(graph, file, lineCoverageInfo);
			} catch (Exception | AssertionError exception) {
				LOGGER.warn(
						String.format("Importing coverage for method '%s' in '%s' failed. Using fallback.",
								graph.getMethodName(), uniformPath), exception);
				LOGGER.debug(GraphDebuggingUtils.getDotString(graph.getRoot(), ControlFlowNode::getId,
						ControlFlowNode.LAMBDA_WALKER));
				fallbackStrategy.importCoverageForEntities(file, uniformPath, graph.getEntities());
			}
		}
	}

	/** Uses a new instance of {@link CFGConstructor} to construct the CFG for a list of scopes (files) */
	private static Map<String, CfgConstructorResult> constructCFG(TokenElementInfo scope) throws SolmeRioException {
		CFGConstructor cfgConstructor = new CFGConstructor(new DataflowConfigurationParameters());
		try {
			return cfgConstructor.compute(List.of(scope));
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
			throw new SolmeRioException(
					"Could not construct CFG for bullseye report parsing for scope: " + scope.getUniformPath(), e);
		}
	}

	/** Arbitrary entities may span multiple lines, while the mapping in Bullseye provide line based probe events. */
	private static Map<IToken, ShallowEntity> mapEntitiesByTokenValues(ControlFlowGraph graph) {
		List<ShallowEntity> selectedEntities = selectEntities(graph.getEntities());
		Map<IToken, ShallowEntity> result = new HashMap<>();

		for (ShallowEntity entity : selectedEntities) {
			entity.ownTokens().stream().flatMap(Collection::stream).forEach(token -> {
				// A token that several selected entities own stays with the first entity unless a
				// later one is the parent of the current owner, so a parent can take over a token
				// from its child but never the other way round.
				if (!result.containsKey(token) || entity.equals(result.get(token).getParent())) {
					// only override if the key is not in map already or
					// the current entity is a parent of the entity previously mapped to the token
					result.put(token, entity);
				}
			});
		}

		return result;
	}

	/**
	 * Processes the given CFG, starting with the root node, testing for probes at every CFG node and setting coverage
	 * information.
	 */
	private void processGraph(ControlFlowGraph graph, String file, LineCoverageInfo lineCoverageInfo) {
		// If no root entity has a probe with an event other than NONE, the method body is not
		// traversed at all; coverage is then only whatever the header probes set.
		if (!processMethodHeader(graph, file, lineCoverageInfo)) {
			return;
		}

		Set<ControlFlowNode> visitedGraphNodes = new HashSet<>();
		// as this is a LinkedList, this behaves like a queue: add() will add to the end of the list, pop() will
		// remove from the front of the list.
		Deque<ControlFlowNode> worklist = new LinkedList<>();
		worklist.add(graph.getRoot());

		while (!worklist.isEmpty()) {
			// LinkedList pop() removes from the front and add() appends at the end, so nodes are
			// handled breadth first from the root; the visited set below keeps loops in the CFG
			// from being traversed twice.
			ControlFlowNode work = worklist.pop();
			// A node reached along several paths is processed only on its first visit, so coverage
			// for a shared node comes from whichever path dequeues it first.
			if (!visitedGraphNodes.add(work)) {
				continue;
			}

			worklist.addAll(processGraphNode(lineCoverageInfo, file, work));
		}
	}

	/**
	 * Tries to mark the root entities of the graph as covered/not covered.
	 */
	private boolean processMethodHeader(ControlFlowGraph graph, String file, LineCoverageInfo lineCoverageInfo) {
		boolean hasCoveredRootEntity = false; // we also go on if we get a partially covered root entity, and in
		// multi method graphs
		for (ShallowEntity rootEntity : graph.getEntities()) {
			Probe probe = reportHandler.getProbe(file, rootEntity);
			if (probe != null) {
				// The flag reflects only the last root entity that had a probe, so in a
				// multi-method graph a later uncovered entity resets an earlier covered one.
				hasCoveredRootEntity = probe.getProbeEvent() != EProbeEvent.NONE;
				addLineCoverageWithProbe(rootEntity, probe, lineCoverageInfo);
			}
		}
		return hasCoveredRootEntity;
	}

	/**
	 * Tries to set the coverage information given Bullseye report info for the given graph node.
	 *
	 * @param coverageReceiver The coverage info receiver which shall be populated with data (the info for resource at
	 *                         hand).
	 * @param file             The name of the file at hand, as given in the Bullseye .xml File <source></source>
	 *                         attribute.
	 * @param node             The graph node in question we want to modify coverage information for.
	 * @return A list of subsequent nodes which we want to further modify coverage information for.
	 */
	private List<ControlFlowNode> processGraphNode(LineCoverageInfo coverageReceiver, String file,
			@NonNull ControlFlowNode node) {
		ShallowEntity entity = getEntityForNode(node);
		if (entity == null) {
			// Nodes without a mapped entity still pass the traversal on to their successors, so
			// synthetic or unmapped nodes never cut off the rest of the graph.
			return node.getSuccessors();
		}

		List<ControlFlowNode> proceedFrom = new ArrayList<>();

		Probe probe = reportHandler.getProbe(file, entity);
		// A probe with event NONE stops the traversal here, so nothing reachable only through this
		// node gets coverage from this walk.
		if (probe != null && probe.getProbeEvent() == EProbeEvent.NONE) {
			// nodes with the probe event 'NONE' will also not have children
			return proceedFrom;
		}

		// For unprobed non-conditional nodes, a block reported as not entered also stops the
		// traversal; a null answer means unknown and the traversal continues.
		if (probe == null && !node.isConditional()) {
			Boolean blockEntered = reportHandler.getBlockWasEntered(file, entity);
			if (blockEntered != null && !blockEntered) {
				return proceedFrom;
			}
		}

		List<ControlFlowNode> switchNodes = processSwitch(coverageReceiver, file, node, entity, probe);
		proceedFrom.addAll(switchNodes);
		List<ControlFlowNode> lambdaNodes = processLambdas(coverageReceiver, file, node);
		proceedFrom.addAll(lambdaNodes);
		return proceedFrom;
	}

	/** Processes all lambdas in a node and returns the next in-method nodes to traverse */
	private List<ControlFlowNode> processLambdas(LineCoverageInfo coverageReceiver, String file,
			@NonNull ControlFlowNode node) {
		if (node.hasLambdas()) {
			// Only lambdas whose header probe shows some execution contribute their root to the
			// worklist; lambda bodies are walked in the same traversal as the enclosing method.
			return node.getLambdas().stream()
					.filter(lambda -> processMethodHeader(lambda, file, coverageReceiver))
					.map(ControlFlowGraph::getRoot).toList();
		} else {
			return CollectionUtils.emptyList();
		}
	}

	/**
	 * Processes the switch coverage if it can process it, otherwise forwards it to the default processing.
	 *
	 * @return The returned list is non null
	 */
	private List<ControlFlowNode> processSwitch(LineCoverageInfo coverageReceiver, String file,
			@NonNull ControlFlowNode node, ShallowEntity entity, Probe probe) {
		// The switch check must come before the conditional check, since a switch head may also
		// count as conditional and would otherwise be treated as a yes/no branch.
		if (isSwitchHead(node)) {
			return handleSwitchGraphNode(node, entity, file, coverageReceiver);
		} else if (node.isConditional()) {
			return handleConditionalGraphNode(node, entity, probe, coverageReceiver);
		} else if (node.getSuccessors().size() > 1) {
			return handleMultiSuccessorNode(node, entity, probe, coverageReceiver);
		} else {
			return handleNonConditionalGraphNode(node, entity, probe, coverageReceiver);
		}
	}

	/**
	 * Set coverage if nodes have multiple successors and continues with all successors of such nodes. This is used
	 * for nodes which have many successors, but no conditions.
	 *
	 * @param node             The CFG node to be traversed.
	 * @param entity           The entity which corresponds to the CFG node, if existent.
	 * @param probe            The probe which corresponds to the entity, if existent.
	 * @param coverageReceiver The coverage info receiver.
	 * @return The resulting nodes to further visit for coverage.
	 */
	private static List<ControlFlowNode> handleMultiSuccessorNode(ControlFlowNode node, ShallowEntity entity,
			Probe probe, LineCoverageInfo coverageReceiver) {
		if (probe == null) {
			// Without a probe, having reached the node is taken as full decision coverage, which
			// getLineCoverageForDecision maps to FULLY_COVERED.
			probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
		}

		addLineCoverageWithProbe(entity, probe, coverageReceiver);

		return node.getSuccessors();
	}

	/**
	 * Process the switch probe .xml attributes and sets switch label coverage line information, if existent. To
	 * retrieve Bullseye's own switch label resource result information, the mapped entity is actually a different one,
	 * a subtype belonging to it.
	 *
	 * @param lineCoverageInfo The coverage info receiver of the resource result.
	 * @return The resulting nodes to further visit for coverage.
	 */
	private List<ControlFlowNode> handleSwitchGraphNode(ControlFlowNode switchNode, ShallowEntity switchEntity,
			String file, LineCoverageInfo lineCoverageInfo) {
		List<ControlFlowNode> proceedFrom = new ArrayList<>();

		CCSMAssert.isTrue(isSwitchHead(switchNode), "Assuming to be executed on a switch node");
		Map<ControlFlowNode, ShallowEntity> caseMapping = buildCaseMapping(switchNode, switchEntity);

		int numberOfCases = 0;
		int numberCoveredCases = 0;

		// Each successor is either a case target, which is counted and checked against its own
		// probe, or a successor with no case entity, which is traversed without being counted.
		for (int i = 0; i < switchNode.getSuccessors().size(); i++) {
			ControlFlowNode successorNode = switchNode.getSuccessors().get(i);
			// successors without a mapped case entity are not counted as cases
			ShallowEntity caseEntity = caseMapping.get(successorNode);

			boolean proceedInCase = true;

			if (caseEntity != null) {
				Probe caseProbe = reportHandler.getProbe(file, caseEntity);
				numberOfCases++;
				// there should be a probe for every case.
				if (caseProbe != null && caseProbe.getProbeEvent() == EProbeEvent.NONE) {
					addLineCoverageForEntityAndChilds(caseEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
					// A case whose probe reports NONE is marked uncovered together with all its
					// children, and its successor is not enqueued.
					proceedInCase = false;
				} else if (caseProbe != null) {
					numberCoveredCases++;
					addLineCoverageWithProbe(caseEntity, caseProbe, lineCoverageInfo);
				}
			}

			// synthetic successors and uncovered cases are not traversed further
			if (!successorNode.isSynthetic() && proceedInCase) {
				proceedFrom.add(successorNode);
			}
		}

		EProbeEvent event;
		// With 3 mapped cases of which 2 are covered, the switch gets TRUE, which shows as
		// partially covered; with 0 covered it is NONE, including the case where no successor
		// could be mapped at all.
		if (numberCoveredCases == 0) {
			event = EProbeEvent.NONE;
		} else if (numberCoveredCases < numberOfCases) {
			event = EProbeEvent.TRUE;
		} else {
			event = EProbeEvent.FULL;
		}
		addLineCoverageWithProbe(switchEntity, new Probe(switchEntity.getStartLine(), EProbeKind.DECISION, event),
				lineCoverageInfo);

		return proceedFrom;
	}

	/**
	 * Builds a 'mapping' Map<> that maps case bodies to their case entity. Therefore the returns value contains the
	 * CFG nodes as keys, that are linked to a case body. (thats why the switch has multiple successors).
	 */
	private Map<ControlFlowNode, ShallowEntity> buildCaseMapping(ControlFlowNode switchNode,
			ShallowEntity switchEntity) {
		CCSMAssert.isTrue(switchEntity.getSubtype().equals("switch"),
				String.format("Assuming given `switchEntity` to be a switch statement but is '%s': %s",
						switchEntity.getSubtype(), switchEntity));

		Map<ShallowEntity, ShallowEntity> hasCaseLabel = new HashMap<>();
		List<ShallowEntity> unassignedEntities = new ArrayList<>();
		// here we iterate reversed over children to mark children following a case label to be controlled
		// by the particular case label; a case label itself is mapped to the preceding case label
		for (int i = switchEntity.getChildren().size() - 1; i >= 0; i--) {
			ShallowEntity entity = switchEntity.getChildren().get(i);
			// case and default labels come as META subtypes
			if (entity.getType() == EShallowEntityType.META
					&& (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"))) {
				for (ShallowEntity unassigned : unassignedEntities) {
					hasCaseLabel.put(unassigned, entity);
				}
				unassignedEntities.clear();
			}
			// The label itself goes into the new unassigned list, so the next earlier label
			// becomes its predecessor; entities before the first label are never mapped.
			unassignedEntities.add(entity);
		}

		// This map contains all switch-case edges. With the Map<ShallowEntity, CaseLabel> we now know
		// where to point the map to the next case tree and where to propagate case entity coverage to
		// other children.
		Map<ControlFlowNode, ShallowEntity> result = getSwitchTargets(switchNode, switchEntity, hasCaseLabel);
		// getSwitchTargets only maps successors that start with a case body; this step adds the
		// synthetic nodes in front of them, such as shared fall-through targets.
		determineCaseNodesForPredecessors(switchNode.getSuccessors(), result, hasCaseLabel);
		return result;
	}

	/**
	 * "Propagate" up to nodes which are connected to a node which is mapped to a case entity so that the map is
	 * complete and connected (especially in multi-case-branch cases). Modifies {@code result}.
	 */
	private static void determineCaseNodesForPredecessors(List<ControlFlowNode> successors,
			Map<ControlFlowNode, ShallowEntity> result, Map<ShallowEntity, ShallowEntity> hasCaseLabel) {

		Deque<ControlFlowNode> worklist = new LinkedList<>(successors);

		while (!worklist.isEmpty()) {
			ControlFlowNode work = worklist.pop();

			// The walk stops at the switch head, so propagation never leaves the switch.
			if (isSwitchHead(work)) {
				continue;
			}

			ShallowEntity workCase = result.get(work);

			List<ControlFlowNode> predNodes = work.getPredecessors().stream()
					.filter(ControlFlowNode::isSynthetic).toList();
			// Only a node with exactly one synthetic predecessor is extended; with none or
			// several, that chain is not propagated further.
			if (workCase != null && predNodes.size() == 1) {
				// can currently handle only one 'path' from the first predecessor to the other
				// predecessors, so nodes with other synthetic predecessors are skipped
				ControlFlowNode predNode = predNodes.get(0);

				// The predecessor gets the label that precedes this case, which follows from how
				// buildCaseMapping chains the labels; the assertion fails if the case is the first
				// label and has no predecessor.
				ShallowEntity predCaseEntity = hasCaseLabel.get(workCase);
				CCSMAssert.isNotNull(predCaseEntity);
				result.put(predNode, predCaseEntity);
				worklist.add(predNode);
			}
		}
	}

	/** Determine explicit targets of the switch node. Produces a validation error when the token mapping fails. */
	private Map<ControlFlowNode, ShallowEntity> getSwitchTargets(ControlFlowNode switchNode, ShallowEntity switchEntity,
			Map<ShallowEntity, ShallowEntity> hasCaseLabel) {
		Map<ControlFlowNode, ShallowEntity> result = new HashMap<>();
		for (ControlFlowNode successor : switchNode.getSuccessors()) {
			// skip nodes without tokens and nodes whose first token lies beyond the end offset of the
			// current switch entity
			if (successor.getTokens().isEmpty() || switchEntity.getEndOffset() < successor.getTokens().get(0)
					.getOffset()) {
				continue;
			}

			ShallowEntity successorEntity = mapToSingleShallowEntityWithParentSubtype(successor, "switch");
			if (successorEntity == null) {
				continue;
			}

			ShallowEntity caseEntity = hasCaseLabel.get(successorEntity);
			if (caseEntity == null) {
				// switch children without a case label are ignored
				continue;
			}

			result.put(successor, caseEntity);
		}
		return result;
	}

	/**
	 * Finds a single shallow entity which a given tree can be mapped to. For nodes which represent CFG nodes including
	 * switch cases, there can be only one entity which has the tree as its own subtree. If that is violated, this
	 * method throws a respective exception.
	 *
	 * @param successor            The tree in form of a node. The node needs to have its token list initialized.
	 * @param expectedParentSubType The subtype which is expected to be equal to the parent subtype of the source
	 *                             shallow entity to which the node belong.
	 * @return The single matching entity, or null if no entity matches.
	 */
	private @Nullable ShallowEntity mapToSingleShallowEntityWithParentSubtype(ControlFlowNode successor,
			String expectedParentSubType) {
		Set<ShallowEntity> successorEntities = mapToShallowEntities(successor,
				entity -> entity.getParent() != null
						&& expectedParentSubType.equals(entity.getParent().getSubtype())
						// META entities (e.g. case labels) are excluded
						&& EShallowEntityType.META != entity.getType());
		// More than one matching entity means the tokens of one case node belong to several switch
		// children, which the case mapping cannot resolve; the assertion triggers the per-method
		// fallback.
		CCSMAssert.isTrue(successorEntities.size() <= 1,
				"Expecting the case tokens to match at most 1 shallow entity. Matched instead to "
						+ successorEntities.size() + " entities. Faulty node: " + successor);

		if (successorEntities.isEmpty()) {
			return null;
		}

		return successorEntities.iterator().next();
	}

	/** Maps tokens of a given cfg node to their mapped ShallowEntity objects */
	private @NonNull Set<ShallowEntity> mapToShallowEntities(ControlFlowNode node,
			Predicate<ShallowEntity> filterCondition) {
		return node.getTokens().stream()
				.map(entityByLineAndOffset::get)
				.filter(Objects::nonNull)
				.filter(filterCondition)
				.collect(Collectors.toSet());
	}

	private static boolean isSwitchHead(ControlFlowNode node) {
		// Only the first token is checked, so a node counts as a switch head only when it begins
		// with the switch keyword.
		return !node.getTokens().isEmpty() && node.getTokens().get(0).getType() == ETokenType.SWITCH;
	}

	private List<ControlFlowNode> handleConditionalGraphNode(ControlFlowNode node, ShallowEntity entity, Probe probe,
			LineCoverageInfo lineCoverageInfo) {
		if (probe == null) {
			// Without a probe the decision is assumed to have gone both ways, so both branches are
			// traversed.
			probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
		}

		addLineCoverageWithProbe(entity, probe, lineCoverageInfo);

		// we can assume this here if the graph is properly constructed to have the yes branch on top
		ControlFlowNode yesNode = node.getYesBranch();
		ShallowEntity yesEntity = getEntityForNode(yesNode);
		ControlFlowNode noNode = null;
		ShallowEntity noEntity = null;
		// A conditional with a single successor has no no-branch; noNode and noEntity then stay
		// null and collectNodes must handle null.
		if (node.getSuccessors().size() > 1) {
			noNode = node.getNoBranch();
			noEntity = getEntityForNode(noNode);
		}

		List<ControlFlowNode> proceedFrom = collectNodes(entity, probe, lineCoverageInfo, noEntity, yesNode, yesEntity,
				noNode);

		// successors beyond the first two are enqueued as well
		if (node.getSuccessors().size() > 2) {
			proceedFrom.addAll(node.getSuccessors().subList(2, node.getSuccessors().size()));
		}
		return proceedFrom;
	}

	/**
	 * This method populates the proceedFrom list with nodes we want to traverse next, involved in a conditional graph
	 * node.
	 */
	private static List<ControlFlowNode> collectNodes(ShallowEntity entity, Probe probe,
			LineCoverageInfo lineCoverageInfo, ShallowEntity noEntity, ControlFlowNode yesNode,
			ShallowEntity yesEntity, ControlFlowNode noNode) {
		List<ControlFlowNode> proceedFrom = new ArrayList<>();
		// TRUE marks the no side and any else as uncovered, FALSE marks the yes side uncovered and
		// the else covered, FULL keeps both sides, and NONE enqueues nothing.
		switch (probe.getProbeEvent()) {
			case TRUE -> {
				if (noEntity != null) {
					addLineCoverageForEntityAndChilds(noEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				}
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				proceedFrom.add(yesNode);
			}
			case FALSE -> {
				if (yesEntity != null) {
					addLineCoverageForEntityAndChilds(yesEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				}
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
				if (noNode != null) {
					proceedFrom.add(noNode);
				}
			}
			case FULL -> {
				proceedFrom.add(yesNode);
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
				if (noNode != null) {
					proceedFrom.add(noNode);
				}
			}
			case NONE -> {
			}
			default -> {
				LOGGER.error("Unexpected probe event for probe: {}", probe);
			}
		}
		return proceedFrom;
	}

	/**
	 * Looks ahead for an "else" entity which is not traversed through the CFG, but still has to be tracked given its
	 * corresponding parent if entity to keep sub entity coverage consistent.
	 */
	private static void handleElseEntity(ShallowEntity entity, LineCoverageInfo lineCoverageInfo,
			ELineCoverage lineCoverage) {
		ShallowEntity parentEntity = entity.getParent();
		if (parentEntity == null) {
			return; // with no parent no look-ahead can be used
		}

		ShallowEntity subsequentEntity = ShallowEntityTraversalUtils.getSubsequentEntity(entity);
		// Only an entity directly following with subtype "else" is touched, and only its own lines
		// are set, not its children's.
		if (subsequentEntity != null && subsequentEntity.getSubtype().equals("else")) {
			addLineCoverage(lineCoverageInfo, subsequentEntity, lineCoverage);
		}
	}

	/**
	 * Process a node that has no conditions. If a probe for that node exists, the probe decides about a full or no
	 * coverage. If the node has no probe, we cannot know more than "has been traversed" so we assign full coverage.
	 */
	private static List<ControlFlowNode> handleNonConditionalGraphNode(ControlFlowNode node, ShallowEntity entity,
			Probe probe, LineCoverageInfo lineCoverageInfo) {
		if (probe == null) {
			// With no probe, reaching the node at all is the only evidence, so the node is counted
			// as fully covered.
			addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
		} else {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe, entity));
		}
		return node.getSuccessors();
	}

	/** Gets shallow entity information for {@link ControlFlowNode}s. Null if not found */
	private @Nullable ShallowEntity getEntityForNode(ControlFlowNode node) {
		if (node.getTokens().isEmpty()) {
			return null;
		}
		IToken token = node.getTokens().get(0);
		return entityByLineAndOffset.get(token);
	}

	/**
	 * Determine the line coverage statistic by the probe event. As bullseye does attribute a decision event to specific
	 * points in the source file (i.e. condition) and only gives the condition as a line number it is impossible to
	 * match the conditional evaluation to a token. As we already have combined all coverage information into a simple
	 * true/false value, we can now map TRUE/FALSE evaluation decisions to a partially coverage event and ignore how
	 * often each event was triggered and from where.
	 */
	private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
		ELineCoverage coverage;
		switch (decisionProbe.getProbeEvent()) {
			// Bullseye reports a decision per line, so one outcome seen on its own cannot be tied
			// to a token and counts as partial coverage; NONE and any other event count as not
			// covered.
			case TRUE, FALSE -> coverage = ELineCoverage.PARTIALLY_COVERED;
			case FULL -> coverage = ELineCoverage.FULLY_COVERED;
			default -> coverage = ELineCoverage.NOT_COVERED;
		}
		return coverage;
	}

	/**
	 * Sets the given coverage on the entity and, recursively, on all of its child entities.
	 *
	 * @param entity           The entity whose coverage, and that of all its children, shall be set.
	 * @param lineCoverageInfo The line coverage info to set the coverage information on.
	 * @param lineCoverage     The coverage event information to set on the entity and its children.
	 */
	private static void addLineCoverageForEntityAndChilds(@NonNull ShallowEntity entity,
			LineCoverageInfo lineCoverageInfo, ELineCoverage lineCoverage) {
		addLineCoverage(lineCoverageInfo, entity, lineCoverage);
		// Recursion follows the entity tree, so very deep nesting costs one stack frame per level.
		for (ShallowEntity childEntity : entity.getChildren()) {
			addLineCoverageForEntityAndChilds(childEntity, lineCoverageInfo, lineCoverage);
		}
	}

	private static void addLineCoverageWithProbe(ShallowEntity entity, Probe probe,
			LineCoverageInfo coverageReceiver) {
		// Probe kinds other than the three handled here set no coverage at all.
		if (probe.getProbeKind() == EProbeKind.FUNCTION) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe, entity));
		} else if (probe.getProbeKind() == EProbeKind.DECISION) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForDecision(probe));
		} else if (probe.getProbeKind() == EProbeKind.SWITCH_LABEL) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe, entity));
		}
	}
}
