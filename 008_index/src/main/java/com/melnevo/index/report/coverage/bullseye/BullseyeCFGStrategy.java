package com.melnevo.index.report.coverage.bullseye;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.CfgConstructorResult;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeEvent;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayDeque;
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

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A strategy for mapping Bullseye coverage on our shallow entities based on a CFG obtained by our dataflow heuristics.
 */
public class BullseyeCFGStrategy extends BullseyeStrategyBase {

	private Map<IToken, ShallowEntity> entityByLineAndOffset = new HashMap<>();
	private final BullseyeSimpleHeuristicStrategy fallbackStrategy;

	/** Constructor. */
	public BullseyeCFGStrategy(BullseyeReportHandler reportHandler,
							   CoverageInfoRetriever lineCoverageInfoRetriever) {
		super(reportHandler, lineCoverageInfoRetriever);
		fallbackStrategy = new BullseyeSimpleHeuristicStrategy(reportHandler, lineCoverageInfoRetriever);
	}

	@Override
	protected void importCoverage(String file, String uniformPath, TokenElementInfo fileElement,
								  CompactLines coverableLines) throws SolmeRioException {
		Map<String, CfgConstructorResult> cfgConstructorResults = constructCFG(fileElement);
		CfgConstructorResult pathResult = cfgConstructorResults.get(uniformPath);
		// A file that has entities but no graphs cannot be mapped via the CFG. A file with neither
		// entities nor graphs, as returned for unsupported languages, goes on and only has its
		// coverable lines set.
		if (pathResult == null || (pathResult.getGraphs().isEmpty() && !pathResult.getEntities().isEmpty())) {
			LOGGER.warn(String.format("No CFG for path '%s'. Falling back to old coverage heuristic.", uniformPath));
			fallbackStrategy.importCoverage(file, uniformPath, fileElement, coverableLines);
			return;
		}
		List<ControlFlowGraph> graphs = pathResult.getGraphs();

		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
		lineCoverageInfo.setCoverableLines(coverableLines);

		// Must be rebuilt before graphs are processed, since node-to-entity lookups in every
		// handler read this map.
		this.entityByLineAndOffset = mapEntitiesByTokenValues(fileElement);
		for (ControlFlowGraph graph : graphs) {
			try {
				processGraph(graph, file, lineCoverageInfo);
			} catch (Exception | AssertionError exception) {
				LOGGER.debug(GraphDebuggingUtils.getDotString(graph.getRoot(), ControlFlowNode::getId, ControlFlowNode.LAMBDA_WALKER));
				if (!EFeatureToggle.DISABLE_BULLSEYE_COVERAGE_FALLBACK.isEnabled()) {
					LOGGER.warn(String.format("Importing coverage for method '%s' in '%s' failed. Using fallback.",
							graph.getMethodName(), uniformPath), exception);
					fallbackStrategy.importCoverageForEntities(file, uniformPath, graph.getEntities());
				} else {
					LOGGER.warn(String.format("Importing coverage for method '%s' in '%s' failed. Skipping.",
							graph.getMethodName(), uniformPath), exception);
				}
			}
		}
	}

	private static Map<String, CfgConstructorResult> constructCFG(TokenElementInfo element) throws SolmeRioException {
		try {
			// An unsupported language yields an empty result instead of an error, so it never
			// reaches the fallback check as a missing path.
			if (!ShallowParserFactory.supportsLanguage(element.getLanguage())
					|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
				return Map.of(element.getUniformPath(), new CfgConstructorResult(List.of(), List.of()));
			}
			List<ShallowEntity> entities = element.getShallowEntitiesWithPreprocessorTokens();
			List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(
					element.getLanguage(), element.getUniformPath(), entities, true);
			return Map.of(element.getUniformPath(), new CfgConstructorResult(entities, graphs));
		} catch (SolmeRioException e) {
			LOGGER.error(e.toString(), e);
			throw new SolmeRioException(
					"Could not construct CFG for bullseye report parsing for element: " + element.getUniformPath(), e);
		}
	}

	private static Map<IToken, ShallowEntity> mapEntitiesByTokenValues(TokenElementInfo tokenElementInfo) {
		List<ShallowEntity> selectedEntities = selectEntities(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());
		HashMap<IToken, ShallowEntity> result = new HashMap<>();
		for (ShallowEntity entity : selectedEntities) {
			entity.ownTokens().stream()
					.flatMap(Collection::stream)
					.forEach(token -> {
						// a token already mapped to the parent entity is reassigned to the child entity
						if (!result.containsKey(token) || entity.equals(result.get(token).getParent())) {
							result.put(token, entity);
						}
					});
		}
		return result;
	}

	private void processGraph(ControlFlowGraph graph, String file, LineCoverageInfo lineCoverageInfo) {
		if (!processMethodHeader(graph, file, lineCoverageInfo)) {
			// abort if method header is not executed
			return;
		}

		Set<ControlFlowNode> visitedGraphNodes = new HashSet<>();
		Deque<ControlFlowNode> worklist = new LinkedList<>();
		worklist.add(graph.getRoot());
		while (!worklist.isEmpty()) {
			ControlFlowNode work = worklist.pop();
			// The visited set keeps loops and shared successors from being processed twice, which
			// would also add line coverage twice.
			if (visitedGraphNodes.add(work)) {
				worklist.addAll(processGraphNode(lineCoverageInfo, file, work));
			}
		}
	}

	/** Adds coverage for the root entities and determines whether the method header was covered. */
	private boolean processMethodHeader(ControlFlowGraph graph, String file, LineCoverageInfo lineCoverageInfo) {
		boolean hasCoveredRootEntity = false;
		for (ShallowEntity rootEntity : graph.getEntities()) {
			Probe probe = reportHandler.getProbe(file, rootEntity);
			if (probe != null) {
				// Each probed root entity overwrites the flag, so the result reflects the last
				// root entity that has a probe, not any of them. It stays false if no root entity
				// has a probe.
				hasCoveredRootEntity = probe.getProbeEvent() != EProbeEvent.NONE;
				addLineCoverageWithProbe(rootEntity, probe, lineCoverageInfo);
			}
		}
		return hasCoveredRootEntity;
	}

	/** Process a single graph node. */
	private List<ControlFlowNode> processGraphNode(LineCoverageInfo coverageReceiver, String file, @NonNull ControlFlowNode node) {
		ShallowEntity entity = getEntityForNode(node);
		if (entity == null) {
			// Nodes without an entity are passed through to their successors
			return node.getSuccessors();
		}

		List<ControlFlowNode> proceedFrom = new ArrayList<>();

		Probe probe = reportHandler.getProbe(file, entity);
		if (probe != null && probe.getProbeEvent() == EProbeEvent.NONE) {
			// The entity was not executed, so none of its successors are processed
			return proceedFrom;
		}

		// Conditional nodes without a probe skip this check and are treated as fully covered in
		// the conditional handler.
		if (probe == null && !node.isConditional()) {
			/*
			We have a non-conditional CFG node, but the shallow entity did not obtain a probe from Bullseye.
			In this case, we can check for Bullseye's event that shows whether the specific block was entered or
			whether the statement was not covered.
			 */
			Boolean blockEntered = reportHandler.getBlockWasEntered(file, entity);
			// A null answer means there is no block event, so processing continues as if the block
			// was entered.
			if (blockEntered != null && !blockEntered) {
				// abort processing branch if the given entity does not seem to have entered its AST
				return proceedFrom;
			}
		}

		List<ControlFlowNode> switchNodes = processSwitch(coverageReceiver, file, node, entity, probe);
		proceedFrom.addAll(switchNodes);

		List<ControlFlowNode> lambdaNodes = processLambdas(coverageReceiver, file, node);
		proceedFrom.addAll(lambdaNodes);

		return proceedFrom;
	}

	/** If the node has lambdas, process them. The definition head of the lambda will be added to the resulting worklist,
	 * if we have evidence that it was covered. Otherwise, the lambda node is skipped.
	 * */
	private List<ControlFlowNode> processLambdas(LineCoverageInfo coverageReceiver, String file, @NonNull ControlFlowNode node) {
		if (node.hasLambdas()) {
			return node.getLambdas().stream()
					.filter(lambda -> processMethodHeader(lambda, file, coverageReceiver))
					.map(ControlFlowGraph::getRoot)
					.toList();
		}
		return CollectionUtils.emptyList();
	}

	/**
	 * Switch heads are checked first because they may also count as conditional or have several
	 * successors.
	 */
	private List<ControlFlowNode> processSwitch(LineCoverageInfo coverageReceiver, String file, @NonNull ControlFlowNode node, ShallowEntity entity, Probe probe) {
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

	private static List<ControlFlowNode> handleMultiSuccessorNode(ControlFlowNode node, ShallowEntity entity, Probe probe, LineCoverageInfo coverageReceiver) {
		// We have a node with multiple successors, this is a CFG node such as a loop (while, for, ...) or try statements.
		// If we know that the node has a probe from Bullseye, we use this. Otherwise, we map it to a fully covered DECISION node.
		if (probe == null) {
			// A synthetic FULL decision assumes every branch ran, because the node itself was
			// reached.
			probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
		}
		addLineCoverageWithProbe(entity, probe, coverageReceiver);
		return node.getSuccessors();
	}

	/**
	 * Returns the list of successor {@link ControlFlowNode}s to proceed from.
	 */
	private List<ControlFlowNode> handleSwitchGraphNode(
			ControlFlowNode switchNode,
			ShallowEntity switchEntity,
			String file,
			LineCoverageInfo lineCoverageInfo) {
		List<ControlFlowNode> proceedFrom = new ArrayList<>();
		CCSMAssert.isTrue(isSwitchHead(switchNode), "Assuming to be executed on a switch node");

		Map<ControlFlowNode, ShallowEntity> caseMapping = buildCaseMapping(switchNode, switchEntity);

		int numberOfCases = 0;
		int numberCoveredCases = 0;

		// An implicit default is detected only when a switch label probe sits on the switch's
		// closing line.
		Probe implicitDefaultProbe = reportHandler.getProbeAtLine(file, switchEntity.getEndLine());
		boolean hasImplicitDefault =
				implicitDefaultProbe != null && implicitDefaultProbe.getProbeKind() == EProbeKind.SWITCH_LABEL;
		boolean implicitDefaultWasHit =
				hasImplicitDefault && implicitDefaultProbe.getProbeEvent() != EProbeEvent.NONE;
		for (int i = 0; i < switchNode.getSuccessors().size(); ++i) {
			ControlFlowNode successorNode = switchNode.getSuccessors().get(i);
			ShallowEntity caseEntity = caseMapping.get(successorNode);
			boolean proceedInCase = true;
			if (caseEntity != null) {
				Probe caseProbe = reportHandler.getProbe(file, caseEntity);
				++numberOfCases;
				if (caseProbe != null && caseProbe.getProbeEvent() == EProbeEvent.NONE) {
					addLineCoverage(lineCoverageInfo, caseEntity, ELineCoverage.NOT_COVERED);
					proceedInCase = false;
				} else if (caseProbe != null) {
					++numberCoveredCases;
					addLineCoverageWithProbe(caseEntity, caseProbe, lineCoverageInfo);
				}
			} else if (!implicitDefaultWasHit) {
				// If we don't have a case entity with an event, and the implicit default wasn't taken anyway
				proceedInCase = false;
			}
			if (proceedInCase) {
				proceedFrom.add(successorNode);
			}
		}

		EProbeEvent event;
		// Example: 3 cases with 2 covered and no implicit default give TRUE (partial); 3 of 3
		// covered give FULL; none covered and the default not hit give NONE.
		if (numberCoveredCases == 0 && !implicitDefaultWasHit) {
			event = EProbeEvent.NONE;
		} else if (numberCoveredCases >= numberOfCases && (!hasImplicitDefault || implicitDefaultWasHit)) {
			event = EProbeEvent.FULL;
		} else {
			event = EProbeEvent.TRUE;
		}
		addLineCoverageWithProbe(switchEntity,
				new Probe(switchEntity.getStartLine(), EProbeKind.DECISION, event),
				lineCoverageInfo);

		return proceedFrom;
	}

	/**
	 * Establishes a mapping between CFG successor nodes to their corresponding shallow entities.
	 * This is used to determine the successors of the switch header.
	 * This is established by mapping the last nodes of chains of synthetic non-assume nodes.
	 *
	 * There can be many case entities and shallow entities which fall-through to/from each other.
	 */
	private Map<ControlFlowNode, ShallowEntity> buildCaseMapping(ControlFlowNode switchNode, ShallowEntity switchEntity) {
		CCSMAssert.isTrue(switchEntity.getSubtype().equals("switch"), "Assuming given `switchEntity` to be a switch statement but is '" + switchEntity.getSubtype() + "': " + switchEntity);
		ListMultimap<ShallowEntity, ShallowEntity> reachedViaSwitchLabelsInOrder = computeReachedViaSwitchLabelsInOrder(switchEntity);

		Map<ControlFlowNode, ShallowEntity> lastReachingNodesToFirstEntityMap =
				mapFirstBlockEntityToControlFlowNode(switchNode, switchEntity, reachedViaSwitchLabelsInOrder.keySet());
		Set<ControlFlowNode> caseChainSynthetics = computeCaseChainSynthetics(switchNode);

		return mapSwitchLabelsToReachedControlFlowNodes(caseChainSynthetics, reachedViaSwitchLabelsInOrder, lastReachingNodesToFirstEntityMap);
	}

	/**
	 * Maps each first non-label entity of a case block in the given {@code switchEntity} to the switch labels that
	 * reach it, in source order.
	 */
	private static @NonNull ListMultimap<ShallowEntity, ShallowEntity> computeReachedViaSwitchLabelsInOrder(ShallowEntity switchEntity) {
		LinkedListMultimap<ShallowEntity, ShallowEntity> multimap = LinkedListMultimap.create();

		boolean lastWasSwitchLabel = false;
		ShallowEntity lastNonSwitchLabelEntity = null;
		List<ShallowEntity> switchLabels = new LinkedList<>();

		// We iterate in reverse order as for example in the following code:
		// case a:
		// case b:
		//		printf("hello");
		//		break;
		//
		// both "case a" and "case b" lead to the statement "printf(hello);".
		for (int i = switchEntity.getChildren().size() - 1; i >= 0; --i) {
			ShallowEntity childEntity = switchEntity.getChildren().get(i);
			if (isControlFlowNeutralEntity(childEntity)) {
				continue;
			}

			if (isSwitchLabel(childEntity)) {
				lastWasSwitchLabel = true;
				switchLabels.addFirst(childEntity);
			}

			// Labels are gathered in reverse and flushed onto the block entity they precede.
			// Example: children [case a, case b, stmt1, break, case c, stmt2] yield stmt2 -> [case
			// c] when "break" is reached, and stmt1 -> [case a, case b] at index 0. A switch whose
			// first non-neutral child is a label flushes at index 0 with whatever entity followed
			// it.
			if (i == 0 || (lastWasSwitchLabel && !isSwitchLabel(childEntity))) {
				// Fails if the last non-neutral child is a label, since no block entity follows it
				// yet.
				CCSMAssert.isNotNull(lastNonSwitchLabelEntity, "Expecting the `lastNonSwitchLabelEntity` to be non-null.");
				multimap.putAll(lastNonSwitchLabelEntity, switchLabels);
				switchLabels.clear();
			}

			// Only non-label entities become the target for labels seen earlier in the reverse
			// walk, so the entity stored is the first statement of its case block.
			if (!isSwitchLabel(childEntity)) {
				lastWasSwitchLabel = false;
				lastNonSwitchLabelEntity = childEntity;
			}
		}
		return multimap;
	}

	private static boolean isControlFlowNeutralEntity(ShallowEntity childEntity) {
		return childEntity.getSubtype().equals("attribute annotation") ||
				(childEntity.getSubtype().equals("anonymous block") && childEntity.getChildren().isEmpty());
	}

	private static boolean isSwitchLabel(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"));
	}

	/**
	 * Maps the given {@code switchLabelNodeToReachedEntityMapping} to their corresponding switch case labels.
	 */
	private static Map<ControlFlowNode, ShallowEntity> mapSwitchLabelsToReachedControlFlowNodes(
			Set<ControlFlowNode> caseChainSynthetics,
			ListMultimap<ShallowEntity, ShallowEntity> reachedViaSwitchLabelsInOrder,
			Map<ControlFlowNode, ShallowEntity> switchLabelNodeToReachedEntityMapping) {
		Map<ControlFlowNode, ShallowEntity> result = new HashMap<>(switchLabelNodeToReachedEntityMapping);
		for (Map.Entry<ControlFlowNode, ShallowEntity> reachedBlock : switchLabelNodeToReachedEntityMapping.entrySet()) {
			List<ControlFlowNode> nodesAfterSwitchHeadToBody = getNodesFromSwitchHeadToCaseBody(reachedBlock.getKey(), caseChainSynthetics);
			ShallowEntity firstBlockEntity = switchLabelNodeToReachedEntityMapping.get(reachedBlock.getKey());
			List<ShallowEntity> caseEntities = reachedViaSwitchLabelsInOrder.get(firstBlockEntity);
			// Each label reaching a block must match exactly one node in the synthetic chain
			// before that block; a mismatch means the CFG and the shallow entities disagree on how
			// labels are laid out.
			CCSMAssert.isTrue(nodesAfterSwitchHeadToBody.size() == caseEntities.size(),
					"We expect one case transition, starting from the switch head, to the first code block of the case.");

			// Pair up the nodes that lead to the case code block and the case entities that reach this code block.
			CollectionUtils.zipAsStream(nodesAfterSwitchHeadToBody, caseEntities)
					.forEach(pair -> result.put(pair.getFirst(), pair.getSecond()));
		}
		return result;
	}

	private static List<ControlFlowNode> getNodesFromSwitchHeadToCaseBody(ControlFlowNode firstNodeInCaseBlock,
																		  Set<ControlFlowNode> caseChainSynthetics) {
		List<ControlFlowNode> result = new LinkedList<>();
		result.add(firstNodeInCaseBlock);
		Set<ControlFlowNode> visited = new HashSet<>();
		ControlFlowNode currentCaseNode = firstNodeInCaseBlock;
		while (true) {
			ControlFlowNode nextCaseNode = null;
			// Walks backwards from the first node of a case body through the synthetic label
			// chain, prepending each step, so the list runs from the switch head to the body in
			// source order. The visited set stops the loop if predecessors form a cycle.
			for (ControlFlowNode predecessor : currentCaseNode.getPredecessors()) {
				if (caseChainSynthetics.contains(predecessor) && visited.add(predecessor)) {
					nextCaseNode = predecessor;
					break;
				}
			}
			if (nextCaseNode == null) {
				return result;
			} else {
				currentCaseNode = nextCaseNode;
				result.addFirst(currentCaseNode);
			}
		}
	}

	/**
	 * Computes the set of case chain so far: non-ASSUME synthetic nodes reachable from the switch head via other such
	 * nodes. These are used to build up the mapping between switch head successors to the switch label CFG nodes.
	 */
	private static Set<ControlFlowNode> computeCaseChainSynthetics(ControlFlowNode switchHead) {
		Set<ControlFlowNode> result = new HashSet<>();

		Deque<ControlFlowNode> worklist = new ArrayDeque<>();
		pushSyntheticSuccessors(switchHead, worklist);

		while (!worklist.isEmpty()) {
			ControlFlowNode current = worklist.pop();
			if (!result.add(current)) {
				continue;
			}
			pushSyntheticSuccessors(current, worklist);
		}

		return result;
	}

	private static void pushSyntheticSuccessors(ControlFlowNode node, Deque<ControlFlowNode> worklist) {
		for (ControlFlowNode successor : node.getSuccessors()) {
			if (isNonAssumeSynthetic(successor)) {
				worklist.push(successor);
			}
		}
	}

	private static boolean isNonAssumeSynthetic(ControlFlowNode node) {
		return node.isSynthetic() && !node.isAssumeNode();
	}

	/**
	 * Finds the first blocks of the switch case labels by traversing all successors of the switch head and mapping
	 * them to case shallow entities
	 */
	private Map<ControlFlowNode, ShallowEntity> mapFirstBlockEntityToControlFlowNode(ControlFlowNode switchNode,
																					 ShallowEntity switchEntity,
																					 Set<ShallowEntity> switchCaseBlockStartEntities) {
		Map<ControlFlowNode, ShallowEntity> result = new HashMap<>();
		for (ControlFlowNode successor : switchNode.getSuccessors()) {
			// Successors starting after the switch's end offset are the exit path, not a case
			// body.
			if (successor.getTokens().isEmpty() || switchEntity.getEndOffset() < successor.getTokens().getFirst().getOffset()) {
				// Don't consider the successor if it is outside the switch scope
				continue;
			}
			// Labels are excluded so a node is matched to the statement entity that begins the
			// case block.
			ShallowEntity successorEntity = mapToSingleShallowEntityWithParentSubtype(successor, "switch");

			if (successorEntity == null || !switchCaseBlockStartEntities.contains(successorEntity)) {
				continue;
			}

			result.put(successor, successorEntity);
		}
		return result;
	}

	private @Nullable ShallowEntity mapToSingleShallowEntityWithParentSubtype(
			ControlFlowNode successor,
			String expectedParentSubType) {
		Set<ShallowEntity> successorEntities =
				mapToShallowEntities(successor, e -> e.getParent() != null
						&& expectedParentSubType.equals(e.getParent().getSubtype())
						&& !isSwitchLabel(e));
		// More than one match means the node's tokens span several sibling entities, and the case
		// cannot be chosen unambiguously.
		CCSMAssert.isTrue(successorEntities.size() <= 1, "Expecting the case tokens to match at most 1 shallow entity. " +
				"Matched instead to " + successorEntities.size() + " entities. Faulty node: " + successor);
		if (successorEntities.isEmpty()) {
			return null;
		}
		return successorEntities.iterator().next();
	}

	private @NonNull Set<ShallowEntity> mapToShallowEntities(ControlFlowNode node, Predicate<ShallowEntity> filterCondition) {
		return node.getTokens().stream()
				.map(entityByLineAndOffset::get)
				.filter(Objects::nonNull)
				.filter(filterCondition)
				.collect(Collectors.toSet());
	}

	private static boolean isSwitchHead(ControlFlowNode node) {
		return !node.getTokens().isEmpty() && node.getTokens().getFirst().getType() == ETokenType.SWITCH;
	}

	private List<ControlFlowNode> handleConditionalGraphNode
			(ControlFlowNode node,
			 ShallowEntity entity,
			 Probe probe,
			 LineCoverageInfo lineCoverageInfo) {
		if (probe == null) {
			// There was no bullseye coverage found for this entity. But, the entity was executed before
			probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
		}
		addLineCoverageWithProbe(entity, probe, lineCoverageInfo);

		ControlFlowNode yesNode = node.getYesBranch();
		ShallowEntity yesEntity = getEntityForNode(yesNode);

		ControlFlowNode noNode = null;
		ShallowEntity noEntity = null;
		// A conditional with a single successor has no else path, so noNode stays null and the
		// FALSE and FULL events add only the yes branch, or nothing for FALSE.
		if (node.getSuccessors().size() > 1) {
			noNode = node.getNoBranch();
			noEntity = getEntityForNode(noNode);
		}

		List<ControlFlowNode> proceedFrom = collectNodes(entity, probe, lineCoverageInfo, noEntity, yesNode, yesEntity, noNode);

		// Successors from index 2 on are followed regardless of the probe event, even NONE.
		if (node.getSuccessors().size() > 2) {
			// special case: We have other successors than just the yes/no relation. These would otherwise never be
			// processed, so they are always added to the worklist.
			proceedFrom.addAll(node.getSuccessors().subList(2, node.getSuccessors().size()));
		}

		return proceedFrom;
	}

	private static List<ControlFlowNode> collectNodes(ShallowEntity entity, Probe probe, LineCoverageInfo lineCoverageInfo, ShallowEntity
			noEntity, ControlFlowNode yesNode, ShallowEntity yesEntity, ControlFlowNode noNode) {
		List<ControlFlowNode> proceedFrom = new ArrayList<>();
		switch (probe.getProbeEvent()) {
			case TRUE: {
				// The untaken branch and all nested entities are marked not covered, because its
				// statements are never visited in the worklist.
				if (noEntity != null) {
					addLineCoverageForEntityAndChildren(noEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				}
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				proceedFrom.add(yesNode);

				break;
			}
			case FALSE:
				if (yesEntity != null) {
					addLineCoverageForEntityAndChildren(yesEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
				}
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
				if (noNode != null) {
					proceedFrom.add(noNode);
				}
				break;
			case FULL: {
				proceedFrom.add(yesNode);
				handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
				if (noNode != null) {
					proceedFrom.add(noNode);
				}
				break;
			}
			// Unreachable in practice, since processGraphNode already returns before this point
			// for NONE probes.
			case NONE:
				// intentionally no action to abort branch
				break;
			default:
				LOGGER.error("Unexpected probe event for probe: {}", probe);
				break;
		}
		return proceedFrom;
	}

	private static void handleElseEntity(ShallowEntity entity, LineCoverageInfo lineCoverageInfo, ELineCoverage lineCoverage) {
		ShallowEntity parentEntity = entity.getParent();
		if (parentEntity == null) {
			return;
		}
		ShallowEntity subsequentEntity = ShallowEntityTraversalUtils.getSubsequentEntity(entity);
		// Only an "else" directly after the entity is handled; other following siblings are left
		// untouched.
		if (subsequentEntity != null && subsequentEntity.getSubtype().equals("else")) {
			// The else block is its own entity, so its coverage is set separately here
			addLineCoverage(lineCoverageInfo, subsequentEntity, lineCoverage);
		}
	}


	/**
	 * Adds line coverage for a node without branching and passes the control flow on to all its successors.
	 */
	private static List<ControlFlowNode> handleNonConditionalGraphNode
	(ControlFlowNode node,
	 ShallowEntity entity,
	 Probe probe,
	 LineCoverageInfo lineCoverageInfo) {

		// if no probe found simply add line coverage for this specific statement
		if (probe == null) {
			// With no probe, being reached in the walk is taken as evidence of execution.
			addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
		} else {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe));
		}

		return node.getSuccessors();
	}

	private @Nullable ShallowEntity getEntityForNode(ControlFlowNode node) {
		// Tokenless nodes, such as synthetic ones, have no entity and are passed through by the
		// caller.
		if (node.getTokens().isEmpty()) {
			return null;
		}
		IToken token = node.getTokens().getFirst();
		return entityByLineAndOffset.get(token);
	}

	private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
		ELineCoverage coverage;
		switch (decisionProbe.getProbeEvent()) {
			case TRUE: // intended fallthrough
			case FALSE:
				coverage = ELineCoverage.PARTIALLY_COVERED;
				break;
			case FULL:
				coverage = ELineCoverage.FULLY_COVERED;
				break;
			// NONE and any unexpected event map to not covered.
			default:
				coverage = ELineCoverage.NOT_COVERED;
				break;
		}
		return coverage;
	}

	private static void addLineCoverageForEntityAndChildren(@NonNull ShallowEntity entity,
															LineCoverageInfo lineCoverageInfo,
															ELineCoverage lineCoverage) {
		addLineCoverage(lineCoverageInfo, entity, lineCoverage);
		for (ShallowEntity childEntity : entity.getChildren()) {
			addLineCoverageForEntityAndChildren(childEntity, lineCoverageInfo, lineCoverage);
		}
	}

	private static void addLineCoverageWithProbe(ShallowEntity entity, Probe probe, LineCoverageInfo coverageReceiver) {
		// we add line coverage for this entity depending on the kind of the probe
		if (probe.getProbeKind() == EProbeKind.FUNCTION) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe));
		} else if (probe.getProbeKind() == EProbeKind.DECISION) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForDecision(probe));
		} else if (probe.getProbeKind() == EProbeKind.SWITCH_LABEL) {
			addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe));
		}
	}
}
