/*
 * Turns token elements into shallow entities and builds one control flow graph for each valid
 * executable they contain. For C#, ABAP and Java, the tokens are filtered, rewritten by the
 * configured patterns for that language, optionally preprocessed and then parsed here. Other
 * languages reuse the entities the element already holds. getControlFlowGraphs asks a language
 * heuristic for executables and drops those with preprocessor conditions or incomplete parses. It
 * then builds the graphs in order, passing each graph's global variable definitions into the
 * contexts of later executables. Graphs that share nodes with their lambda graphs are discarded,
 * and initializer graphs are placed at the front of the result.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowContext;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.IDataFlowHeuristic;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Constructs control flow graphs for all analyzable code elements in a given
 * {@link TokenElementInfo}.
 */
public class CFGConstructor {

	/** Start of preprocessor condition tokens. */
	private static final String[] PREPROCESSOR_CONDITION_PREFIXES = { "#if", "#else",
			"#endif" };

	/** Configuration parameters for data flow analysis. */
	private final DataflowConfigurationParameters configuration;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a new {@link CFGConstructor} instance. */
	public CFGConstructor(DataflowConfigurationParameters configuration) {
		this.configuration = configuration;
	}

	/**
	 * Computes all CFGs and {@link ShallowEntity}s for each element in a given
	 * {@link TokenElementInfo}.
	 *
	 * @param elements
	 *            the {@link TokenElementInfo}s to compute control flow graphs and
	 *            {@link ShallowEntity}s for.
	 * @return a {@link Map} from uniform paths to {@link CfgConstructorResult}s.
	 * @throws SolmeRioException
	 *             if the code parsing fails for some element.
	 */
	public Map<String, CfgConstructorResult> compute(List<TokenElementInfo> elements)
			throws SolmeRioException {
		// Holds one entry per uniform path. A later element with the same path replaces the
		// earlier one, and elements in unsupported languages are stored with a null value.
		Map<String, CfgConstructorResult> result = new HashMap<>();
		for (TokenElementInfo element : elements) {
			result.put(element.getUniformPath(), computeCfgForElement(element));
		}
		return result;
	}

	/**
	 * Computes all CFGs and {@link ShallowEntity}s for a given element
	 * {@link TokenElementInfo}.
	 *
	 * @param element
	 *            the {@link TokenElementInfo} to compute control flow graphs and
	 * 		{@link ShallowEntity}s for.
	 * @return a {@link CfgConstructorResult} containing the constructed control flow graphs and
	 * 		{@link ShallowEntity}s.
	 * @throws SolmeRioException
	 *             if the code parsing fails for some element.
	 */
	public CfgConstructorResult computeCfgForElement(TokenElementInfo element)
			throws SolmeRioException {
		// The language needs both a shallow parser and a data flow heuristic. If either is
		// missing, null is returned instead of an exception, so callers must handle a null result.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())
				|| !DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return null;
		}

		List<ShallowEntity> entities;
		// These three languages are reparsed from raw tokens with their own preprocessing. All
		// other languages reuse the element's entities, which still carry preprocessor tokens.
		if (EnumSet.of(ELanguage.CS, ELanguage.ABAP, ELanguage.JAVA).contains(element.getLanguage())) {
			entities = parseWithOwnPreprocessing(element);
		} else {
			entities = element.getShallowEntitiesWithPreprocessorTokens();
		}

		List<ControlFlowGraph> graphs = getControlFlowGraphs(element.getLanguage(),
				element.getUniformPath(), entities);

		return new CfgConstructorResult(entities, graphs);
	}

	/** Parses the given {@link TokenElementInfo} with custom preprocessing. */
	private List<ShallowEntity> parseWithOwnPreprocessing(TokenElementInfo element)
			throws SolmeRioException {
		List<IToken> tokens = element.getTokens();

		// drop all preprocessor directives except the conditions (#if, #else, #endif)
		List<IToken> filteredTokens = new ArrayList<>();
		// Condition directives pass the filter so that containsPreprocessorConditions can later
		// find them inside an executable and skip it. All other directives are removed before
		// parsing.
		for (IToken token : tokens) {
			if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE
					|| isPreprocessorConditionToken(token)) {
				filteredTokens.add(token);
			}
		}

		// Only transformations configured for this element's language apply, and the transformed
		// stream replaces the filtered list.
		List<TokenStreamTransformationPattern> tokenTransformations = CollectionUtils.filter(
				configuration.getTokenTransformations(), trans -> trans.getLanguage() == element.getLanguage());
		filteredTokens = TokenStreamTransformationPattern.applyPatterns(filteredTokens,
				tokenTransformations);

		try {
			// A local preprocessor is optional for each language. When there is none, the
			// transformed tokens go straight to the parser.
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(element.getLanguage());
			if (preprocessor.isPresent()) {
				filteredTokens = preprocessor.get().preprocess(
						element.getUniformPath(), filteredTokens);
			}
			return ShallowParserFactory.createParser(element.getLanguage())
					.parseTopLevel(filteredTokens);
		} catch (ShallowParserException e) {
			// Parser failures are wrapped together with the element's path, so a caller can log
			// the failure and skip just this element.
			throw new SolmeRioException("Shallow parsing element "
					+ element.getUniformPath() + " failed", e);
		}
	}

	/**
	 * Computes control flow graphs for all methods in the {@link TokenElementInfo}.
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language,
			String uniformPath, List<ShallowEntity> entities)
			throws SolmeRioException {
		IDataFlowHeuristic heuristic = DataFlowHeuristicFactory.createDataFlowHeuristic(language);
		// This set is shared by all executables of the file and grows as graphs are built. Each
		// executable therefore sees only the global variables defined by graphs created before it,
		// and changing the loop order changes the data flow contexts.
		Set<VariableWrite> fileScopeVariables = new HashSet<>();
		PairList<String, List<ShallowEntity>> executables = filterValidExecutables(
				heuristic.extractExecutables(uniformPath, entities), uniformPath);

		List<ControlFlowGraph> graphs = new ArrayList<>();
		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);
			Optional<ControlFlowGraph> graph = createGraph(language, uniformPath,
					entities, heuristic, fileScopeVariables, executableEntities,
					executableName);
			if (graph.isPresent()) {
				// A graph with a node that also belongs to a nested lambda graph is logged and
				// dropped. Its global variables are not added to the file scope.
				if (graphSharesNodesWithNestedOrLamdaGraphs(graph.get())) {
					LOGGER.error("Control flow graph creation failed for method {} in {}:{}. CFG is linked to inner CFGs. Skipping this method.",
							executableName, uniformPath, executableEntities.getFirst().getStartLine());
					continue;
				}

				fileScopeVariables.addAll(graph.get().getDefinedGlobalVariables());
				insertCfgIntoGraphs(graphs, graph.get());
			}
		}
		return graphs;
	}

	/**
	 * Returns whether any node is reachable both in the given graph and in one of
	 * its (transitively) nested lambda graphs, i.e. whether a node belongs to more
	 * than one of these graphs.
	 */
	private static boolean graphSharesNodesWithNestedOrLamdaGraphs(ControlFlowGraph outerGraph) {
		// Records the graph under which each node was first listed. ArrayDeque.addAll appends at
		// the tail and pop takes from the head, so graphs are visited breadth-first.
		Map<ControlFlowNode, ControlFlowGraph> nodeToGraphMap = new HashMap<>();
		Deque<ControlFlowGraph> cfgsToProcess = new ArrayDeque<>(List.of(outerGraph));
		Set<ControlFlowGraph> seenGraphs = new HashSet<>();
		while (!cfgsToProcess.isEmpty()) {
			ControlFlowGraph graph = cfgsToProcess.pop();
			// A lambda graph reachable through several nodes is scanned only once.
			if (!seenGraphs.add(graph)) {
				continue;
			}

			for (ControlFlowNode node : graph.listDepthFirst()) {
				cfgsToProcess.addAll(node.getLambdas());
				// Example: node n listed by outer graph G is mapped to G. When lambda graph L
				// later lists n too, the stored G differs from L and the method returns true. A
				// node listed twice by the same graph is not a conflict.
				if (nodeToGraphMap.containsKey(node) && nodeToGraphMap.get(node) != graph) {
					return true;
				}
				nodeToGraphMap.put(node, graph);
			}
		}
		return false;
	}

	/**
	 * Keeps the heuristic's executables in order and logs and drops those whose entities contain a
	 * preprocessor condition token or an incomplete entity. The condition check runs first, so an
	 * executable with both problems is reported as containing conditions.
	 */
	private static PairList<String, List<ShallowEntity>> filterValidExecutables(
			PairList<String, List<ShallowEntity>> executables, String uniformPath) {
		PairList<String, List<ShallowEntity>> result = new PairList<>();
		for (int i = 0; i < executables.size(); i++) {
			String executableName = executables.getFirst(i);
			List<ShallowEntity> executableEntities = executables.getSecond(i);

			if (containsPreprocessorConditions(executableEntities)) {
				LOGGER.info(
						"Ignoring method " + executableName + " in file " + uniformPath
								+ " because it contains preprocessor conditions");
			} else if (containsIncompleteEntities(executableEntities)) {
				LOGGER.warn(
						"Ignoring method " + executableName + " in file " + uniformPath
								+ " because it could not be parsed correctly.");
			} else {
				result.add(executableName, executableEntities);
			}
		}
		return result;
	}

	/**
	 * Builds one executable's graph with a fresh context seeded from fileScopeVariables, then
	 * copies the context's infinite loop nodes onto the graph. Ordinary exceptions and assertion
	 * errors are logged and give an empty result, so the remaining executables still get graphs.
	 * Stack overflow and out-of-memory errors are rethrown, wrapped in an Error that names the
	 * function and path.
	 */
	private static Optional<ControlFlowGraph> createGraph(ELanguage language, String uniformPath, List<ShallowEntity> entities,
													IDataFlowHeuristic heuristic, Set<VariableWrite> fileScopeVariables,
													List<ShallowEntity> executableEntities, String executableName) throws Error {
		String messagePrefix = "Error while processing " + executableName + " in " + uniformPath + ": ";
		try {
			DataFlowContext context = createDataFlowContext(uniformPath, entities,
					language, fileScopeVariables);
			Optional<ControlFlowGraph> graph = heuristic.createControlFlow(executableEntities, executableName, context);
			graph.ifPresent(controlFlowGraph -> controlFlowGraph.setInfiniteLoopNodes(context.getInfiniteLoopNodes()));
			return graph;
		} catch (Exception e) {
			LOGGER.error(messagePrefix + "An error occurred while trying to construct a CFG for function '"
					+ executableName + "' in element " + uniformPath + ". This function will "
					+ "" + "be ignored. Exception message: " + e.getMessage(), e);
		} catch (StackOverflowError | OutOfMemoryError e) {
			throw new Error("Memory Error while computing CFG for function '" + executableName
					+ "' in element " + uniformPath, e);
		} catch (AssertionError e) {
			LOGGER.error(messagePrefix + "Assertion error while computing CFG for function '" + executableName + "' in element " + uniformPath, e);
		}

		return Optional.empty();
	}

	private static void insertCfgIntoGraphs(List<ControlFlowGraph> graphs,
			ControlFlowGraph graph) {
		if (graph.isInitializerCode()) {
			graphs.add(0, graph);
		} else {
			graphs.add(graph);
		}
	}

	private static DataFlowContext createDataFlowContext(String uniformPath,
			List<ShallowEntity> entities, ELanguage language,
			Set<VariableWrite> fileScopeVariables) throws SolmeRioException {
		// Registers the changed variable of every write collected so far as a file-scope variable
		// in the context's def-use heuristic.
		DataFlowContext context = new DataFlowContext(uniformPath, language, entities);
		for (VariableWrite variable : fileScopeVariables) {
			context.getDefUseHeuristic().addToFileScope(variable.getChangedVariable());
		}
		return context;
	}

	private static boolean containsIncompleteEntities(List<ShallowEntity> entities) {
		// An executable counts as incomplete when the traversal utility finds any incomplete
		// entity among its entities.
		return ShallowEntityTraversalUtils.findIncompleteEntity(entities) != null;
	}

	private static boolean containsPreprocessorConditions(List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			// Scans every token each entity includes, so a condition anywhere inside the
			// executable excludes it.
			for (IToken token : entity.includedTokens()) {
				if (isPreprocessorConditionToken(token)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isPreprocessorConditionToken(IToken token) {
		// Matches on the prefix of the directive text: "#ifdef" and "#ifndef" match "#if", while
		// "#elif" starts with none of the three prefixes. Tokens of any other type never match.
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& StringUtils.startsWithOneOf(token.getText(),
						PREPROCESSOR_CONDITION_PREFIXES);
	}
}
