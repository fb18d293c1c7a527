package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.AbapLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Performs the initialization steps of the taint graph generation analysis.
 */
public class MethodTaintAnalysisInitializer {

	/** SSA name used to initialize all {@link TaintGraphField}s in the analysis */
	public static final String INITIAL_FIELD_SSA_NAME = "init";

	private EnumSet<ETaintAnalysisOptions> options;

	private TokenElementInfo element;

	private StringOffsetTransformer offsetTransformer;

	private LineOffsetConverter rawLineOffsetConverter;

	/** Constructor. */
	public MethodTaintAnalysisInitializer(TokenElementInfo element, EnumSet<ETaintAnalysisOptions> options) {
		this.options = options;
		this.element = element;
		this.offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		this.rawLineOffsetConverter = new LineOffsetConverter(element.getText());
	}

	/**
	 * Initializes the MethodTaintGraphReferences (e.g., formal parameters, file scope variables)
	 */
	/* package */ void initializeAnalysis(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack,
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analysisResultForInitializerMethods) {

		// The initial state is read from the top of the stack without removing it, so the stack
		// must hold at least one work item; an empty stack makes peek return null and this line
		// throws.
		MethodTaintGraphGenerationAnalysisState initialState = initialWorkItemStack.peek().getInput();

		// File scope variables go in before the parameters, so a parameter with the same name as a
		// field replaces the field reference in the state.
		initializeFileScopeVariables(cfg, analysisResultForInitializerMethods, initialState);

		// Only the first entity's subtype picks the parameter kind; any subtype other than the
		// three handled here leaves the state with fields only.
		if (!cfg.getEntities().isEmpty()) {

			String entitySubtype = cfg.getEntities().get(0).getSubtype();

			if (entitySubtype.equals("method implementation")) {
				initializeMethodImplementationParameters(cfg, initialState);
			} else if (entitySubtype.equals("form")) {
				initializeFormParameters(cfg, initialState);
			} else if (entitySubtype.equals("function")) {
				initializeFunctionParameters(cfg, initialState);
			}
		}
	}

	private void initializeFunctionParameters(ControlFlowGraph cfg, MethodTaintGraphGenerationAnalysisState state) {

		AbapLanguageFeatureParser featureParser = LanguageFeatureParser.ABAP;
		List<IToken> functionDeclarationTokens = cfg.getEntities().get(0).ownStartTokens();

		// Read the parameters from the actual function declaration
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(cfg.getEntities().get(0),
				functionDeclarationTokens);

		// Parameters have the same location (the head of the function)
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(functionDeclarationTokens, element,
				offsetTransformer, rawLineOffsetConverter);

		initializeParameters(parameters, location, state);
	}

	private void initializeFormParameters(ControlFlowGraph cfg, MethodTaintGraphGenerationAnalysisState state) {

		AbapLanguageFeatureParser featureParser = LanguageFeatureParser.ABAP;
		ShallowEntity formHeadEntity = cfg.getEntities().get(0);

		// Read the parameters from the actual form declaration
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(formHeadEntity,
				formHeadEntity.ownStartTokens());

		// Parameters have the same location (the head of the form)
		TextRegionLocation formHeadLocation = TaintAnalysisUtils.createLocationForTokens(formHeadEntity.ownStartTokens(),
				element, offsetTransformer, rawLineOffsetConverter);

		// Counts every form parameter, USING and CHANGING alike, so the index is the parameter's
		// position in the declaration.
		int parameterIndex = 0;

		for (TypedVariable parameter : parameters) {

			List<TaintGraphParameter.EParameterModifier> parameterModifiers = new ArrayList<>();

			if (parameter.hasModifier(ETokenType.USING)) {

				parameterModifiers.add(TaintGraphParameter.EParameterModifier.USING);

			} else if (parameter.hasModifier(ETokenType.CHANGING)) {

				parameterModifiers.add(TaintGraphParameter.EParameterModifier.CHANGING);
			}

			// This identifier is built from the uniform path and the method name, unlike the other
			// parameter kinds, which take it from the state.
			String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
					cfg.getMethodName());

			boolean isOptional = parameter.hasModifier(ETokenType.OPTIONAL)
					|| parameter.hasModifier(ETokenType.DEFAULT);

			// SSA for PARAMETERS of FORM is always 0 - parameter.getVariableName() holds the actual parameter name
			state.putReferenceFor(parameter.getVariableName(), new TaintGraphParameter(parameter.getVariableName(),
					parameterIndex, isOptional, "0", parameterModifiers, formHeadLocation, methodIdentifier));

			parameterIndex++;
		}
	}

	private void initializeMethodImplementationParameters(ControlFlowGraph cfg,
			MethodTaintGraphGenerationAnalysisState state) {

		AbapLanguageFeatureParser featureParser = LanguageFeatureParser.ABAP;

		// Find the actual implemented method declaration (We have to rewind, since we are currently inside the
		// method implementation)
		List<IToken> methodDeclarationTokens = featureParser.getDeclarationTokensForMethod(
				element.getShallowEntitiesWithoutPreprocessorTokens(), cfg.getEntities().get(0));

		// Without a matching declaration the method runs with no parameter references; reads of
		// its parameters then resolve like unknown variables.
		if (methodDeclarationTokens == null) {

			// methodDeclarationTokens could not be found in the current element. We will miss the parameters in
			// such cases.
			return;
		}

		// Read the parameters from the actual method declaration
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(cfg.getEntities().get(0),
				methodDeclarationTokens);

		// Parameters have the same location (the head of the method declaration)
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(methodDeclarationTokens, element,
				offsetTransformer, rawLineOffsetConverter);

		initializeParameters(parameters, location, state);
	}

	private static void initializeParameters(List<TypedVariable> parameters, TextRegionLocation location,
			MethodTaintGraphGenerationAnalysisState state) {

		String methodIdentifier = state.getMethodIdentifier();
		// Only non RETURNING parameters advance the index, so with (a, RETURNING r, b) the indices
		// are a=0 and b=1.
		int parameterIndex = 0;

		for (TypedVariable parameter : parameters) {
			// A RETURNING parameter becomes a RETURN_VALUE reference instead of a
			// TaintGraphParameter, so it gets no parameter index.
			if (parameter.hasModifier(ETokenType.RETURNING)) {

				// It is a return VALUE parameter
				VariableTaintGraphReference parameterRef = new VariableTaintGraphReference(
						parameter.getVariableName().toLowerCase(), "0",
						TaintGraphReferenceBase.EReferenceType.RETURN_VALUE, location, methodIdentifier);

				state.putReferenceFor(parameter.getVariableName().toLowerCase(), parameterRef);

			} else { // It is any other parameter
				TaintGraphParameter parameterRef = createParameterFromTypedVariable(location, parameterIndex, parameter,
						methodIdentifier);

				state.putReferenceFor(parameter.getVariableName().toLowerCase(), parameterRef);

				parameterIndex++;

			}
		}
	}

	private static TaintGraphParameter createParameterFromTypedVariable(TextRegionLocation location, int parameterIndex,
			TypedVariable parameter, String methodIdentifier) {

		List<TaintGraphParameter.EParameterModifier> parameterModifiers = new ArrayList<>();

		// Only the first matching modifier in this order is kept, so a parameter carries at most
		// one modifier.
		if (parameter.hasModifier(ETokenType.IMPORTING)) {

			parameterModifiers.add(TaintGraphParameter.EParameterModifier.IMPORTING);

		} else if (parameter.hasModifier(ETokenType.EXPORTING)) {

			parameterModifiers.add(TaintGraphParameter.EParameterModifier.EXPORTING);

		} else if (parameter.hasModifier(ETokenType.CHANGING)) {

			parameterModifiers.add(TaintGraphParameter.EParameterModifier.CHANGING);

		} else if (parameter.hasModifier(ETokenType.TABLES)) {

			parameterModifiers.add(TaintGraphParameter.EParameterModifier.TABLES);
		}

		// A DEFAULT value makes a parameter optional just as OPTIONAL does.
		boolean isOptional = parameter.hasModifier(ETokenType.OPTIONAL) || parameter.hasModifier(ETokenType.DEFAULT);

		TaintGraphParameter parameterRef = new TaintGraphParameter(parameter.getVariableName().toLowerCase(),
				parameterIndex, isOptional, "0", parameterModifiers, location, methodIdentifier);

		return parameterRef;
	}

	/**
	 * Initializes the global variables. Note that, unless side effects on unused fields are supported, they still
	 * need to be referenced in the method to actually become part of the context (otherwise they are skipped).
	 */
	private void initializeFileScopeVariables(ControlFlowGraph cfg,
			Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analysisResultsOfInitializerMethods,
			MethodTaintGraphGenerationAnalysisState state) {

		// By default no global variable is skipped; this holds when side effects on unused fields
		// are supported.
		Predicate<String> skipGlobalVariable = (unused) -> false;

		boolean considerOnlyFieldsUsedInMethodAnalyzed = !options
				.contains(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);

		if (considerOnlyFieldsUsedInMethodAnalyzed) {

			// Compared against simple field names, so the set must hold names in the same form
			// getSimpleFieldName returns.
			Set<String> globalVariableIdsUsedInMethod = cfg.getUsedGlobalVariables();
			skipGlobalVariable = (variableName) -> !globalVariableIdsUsedInMethod.contains(variableName);
		}

		// Collect the fields referenced in the analysis results of the initializer methods
		Set<TaintGraphField> fieldReferences = new HashSet<>();
		for (DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result : analysisResultsOfInitializerMethods) {
			fieldReferences.addAll(getFieldReferencesFromTaintGraphAnalysisResult(result));
		}

		for (TaintGraphField field : fieldReferences) {
			String name = field.getSimpleFieldName();
			if (!skipGlobalVariable.test(name)) {
				// Use location of the head of the analyzed method
				TextRegionLocation newLocation = TaintAnalysisUtils.createLocationForTokens(
						cfg.getEntities().get(0).ownStartTokens(), element, offsetTransformer, rawLineOffsetConverter);

				// Every field restarts at the shared INITIAL_FIELD_SSA_NAME and at this method's
				// head, whatever SSA and location it had in the initializer method.
				TaintGraphField clone = (TaintGraphField) field.cloneWithNewSSA(INITIAL_FIELD_SSA_NAME, newLocation);

				// Keyed by simple field name; two fields with the same simple name but different
				// SSA leave only the last one iterated.
				state.putReferenceFor(name, clone);
			}
		}
	}

	/**
	 * Collects all field references contained in the facts of the given analysis result.
	 */
	private static Set<TaintGraphField> getFieldReferencesFromTaintGraphAnalysisResult(
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {

		Set<TaintGraphField> fieldReferences = new HashSet<>();

		// Select all fields
		for (ControlFlowNode outNode : result.getFacts().getFirstKeys()) {

			for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : result.getFacts()
					.getSecondMap(outNode).entrySet()) {

				// Only keys of the facts are inspected; fields appearing only in influence sets
				// are not collected.
				if (entry.getKey().getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
					fieldReferences.add(((TaintGraphField) entry.getKey()));
				}
			}
		}

		return fieldReferences;
	}

}
