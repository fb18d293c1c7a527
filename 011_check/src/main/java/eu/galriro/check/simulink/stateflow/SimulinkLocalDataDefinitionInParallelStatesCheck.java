package eu.galriro.check.simulink.stateflow;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.IStateflowElement;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Identifies variables with a limited visibility declared in Stateflow charts or states that should be restricted to
 * a single parallel state.
 */
@Check(id = "cqse.jmaab.jc_0722", languages = { ELanguage.SIMULINK })
public class SimulinkLocalDataDefinitionInParallelStatesCheck extends CheckImplementationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String LOCAL_DATA_SCOPE = "LOCAL_DATA";
	private static final String CHART_DECOMPOSITION_TYPE = "CHART";

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Declare the data so its scope is restricted to only one parallel state.");
	private static final String FINDING_MESSAGE = "The following variables are not restricted to one parallel state: {0}";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null || model.getStateflowMachine() == null) {
			return;
		}

		for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
			StateflowNode rootNode = createStateflowGraph(chart);
			rootNode.traverse(node -> checkVariablesDeclaredInNode(node, chart));
		}
	}

	/**
	 * Checks if the variable declared in the current node is either limited to one concurrent block but declared in the
	 * exclusive parent or if it's usage is limited to one concurrent blocks children.
	 */
	private void checkVariablesDeclaredInNode(StateflowNode declarationNode, StateflowChart chart) {
		// In case we find multiple problems with one variable, then it shall only appear once in the recommendation.
		Set<Variable> offendingVariables = new IdentityHashSet<>();
		for (Variable variable : declarationNode.declaredVariablesByName.values()) {
			if (variable.usages.isEmpty()) {
				// no usages, therefore no possibility of improvements
				continue;
			}

			// A variable used below exactly one parallel child can be moved into that child. Both
			// rules may match the same variable, and the identity set keeps it listed once.
			if (variable.isVariableReusedInExactlyOneParallelSubstate()) {
				offendingVariables.add(variable);
			}

			// An exclusive (OR_STATE) parent that shares data with parallel children is reported
			// even if several of those children use it.
			if (variable.isDeclaredInExclusiveStateAndReusedInChildParallelState()) {
				offendingVariables.add(variable);
			}
		}

		if (offendingVariables.isEmpty()) {
			return;
		}

		createFindingForOffendingVariables(buildFindingLocation(declarationNode, chart), offendingVariables);
	}

	/**
	 * Creates a single finding reporting all variables that are not or could not be restricted to a Parallel State.
	 */
	private void createFindingForOffendingVariables(QualifiedNameLocation findingLocation,
			Set<Variable> offendingVariables) {

		// Sorting by name keeps the variable list in the message stable across runs, since the
		// identity set has no order.
		List<Variable> offendingVariablesSorted = CollectionUtils.sort(offendingVariables);
		String offendingVariablesWithScopeTarget = offendingVariablesSorted.stream().map(
				variable -> MarkupUtils.formatAsSourceCode(variable.name + " -> " + getReducedScopeTarget(variable)))
				.collect(Collectors.joining(", "));

		buildFinding(MessageFormat.format(FINDING_MESSAGE, offendingVariablesWithScopeTarget), findingLocation)
				.addFindingProperties(RECOMMENDED_ACTION).createAndStore();

	}

	/**
	 * Determines the target to which the scope of the variable can be reduced. In case of only one used location the
	 * target is exactly this location, else it's the innermost direct parent of all variables.
	 */
	private static String getReducedScopeTarget(Variable variable) {
		// With a single usage the target is that usage node itself; with several, the common
		// ancestor search decides.
		if (variable.usages.size() == 1) {
			return variable.usages.stream().findAny().get().toString();
		} else {
			return findInnermostCommonAncestor(variable);
		}
	}

	/**
	 * Traverses the hierarchy to find the innermost parent who is direct parent to all usages of the given variable.
	 */
	private static String findInnermostCommonAncestor(Variable variable) {
		// The visitor descends from the declaring node and stops at the first node that holds some
		// usage in its subtree but not all of them; its parent is then the innermost node whose
		// subtree still covers every usage. A node that itself holds a usage is not among its own
		// transitive children, so such a node also triggers the stop.
		Optional<StateflowNode> innerMostCommonAncestor = variable.declarationNode.findFirst(node -> {
			Set<StateflowNode> transitiveChildren = node.getTransitiveChildren();
			if (variable.hasUsageInSubtree(node) && !transitiveChildren.containsAll(variable.usages)) {
				return Optional.of(node.parent);
			}
			return Optional.empty();
		});

		// Empty only if no visited node splits the usages, for example when the declaring node
		// itself is a usage, which its own transitive children never contain; "?" keeps the
		// message readable instead of failing the check.
		if (innerMostCommonAncestor.isEmpty()) {
			LOGGER.error("No common ancestor found for " + StringUtils.concat(
					variable.usages.stream().map(StateflowNode::toString).collect(Collectors.toList()), ", "));
			return "?";
		}

		return innerMostCommonAncestor.get().toString();
	}

	/**
	 * Sets the location of the finding depending on whether it is declared in the chart state or one of the child nodes
	 * of the chart.
	 */
	private QualifiedNameLocation buildFindingLocation(StateflowNode node, StateflowChart chart) {
		// The chart node refers to the chart, which is not a StateflowNodeBase, so it is located
		// by its Stateflow block instead of the cast below.
		if (node.reference.equals(chart)) {
			return buildLocation().forSimulinkBlock(chart.getStateflowBlock());
		} else {
			return buildLocation().forStateflowNode((StateflowNodeBase) node.reference);
		}
	}

	/**
	 * Transforms the current given Stateflow Chart into a Graph only containing of the properties, we need for this
	 * check. Specifically this means
	 * <ul>
	 * <li>We only record the child of another state to make traversing possible</li>
	 * <li>We record the declared and used variables of each node, so that we can figure out whether there is a problem
	 * or not, without traversing the declaring node</li>
	 * <li>We record the decomposition type of each node, so that we can quickly assess whether we need to take a deeper
	 * look at the children</li>
	 * </ul>
	 */
	private static StateflowNode createStateflowGraph(StateflowChart chart) {
		Map<StateflowDeclContainerBase<? extends IStateflowElement<?>>, StateflowNode> nodesByReference = new HashMap<>();

		// We create a chart node as our root node and base for all following creations.
		StateflowNode rootNode = new StateflowNode(chart);
		rootNode.setDeclaredVariables(getDeclaredVariableNames(chart));
		rootNode.setDecompositionType(CHART_DECOMPOSITION_TYPE);
		nodesByReference.put(chart, rootNode);

		// Because of the fact that States can be placed at any upper level we need to fetch every single node and
		// recreate the hierarchy
		List<StateflowNodeBase> nodes = StateflowUtils.listNodesRecursively(chart, false);
		for (StateflowNodeBase rawNode : nodes) {
			// Subviewer charts are skipped, so the node is attached to the node containing the subviewer
			StateflowNode parent = nodesByReference.get(getParentSkippingSubviewer(rawNode));
			StateflowNode stateflowNode = new StateflowNode(rawNode, parent);

			// Add data
			stateflowNode.setDeclaredVariables(getDeclaredVariableNames(rawNode));
			// Add usages
			stateflowNode.setUsedVariables(getUsedVariableNames(rawNode));
			// Remember the decomposition type
			stateflowNode.setDecompositionType(getDecompositionType(rawNode));

			nodesByReference.put(rawNode, stateflowNode);
			// Declared variables must already be set on the parent chain before a child resolves
			// its usages, which is why nodes are built in list order.
			parent.children.add(stateflowNode);
		}
		return rootNode;
	}

	private static IStateflowNodeContainer<?> getParentSkippingSubviewer(StateflowNodeBase rawNode) {
		IStateflowNodeContainer<?> parent = rawNode.getParent();
		// A subviewer chart gets no node of its own, so its contents attach to the container
		// holding the subviewer and resolve variables from there.
		if (parent instanceof StateflowChart && ((StateflowChart) parent).isSubviewer()) {
			return parent.getParent();
		} else {
			return parent;
		}
	}

	/**
	 * Fetches all variables declared in the Stateflow Node, which are having a LOCAL_DATA scope.
	 */
	private static Set<String> getDeclaredVariableNames(
			StateflowDeclContainerBase<? extends IStateflowElement<?>> rawNode) {
		// Only local-scope data is tracked. If a data object has no "scope" parameter, equals is
		// called on null and throws.
		return rawNode.getData().stream().filter(data -> data.getParameter("scope").equals(LOCAL_DATA_SCOPE))
				.map(StateflowDeclBase::getName).collect(Collectors.toSet());
	}

	/**
	 * Fetches the names of all used variables in the given StateflowNodeBase.
	 */
	private static Set<String> getUsedVariableNames(StateflowNodeBase node) {
		Set<String> variableNames = new HashSet<>();
		if (node instanceof StateflowState && !((StateflowState) node).isNoteBox()) {
			StateflowState state = (StateflowState) node;
			String label = state.getLabel();
			if (!StringUtils.isEmpty(label)) {
				variableNames.addAll(extractVariableNamesFromLabel(node, label));
			}
		}

		// Labels of both incoming and outgoing transitions are considered.
		Set<StateflowTransition> transitions = new HashSet<>(node.getInTransitions());
		transitions.addAll(node.getOutTransitions());

		for (StateflowTransition transition : transitions) {
			String label = transition.getLabel();
			if (StringUtils.isEmpty(label)) {
				continue;
			}

			variableNames.addAll(extractVariableNamesFromLabel(node, label));
		}

		return variableNames;
	}

	/**
	 * Splits the label into its individual code parts and returns all code parts identified as identifier. This is
	 * executed for either the reaction set or the condition.
	 */
	private static Set<String> extractVariableNamesFromLabel(StateflowNodeBase node, String label) {
		// Replace escaped newline, which are otherwise normal Matlab ignored Strings, but actually counted as code
		// piece
		List<IToken> tokens = ScannerUtils.getTokens(label.replace("\\n", "\n"), ELanguage.MATLAB,
				node.getStateflowId());
		// Every identifier token counts, including function names and keywords scanned as
		// identifiers. Names that match no declared variable are dropped later in
		// setUsedVariables.
		return tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).map(IToken::getText)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns the decomposition type of the given AST Node.
	 */
	private static String getDecompositionType(StateflowNodeBase rawNode) {
		return rawNode.getParameter("type");
	}

	/**
	 * Simple graph class used to resemble important Stateflow nodes
	 */
	private static class StateflowNode {

		/**
		 * Original node from which this node has been generated.
		 */
		private final StateflowDeclContainerBase<? extends IStateflowElement<?>> reference;
		private final StateflowNode parent;
		/**
		 * Possible types of the states and charts: {@code "OR_STATE"}, {@code "AND_STATE"}, {@code "FUNC_STATE"},
		 * {@code "GROUP_STATE"}, {@code "ITERATOR_STATE"}
		 * <p>
		 * For us the important one is {@code "AND_STATE"}, which represents a Parallel decomposition.
		 */
		private String decompositionType;
		private final Set<StateflowNode> children = new IdentityHashSet<>();
		// Lazily computed set of all descendants of this node
		private Set<StateflowNode> transitiveChildren = null;

		/**
		 * Variables with a local scope declared in this node
		 */
		private final Map<String, Variable> declaredVariablesByName = new HashMap<>();

		private StateflowNode(StateflowDeclContainerBase<? extends IStateflowElement<?>> reference) {
			this.reference = reference;
			this.parent = null;
		}

		private StateflowNode(StateflowDeclContainerBase<? extends IStateflowElement<?>> reference,
				StateflowNode parent) {
			this.reference = reference;
			this.parent = parent;
		}

		private void setDeclaredVariables(Set<String> variableNames) {
			variableNames.stream().map(variableName -> new Variable(variableName, this))
					.forEach(variable -> declaredVariablesByName.put(variable.name, variable));
		}

		private void setUsedVariables(Set<String> usedVariableNames) {
			for (String variableName : usedVariableNames) {
				// Lookup walks upward, so a usage binds to the nearest declaring node and inner
				// declarations shadow outer ones with the same name.
				Variable variable = getVariable(variableName);
				if (variable == null) {
					continue;
				}

				// If we are in a state, the usage is natural, in case we are in a list of transitions it is assumed to
				// be used in the parent node.
				if (this.reference instanceof StateflowState) {
					variable.usages.add(this);
				} else {
					variable.usages.add(this.parent);
				}
			}
		}

		private void setDecompositionType(String decompositionType) {
			this.decompositionType = decompositionType;
		}

		protected boolean isParallelType() {
			return "AND_STATE".equals(decompositionType);
		}

		/**
		 * Tries to get a variable if it's currently referenced by this node or upwards the hierarchy.
		 */
		private Variable getVariable(String variableName) {
			if (declaredVariablesByName.containsKey(variableName)) {
				return declaredVariablesByName.get(variableName);
			} else if (parent == null) {
				return null;
			} else {
				return parent.getVariable(variableName);
			}
		}

		/**
		 * Finds the first state, which returns a result when applying the given visitor method. Returns an empty object
		 * if no state fulfills this condition.
		 */
		private Optional<StateflowNode> findFirst(Function<StateflowNode, Optional<StateflowNode>> visitor) {
			// The search is pre-order and depth-first: the node itself is tested before any child,
			// and the first hit stops the whole search.
			Optional<StateflowNode> result = visitor.apply(this);
			if (result.isPresent()) {
				return result;
			}
			for (StateflowNode child : children) {
				result = child.findFirst(visitor);
				if (result.isPresent()) {
					return result;
				}
			}
			return Optional.empty();
		}

		/**
		 * The visitor always returns empty, so findFirst never stops early and every node is
		 * visited once.
		 */
		private void traverse(Consumer<StateflowNode> visitor) {
			findFirst(node -> {
				visitor.accept(node);
				return Optional.empty();
			});
		}

		@Override
		public String toString() {
			if (reference instanceof StateflowState) {
				return StateflowUtils.getStateName((StateflowState) reference);
			}
			if (reference instanceof StateflowChart) {
				return ((StateflowChart) reference).getName();
			} else {
				return "Unknown reference type";
			}
		}

		private Set<StateflowNode> getTransitiveChildren() {
			// The result is cached, which assumes the children are no longer modified once the
			// graph is built.
			if (transitiveChildren == null) {
				transitiveChildren = new HashSet<>();
				// Each visited node adds its own direct children, so the set covers all
				// descendants but never the node itself.
				traverse(node -> transitiveChildren.addAll(node.children));
			}

			return transitiveChildren;
		}

	}

	/**
	 * Simple class recording a declared variable and its usages.
	 */
	private static class Variable implements Comparable<Variable> {
		private final String name;
		private final StateflowNode declarationNode;
		private final Set<StateflowNode> usages = new IdentityHashSet<>();

		private Variable(String name, StateflowNode declarationNode) {
			this.name = name;
			this.declarationNode = declarationNode;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public int compareTo(Variable other) {
			return name.compareTo(other.name);
		}

		/**
		 * Verifies whether this variable is used in exactly one parallel block of its direct declaring state.
		 */
		private boolean isVariableReusedInExactlyOneParallelSubstate() {
			int usagesInParallelSubstates = 0;
			for (StateflowNode substate : declarationNode.children) {
				if (substate.isParallelType() && hasUsageInSubtree(substate)) {
					// Returns as soon as a second parallel child uses the variable, because then
					// it cannot be narrowed to one child.
					if (++usagesInParallelSubstates > 1) {
						return false;
					}
				}
			}
			return usagesInParallelSubstates == 1;
		}

		private boolean hasUsageInSubtree(StateflowNode node) {
			if (usages.contains(node)) {
				return true;
			}
			return !CollectionUtils.intersectionSet(node.getTransitiveChildren(), usages).isEmpty();
		}

		private boolean isDeclaredInExclusiveStateAndReusedInChildParallelState() {
			if (!"OR_STATE".equals(declarationNode.decompositionType)) {
				return false;
			}

			for (StateflowNode substate : declarationNode.children) {
				if (substate.isParallelType() && hasUsageInSubtree(substate)) {
					return true;
				}
			}
			return false;
		}
	}

}
