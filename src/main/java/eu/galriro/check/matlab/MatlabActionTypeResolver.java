package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkBus;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkEnumeratedType;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.builder.SimulinkSignal;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.IStateflowElement;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * The syntax tree of a piece of MATLAB action code (a Stateflow state action, a transition label part or a MATLAB
 * function) together with the inference of the data types of its expressions. Names are resolved, in this order,
 * against the Stateflow data visible from the code's state or transition (inherited types of chart inputs and
 * outputs come from the resolved port types of the Stateflow block), against the variables assigned in the code
 * itself and against the entries of the data dictionaries. Types follow the MATLAB rules (numeric literals are
 * {@code double}, {@code double} combined with another type yields the other type, ...); a type that cannot be
 * determined is reported as {@value #UNKNOWN_TYPE}.
 */
public class MatlabActionTypeResolver {

	/** The root node of code without statements. */
	public static final MatlabActionAstNode EMPTY_ROOT_NODE = new MatlabActionAstNode(
			EMatlabActionEntityType.STATEMENT_LIST, List.of(), List.of());

	/** The type of expressions whose type cannot be determined. */
	private static final String UNKNOWN_TYPE = "Unknown";

	/** The type reported by the Simulink type resolution for unconnected ports. */
	private static final String NOT_CONNECTED_TYPE = "NOT_CONNECTED";

	/** The logical type. */
	private static final String BOOLEAN_TYPE = "boolean";

	/** The default numeric type of MATLAB. */
	private static final String DOUBLE_TYPE = "double";

	/** The Stateflow scope of chart inputs. */
	private static final String INPUT_SCOPE = "INPUT_DATA";

	/** The Stateflow scope of chart outputs. */
	private static final String OUTPUT_SCOPE = "OUTPUT_DATA";

	/** The functions converting their argument to the type of their name. */
	private static final Set<String> CAST_FUNCTIONS = Set.of("double", "single", "half", "int8", "uint8", "int16",
			"uint16", "int32", "uint32", "int64", "uint64", "boolean", "logical");

	/** The functions (and Stateflow operators) returning a logical value. */
	private static final Set<String> LOGICAL_FUNCTIONS = Set.of("and", "or", "not", "xor", "all", "any", "isempty",
			"isequal", "islogical", "isnan", "isinf", "isfinite", "isreal", "ischar", "isnumeric", "in", "after",
			"before", "at", "every", "hasChanged", "hasChangedFrom", "hasChangedTo");

	/** The functions whose result has the type of their (combined) arguments. */
	private static final Set<String> TYPE_PRESERVING_FUNCTIONS = Set.of("abs", "min", "max", "floor", "ceil",
			"round", "fix", "sign", "sum", "bitand", "bitor", "bitxor", "bitshift", "bitcmp", "bitset", "swapbytes");

	/** The root node of the code. */
	private final MatlabActionAstNode rootNode;

	/** The innermost Stateflow element whose data is visible to the code, or {@code null}. */
	private final @Nullable IStateflowElement<?> scope;

	/** The data types resolved for the model. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** The data dictionaries of the model. */
	private final List<SimulinkDataDictionary> dataDictionaries;

	/**
	 * The types of the variables assigned in the code (from their first assignment with known type), computed on
	 * first use.
	 */
	private @Nullable Map<String, String> localVariableTypes;

	/** Constructor. */
	private MatlabActionTypeResolver(MatlabActionAstNode rootNode, @Nullable IStateflowElement<?> scope,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries) {
		this.rootNode = rootNode;
		this.scope = scope;
		this.resolvedDataTypes = resolvedDataTypes;
		this.dataDictionaries = dataDictionaries;
	}

	/** Parses action code of the given state (e.g. an entry action). */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		return new MatlabActionTypeResolver(parseToRoot(tokens), state, resolvedDataTypes, dataDictionaries);
	}

	/** Parses a part (condition, actions) of the label of the given transition. */
	public static MatlabActionTypeResolver from(List<IToken> tokens, StateflowTransition transition,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		IStateflowElement<?> scope = transition.getParent();
		if (scope == null) {
			scope = transition.accessChart();
		}
		return new MatlabActionTypeResolver(parseToRoot(tokens), scope, resolvedDataTypes, dataDictionaries);
	}

	/**
	 * Parses the script of a MATLAB function state and returns one resolver per function defined in it (the root
	 * being the {@link EMatlabActionEntityType#FUNCTION_DEFINITION}), or one for the whole script if it defines no
	 * function. An empty script gives an empty list.
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionNode(StateflowState state,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		String script = StateflowUtils.extractMatlabScriptFromStateflowState(state);
		MatlabActionAstNode root = parseToRoot(ScannerUtils.getTokens(script, ELanguage.MATLAB,
				state.buildQualifiedName()));
		if (root == EMPTY_ROOT_NODE) {
			return List.of();
		}
		List<MatlabActionAstNode> functions = MatlabActionAstUtils.listNodesOfEntityTypeRecursively(root,
				EMatlabActionEntityType.FUNCTION_DEFINITION);
		if (functions.isEmpty()) {
			return List.of(new MatlabActionTypeResolver(root, state, resolvedDataTypes, dataDictionaries));
		}
		return functions.stream().map(
				function -> new MatlabActionTypeResolver(function, state, resolvedDataTypes, dataDictionaries))
				.toList();
	}

	/**
	 * Parses the functions of the MATLAB function states in the chart of a MATLAB function block (see
	 * {@link #fromMatlabFunctionNode(StateflowState, SimulinkResolvedDataTypes, List)}).
	 */
	public static List<MatlabActionTypeResolver> fromMatlabFunctionBlock(SimulinkBlock block,
			SimulinkResolvedDataTypes resolvedDataTypes, List<SimulinkDataDictionary> dataDictionaries)
			throws MatlabActionParserException {
		if (!(block instanceof StateflowBlock stateflowBlock) || stateflowBlock.getChart() == null) {
			return List.of();
		}
		List<MatlabActionTypeResolver> resolvers = new ArrayList<>();
		for (StateflowState state : StateflowUtils.listStatesDepthFirst(stateflowBlock.getChart(), false)) {
			if (state.isMatlabFunction()) {
				resolvers.addAll(fromMatlabFunctionNode(state, resolvedDataTypes, dataDictionaries));
			}
		}
		return resolvers;
	}

	/** Parses the tokens; code without statements gives {@link #EMPTY_ROOT_NODE}. */
	private static MatlabActionAstNode parseToRoot(List<IToken> tokens) throws MatlabActionParserException {
		MatlabActionAstNode root = MatlabActionParser.parse(tokens);
		if (root.getTokens().isEmpty()) {
			return EMPTY_ROOT_NODE;
		}
		return root;
	}

	/** Returns the root node of the code. */
	public MatlabActionAstNode getRootNode() {
		return rootNode;
	}

	/** Returns the data type of the variable with the given name, or {@value #UNKNOWN_TYPE}. */
	public String inferDataTypeOf(String variableName) {
		String type = lookUpVariable(variableName);
		if (type == null) {
			return UNKNOWN_TYPE;
		}
		return type;
	}

	/** Returns the data type of the value of the given node (of this resolver's tree), or {@value #UNKNOWN_TYPE}. */
	public String inferDataTypeOf(MatlabActionAstNode node) {
		List<MatlabActionAstNode> children = node.getChildren();
		switch (node.getType()) {
		case IDENTIFIER:
			return inferDataTypeOf(node.getTokens().get(0).getText());
		case LITERAL:
			return literalType(node.getTokens().get(0));
		case COMPARISON, BOOL_OPERATION:
			return BOOLEAN_TYPE;
		case ADDITION, SUBTRACTION, MULTIPLICATION, MATRIX_MULTIPLICATION, DIVISION, MODULO, POWER, RANGE,
				UNARY_OPERATION:
			return arithmeticType(inferDataTypesOf(children));
		case PARENTHESES, TRANSPOSE, STATEMENT, ASSIGNMENT:
			return inferDataTypeOf(children.get(0));
		case MATRIX:
			return concatenationType(inferDataTypesOf(children));
		case CELL_ARRAY:
			return "cell";
		case FUNCTION_HANDLE:
			return "function_handle";
		case FUNCTION:
			return functionCallType(node);
		case INDEX:
			return indexType(node);
		case FIELD_ACCESS:
			return fieldAccessType(children.get(0), children.get(1));
		default:
			return UNKNOWN_TYPE;
		}
	}

	/** Returns the types of the nodes. */
	private List<String> inferDataTypesOf(List<MatlabActionAstNode> nodes) {
		return nodes.stream().map(this::inferDataTypeOf).toList();
	}

	/** Returns the type of a literal: numbers are double, strings char (or string for double quotes). */
	private static String literalType(IToken token) {
		if (token.getType() == ETokenType.BOOLEAN_LITERAL) {
			return BOOLEAN_TYPE;
		}
		if (token.getType() == ETokenType.STRING_LITERAL) {
			if (token.getText().startsWith("\"")) {
				return "string";
			}
			return "char";
		}
		return DOUBLE_TYPE;
	}

	/**
	 * Returns the result type of an arithmetic operation on operands of the given types: logical and char
	 * operands count as double, double combined with another type yields that type, single combined with an
	 * integer type the integer type. Unknown operands or incompatible types (two different integer types) give
	 * {@value #UNKNOWN_TYPE}.
	 */
	private static String arithmeticType(List<String> operandTypes) {
		Set<String> types = new LinkedHashSet<>();
		for (String type : operandTypes) {
			if (UNKNOWN_TYPE.equals(type) || NOT_CONNECTED_TYPE.equals(type)) {
				return UNKNOWN_TYPE;
			}
			if (BOOLEAN_TYPE.equals(type) || "char".equals(type)) {
				types.add(DOUBLE_TYPE);
			} else {
				types.add(type);
			}
		}
		if (types.size() > 1) {
			types.remove(DOUBLE_TYPE);
		}
		if (types.size() > 1) {
			types.remove("single");
		}
		if (types.size() != 1) {
			return UNKNOWN_TYPE;
		}
		return types.iterator().next();
	}

	/** Returns the type of a matrix of elements of the given types (double for an empty matrix). */
	private static String concatenationType(List<String> elementTypes) {
		if (elementTypes.isEmpty()) {
			return DOUBLE_TYPE;
		}
		if (new LinkedHashSet<>(elementTypes).size() == 1) {
			return elementTypes.get(0);
		}
		return arithmeticType(elementTypes);
	}

	/**
	 * Returns the type of a call {@code name(args)}: indexing if the name is a variable, otherwise the result
	 * type of a known function.
	 */
	private String functionCallType(MatlabActionAstNode node) {
		String name = node.getTokens().get(0).getText();
		String variableType = lookUpVariable(name);
		if (variableType != null) {
			return variableType;
		}
		if (CAST_FUNCTIONS.contains(name)) {
			return SimulinkDataTypeUtils.normalizeDataType(name);
		}
		if (LOGICAL_FUNCTIONS.contains(name)) {
			return BOOLEAN_TYPE;
		}
		if (TYPE_PRESERVING_FUNCTIONS.contains(name)) {
			return arithmeticType(inferDataTypesOf(node.getChildren()));
		}
		if (name.equals("cast") && node.getChildren().size() == 2) {
			List<IToken> typeTokens = node.getChildren().get(1).getTokens();
			if (typeTokens.size() == 1 && typeTokens.get(0).getType() == ETokenType.STRING_LITERAL) {
				String typeName = typeTokens.get(0).getText();
				return SimulinkDataTypeUtils.normalizeDataType(typeName.substring(1, typeName.length() - 1));
			}
		}
		return UNKNOWN_TYPE;
	}

	/** Returns the type of an indexed expression: the type of the array, unknown for the content of cells. */
	private String indexType(MatlabActionAstNode node) {
		String arrayType = inferDataTypeOf(node.getChildren().get(0));
		if (arrayType.equals("cell")) {
			return UNKNOWN_TYPE;
		}
		return arrayType;
	}

	/** Returns the type of {@code target.field}: an enumeration literal or a bus element. */
	private String fieldAccessType(MatlabActionAstNode target, MatlabActionAstNode field) {
		if (target.getType() == EMatlabActionEntityType.IDENTIFIER) {
			Optional<SimulinkEnumeratedType> enumType = SimulinkUtils.findDataDictionaryEntry(dataDictionaries,
					target.getTokens().get(0).getText(), SimulinkEnumeratedType.class);
			if (enumType.isPresent()) {
				return "Enum: " + enumType.get().getName();
			}
		}
		String targetType = inferDataTypeOf(target);
		if (!targetType.startsWith("Bus:") || field.getType() != EMatlabActionEntityType.IDENTIFIER) {
			return UNKNOWN_TYPE;
		}
		String busName = targetType.substring("Bus:".length()).trim();
		String fieldName = field.getTokens().get(0).getText();
		Optional<SimulinkBus> bus = SimulinkUtils.findDataDictionaryEntry(dataDictionaries, busName,
				SimulinkBus.class);
		if (bus.isEmpty()) {
			return UNKNOWN_TYPE;
		}
		for (SimulinkBusElement element : bus.get().getBusElements()) {
			if (fieldName.equals(element.getName())) {
				return normalizeDeclaredType(element.getDataType());
			}
		}
		return UNKNOWN_TYPE;
	}

	/**
	 * Returns the type of the variable with the given name, or {@code null} if no variable of that name is known:
	 * Stateflow data first, then variables assigned in the code, then data dictionary entries.
	 */
	private @Nullable String lookUpVariable(String name) {
		StateflowData data = findStateflowData(name);
		if (data != null) {
			return determineStateflowDataType(data);
		}
		String localType = getLocalVariableTypes().get(name);
		if (localType != null) {
			return localType;
		}
		return determineDataDictionaryType(name);
	}

	/** Returns the Stateflow data of the given name visible from the scope (innermost first), or null. */
	private @Nullable StateflowData findStateflowData(String name) {
		Object element = scope;
		while (element instanceof IStateflowElement<?> stateflowElement) {
			if (element instanceof StateflowDeclContainerBase<?> container) {
				for (StateflowData data : container.getData()) {
					if (name.equals(data.getName())) {
						return data;
					}
				}
			}
			element = stateflowElement.getParent();
		}
		return null;
	}

	/**
	 * Returns the type of Stateflow data: its declared type, or for inherited types of chart inputs and outputs the
	 * type resolved for the corresponding port of the Stateflow block and for parameters the type of the data
	 * dictionary entry. Other inherited types are unknown.
	 */
	private String determineStateflowDataType(StateflowData data) {
		String dataType = data.getParameter("dataType");
		if (dataType != null && !dataType.startsWith("Inherit")) {
			return normalizeDeclaredType(dataType);
		}
		String scopeName = data.getParameter("scope");
		if ((INPUT_SCOPE.equals(scopeName) || OUTPUT_SCOPE.equals(scopeName))
				&& data.getParent() instanceof StateflowChart chart && chart.getStateflowBlock() != null) {
			return determinePortDataType(chart.getStateflowBlock(), data.getName(), INPUT_SCOPE.equals(scopeName));
		}
		if ("PARAMETER_DATA".equals(scopeName) && data.getName() != null) {
			String dictionaryType = determineDataDictionaryType(data.getName());
			if (dictionaryType != null) {
				return dictionaryType;
			}
		}
		return UNKNOWN_TYPE;
	}

	/**
	 * Returns the resolved type of the signal at the port of the Stateflow block belonging to the chart input or
	 * output of the given name (found by the name of the Inport/Outport block inside the Stateflow block).
	 */
	private String determinePortDataType(StateflowBlock block, @Nullable String dataName, boolean input) {
		for (SimulinkBlock portBlock : block.getSubBlocks()) {
			if (!portBlock.isOfType(input ? "Inport" : "Outport") || !portBlock.getName().equals(dataName)) {
				continue;
			}
			String port = SimulinkUtils.getPortParameterOrDefault(portBlock);
			String type;
			if (input) {
				type = resolvedDataTypes.getInputDataType(block, port);
				if (type == null) {
					type = resolvedDataTypes.getResolvedOutputDataTypesForBlock(portBlock, "1");
				}
			} else {
				type = resolvedDataTypes.getResolvedOutputDataTypesForBlock(block, port);
			}
			if (type != null) {
				return SimulinkDataTypeUtils.normalizeDataType(type);
			}
		}
		return UNKNOWN_TYPE;
	}

	/**
	 * Returns the type of the data dictionary parameter, signal or variable of the given name, or null if there is
	 * none. Parameters with type {@code auto} take the type of their value.
	 */
	private @Nullable String determineDataDictionaryType(String name) {
		Optional<ISimulinkDataDictionaryEntry> entry = SimulinkUtils.findDataDictionaryEntry(dataDictionaries, name);
		if (entry.isEmpty() || !(entry.get() instanceof SimulinkParameter || entry.get() instanceof SimulinkSignal
				|| entry.get() instanceof MatlabVariable)) {
			return null;
		}
		String dataType = entry.get().getDataType();
		if ((dataType == null || dataType.equals("auto")) && entry.get() instanceof SimulinkParameter parameter
				&& parameter.value != null) {
			return SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.value);
		}
		return normalizeDeclaredType(dataType);
	}

	/** Normalizes a declared type, resolving aliases defined in the data dictionaries. */
	private String normalizeDeclaredType(@Nullable String dataType) {
		if (dataType == null || dataType.isBlank() || dataType.startsWith("Inherit") || dataType.equals("auto")) {
			return UNKNOWN_TYPE;
		}
		return SimulinkDataTypeUtils.normalizeDataType(
				SimulinkDataTypeUtils.resolveAliasDataType(dataType, dataDictionaries).orElse(dataType));
	}

	/**
	 * Returns the types of the variables assigned in the code (assignments to plain names and loop variables), each
	 * from its first assignment in source order with a known type.
	 */
	private Map<String, String> getLocalVariableTypes() {
		if (localVariableTypes != null) {
			return localVariableTypes;
		}
		// filled in source order, so an assignment sees the variables assigned before it
		localVariableTypes = new HashMap<>();
		for (MatlabActionAstNode node : MatlabActionAstUtils.listNodesOfEntityTypeRecursively(rootNode,
				EMatlabActionEntityType.ASSIGNMENT, EMatlabActionEntityType.FOR)) {
			MatlabActionAstNode target = node.getChildren().get(0);
			if (target.getType() != EMatlabActionEntityType.IDENTIFIER) {
				continue;
			}
			String name = target.getTokens().get(0).getText();
			if (localVariableTypes.containsKey(name) || findStateflowData(name) != null) {
				continue;
			}
			String type = inferDataTypeOf(node.getChildren().get(1));
			if (!UNKNOWN_TYPE.equals(type)) {
				localVariableTypes.put(name, type);
			}
		}
		return localVariableTypes;
	}
}
