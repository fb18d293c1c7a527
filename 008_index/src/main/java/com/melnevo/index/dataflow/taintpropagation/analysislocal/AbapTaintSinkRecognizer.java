/*
 * Finds ABAP statements whose security-relevant operand may come from a tainted variable and turns
 * each one into a sink relation for the method taint graph. getAbapSinkRelations takes the tokens
 * of one control-flow node and runs a fixed series of pattern checks. Each check matches a token
 * shape such as CALL FUNCTION, OPEN DATASET, SUBMIT or EXEC SQL, and picks either an operand token
 * or the node's read variables. It passes that name to TaintSinkRecognizer, which returns a sink
 * only for names it resolves. All checks append to one PairList created per call, so a single
 * statement can yield several sinks of different types.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Recognizes taint sinks for ABAP.
 */
public class AbapTaintSinkRecognizer {

	/**
	 * Each template carries the %variableName% placeholder and is passed unchanged to
	 * TaintSinkRecognizer together with the candidate name, so any new template should keep that
	 * placeholder.
	 */
	private static final String GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Generic code invocation `%variableName%`";

	private static final String DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE = "Dynamic creation of instance of class `%variableName%`";

	private static final String GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of generic subroutine `%variableName%`";

	private static final String GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE = "`PERFORM` call of subroutine in generic program `%variableName%`";

	private static final String OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable `%variableName%` determines which dataset is loaded.";

	private static final String DELETE_DATASET_SINK_DESCRIPTION_TEMPLATE = "Tainted variable `%variableName%` determines which dataset is deleted.";

	private static final String OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE = "`OPEN DATASET FILTER` using tainted variable `%variableName%`";

	private static final String SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Call target determined by tainted variable `%variableName%`";

	private static final String OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "OS command injection with tainted variable `%variableName%`";

	private static final String COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE = "ABAP Command Injection with tainted variable `%variableName%`";

	private static final String NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "Native SQL injection with tainted variable `%variableName%`";

	private static final String LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE = "Loop bound influenced by tainted variable `%variableName%`";

	private static final String GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE = "Submitted method determined by tainted variable `%variableName%`";

	private static final String GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE = "Name of called entity is influenced by tainted variable `%variableName%`";

	private static final String OTHER_SINK_DESCRIPTION_TEMPLATE = "Security-critical statement is influenced by tainted variable `%variableName%`";

	/**
	 * Used when the read variable sits inside parentheses, which marks a dynamic part of the
	 * statement. The next template covers reads used anywhere else in the same statement.
	 */
	private static final String OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in dynamic OpenSQL statement.";

	private static final String USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE = "`%variableName%` may be tainted in OpenSQL statement.";

	/**
	 * Compared against raw token text, so the class name is kept in lower case.
	 */
	private static final String CL_GUI_FRONTEND_SERVICES_CLASSNAME = "cl_gui_frontend_services";

	/**
	 * Maps each lower-case method name of the frontend services class to the formal parameters
	 * whose actual arguments name a file or directory. file_copy has two such parameters, and the
	 * actuals of both are reported.
	 */
	private static final Map<String, Set<String>> CL_GUI_FRONTEND_SERVICES_FUNCTIONS = Map.ofEntries(
			// Manipulate directories
			Map.entry("directory_create", Collections.singleton("directory")),
			Map.entry("directory_delete", Collections.singleton("directory")),
			Map.entry("directory_list_files", Collections.singleton("directory")),
			Map.entry("directory_set_current", Collections.singleton("current_directory")),
			// Manipulate files
			Map.entry("file_copy", CollectionUtils.asHashSet("source", "destination")),
			Map.entry("file_delete", Collections.singleton("filename")),
			Map.entry("file_get_attributes", Collections.singleton("filename")),
			Map.entry("file_set_attributes", Collections.singleton("filename")),
			// Exchange files and data
			Map.entry("gui_download", Collections.singleton("filename")),
			Map.entry("gui_upload", Collections.singleton("filename")));

	/**
	 * Keys keep their single quotes because they are compared with the raw, lower-cased text of
	 * the character literal that names the function. Each function maps to the one formal
	 * parameter whose actual argument is checked.
	 */
	private static final Map<String, String> DIRECTORY_TRAVERSAL_FUNCTIONS = Map.ofEntries(
			Map.entry("'gui_upload'", "filename"), Map.entry("'gui_remove_directory'", "dirname"), Map.entry("'gui_delete_file'", "file_name"), Map.entry("'gui_download'", "filename"),
			Map.entry("'gui_get_file_info'", "fname"), Map.entry("'gui_create_directory'", "dirname"));

	/**
	 * Keys are upper case and quoted, matching the literal text after toUpperCase. The values are
	 * the named parameters whose identifier arguments are reported as OS command sinks.
	 */
	private static final Map<String, Set<String>> SXPG_FUNCTION_SINKS = Map.ofEntries(
			Map.entry("'SXPG_COMMAND_EXECUTE'", CollectionUtils.asHashSet("additional_parameters")),
			Map.entry("'SXPG_COMMAND_EXECUTE_LONG'", CollectionUtils.asHashSet("additional_parameters", "long_params")),
			Map.entry("'SXPG_CALL_SYSTEM'", CollectionUtils.asHashSet("additional_parameters", "long_params")));

	/**
	 * Checks if the {@link ControlFlowNode} is a specific taint sink for ABAP and
	 * then returns a {@link PairList}<{@link TaintGraphReferenceBase},
	 * {@link TaintGraphSink}> with the node (current method) as a reference to the
	 * sink.
	 */
	PairList<TaintGraphReferenceBase, TaintGraphSink> getAbapSinkRelations(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Shared accumulator that every check below appends to, in the order in which the checks
		// are called.
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		List<IToken> tokens = node.getTokens();
		// Statements of two or fewer tokens are skipped entirely. Several checks below read
		// tokens.get(2) without their own size guard and rely on this.
		if (tokens.size() <= 2) {
			return PairList.emptyPairList();
		}
		// The checks are independent pattern matches, so one statement can trigger several of
		// them. For example, a CALL FUNCTION statement passes through the call-system,
		// generic-module, system-command, directory-traversal and SXPG checks.
		checkForOpenDatasetFilterSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForCallSystemFunctions(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForReadInsertReportSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForGenerateSubroutineSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForExecSQLSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForLoopIterationLimitSink(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForOpenDatasetSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForGenericModuleExecutionSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForOpenSqlInjectionSinkInWithStatement(node, state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForSystemCommandInjection(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForCreateObjectSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForPerformCallToGenericCode(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForDirectoryTraversalSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForGuiFrontendServices(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForOpenCursorSink(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		checkForSxpgCommands(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		return sinkRelations;
	}

	private static void checkForOpenSqlInjectionSinks(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() >= 2) {
			// Requiring the second token not to be REPORT leaves INSERT REPORT to
			// checkForReadInsertReportSink instead of treating it as an OpenSQL write.
			if (EnumSet.of(ETokenType.SELECT, ETokenType.DELETE, ETokenType.UPDATE, ETokenType.INSERT, ETokenType.MODIFY).contains(tokens.get(0).getType())
					&& tokens.get(1).getType() != ETokenType.REPORT) {
				// The reads come from the whole node, even when the tokens are only the sub-list
				// after AS ( in a WITH statement. The parenthesis test, however, only searches the
				// tokens it was given.
				for (String read : node.getReadWriteInfo()
						.getReads()) {
					if (isEnclosedByParentheses(read, tokens)) { // a variable in parentheses is a dynamic part of the statement
						sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(read, OPENSQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
					} else {
						sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(read, USER_DEPENDENT_DB_ACCESS_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.USER_DEPENDENT_DB_ACCESS, element, offsetTransformer, rawLineOffsetConverter));
					}
				}
			}
		}
	}

	private static void checkForOpenSqlInjectionSinkInWithStatement(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// At least five tokens are needed for anything to follow AS (, because a WITH statement
		// needs at least a keyword, a name, AS and ( before the inner query starts.
		if (tokens.size() <= 4) {
			return;
		}
		// Example: WITH +cte AS ( SELECT ... gives startOfSequence 2. The sub-list then starts at
		// index 4 with SELECT, so the ordinary OpenSQL check can match the inner query's first
		// keyword.
		int startOfSequence = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, new ETokenType[] { ETokenType.AS, ETokenType.LPAREN });
		if (startOfSequence != -1) {
			checkForOpenSqlInjectionSinks(node, state, element, sinkRelations, tokens.subList(startOfSequence + 2, tokens.size()), offsetTransformer, rawLineOffsetConverter);
		}
	}

	/**
	 * Returns true only when some token triple LPAREN IDENTIFIER RPAREN has an identifier whose
	 * text equals the name exactly. A name written inside a longer parenthesised expression does
	 * not count.
	 */
	private static boolean isEnclosedByParentheses(String variableName, List<IToken> tokens) {
		for (Integer lParenIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.LPAREN,
				ETokenType.IDENTIFIER, ETokenType.RPAREN)) {
			if (tokens.get(lParenIndex + 1).getText().equals(variableName)) {
				return true;
			}
		}
		return false;
	}

	private static void checkForGenericModuleExecutionSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() >= 2) {
			// SUBMIT prog: the second token names the program to run and is lower-cased before the
			// lookup.
			if ((TokenStreamUtils.startsWith(tokens, ETokenType.SUBMIT))) {
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(1).getText().toLowerCase(),
						GENERIC_MODULE_EXECUTION_SUBMIT_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
			}
		}
		if (tokens.size() < 3) {
			return;
		}
		// CALL FUNCTION 'Z_XY' and other call methods
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL)) {
			// Only CALL TRANSACTION, CALL FUNCTION and CALL METHOD are handled here. CALL
			// 'literal' forms are handled by checkForCallSystemFunctions.
			ETokenType calledEntityType = tokens.get(1).getType();
			if (!EnumSet.of(ETokenType.TRANSACTION, ETokenType.FUNCTION, ETokenType.METHOD).contains(calledEntityType)) {
				return;
			}
			// If the fourth token is ARROW or EQGT, the third token is an object or class before a
			// member access, not the called name itself. Such forms are left to the dynamic check
			// below.
			if (!EnumSet.of(ETokenType.EQGT, ETokenType.ARROW).contains(tokens.get(3).getType())) {
				// pattern: CALL FUNCTION z_xy.
				if (LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(2))) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
							GENERIC_FUNCTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
				}
			}
			// Runs for every accepted CALL form, including the plain CALL FUNCTION z_xy form
			// above, so the dynamic parenthesised patterns are also examined.
			checkForDynamicGenericModuleExecution(state, element, sinkRelations, tokens, offsetTransformer, rawLineOffsetConverter);
		}
	}

	private static void checkForCreateObjectSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() < 6) {
			return;
		}
		// Matches CREATE OBJECT lo TYPE ( lv_class ) exactly. With indices 0 to 6, token 5 is the
		// variable that selects the class at runtime.
		if ((TokenStreamUtils.startsWith(tokens, ETokenType.CREATE, ETokenType.OBJECT))
				&& LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(2))
				&& TokenStreamUtils.hasTokenTypeSequence(tokens, 3, ETokenType.TYPE, ETokenType.LPAREN) && LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(5)) && tokens.get(6).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(5).getText().toLowerCase(),
					DYNAMIC_CLASS_CREATION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForPerformCallToGenericCode(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// PERFORM call of subroutine
		if (tokens.size() <= 1 && tokens.get(0).getType() == ETokenType.PERFORM) {
			return;
		}
		// PERFORM ( lv_form ) is a subroutine whose name comes from a variable. Token 2 is that
		// variable and token 3 must close the parenthesis.
		if (tokens.size() >= 4 && TokenStreamUtils.hasTokenTypeSequence(tokens, 0, ETokenType.PERFORM,
				ETokenType.LPAREN) && LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(2))
				&& tokens.get(3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
					GENERIC_SUBROUTINE_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
		}
		// The IN PROGRAM ( ... ) search starts at index 1 and is not tied to the PERFORM test
		// above. Example: PERFORM sub IN PROGRAM ( lv_prog ) gives startOfInProgram 2, with the
		// variable at 5 and RPAREN at 6.
		int startOfInProgram = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 1, ETokenType.IN,
				ETokenType.PROGRAM, ETokenType.LPAREN);
		// The size test guarantees that index startOfInProgram + 4 exists before the RPAREN check
		// reads it.
		if (startOfInProgram != -1 && tokens.size() > startOfInProgram + 4
				&& LanguageFeatureParser.ABAP.isPossiblyIdentifier(tokens.get(startOfInProgram + 3))
				&& tokens.get(startOfInProgram + 4).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(startOfInProgram + 3).getText().toLowerCase(),
					GENERIC_PROGRAM_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForDynamicGenericModuleExecution(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// patternStart marks where the searches for a member access begin. It moves past a leading
		// ( name ) group so that group is not matched a second time.
		int patternStart = 2;
		// The sub-list leaves out the final token. This test catches CALL FUNCTION ( lv_name ),
		// where token 3 is the variable naming the called entity.
		if (TokenStreamUtils.startsWith(tokens.subList(2, tokens.size() - 1), ETokenType.LPAREN, //
				ETokenType.IDENTIFIER, //
				ETokenType.RPAREN)) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(3).getText().toLowerCase(),
					GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.GENERIC_MODULE_EXECUTION, element, offsetTransformer, rawLineOffsetConverter));
			// Skips the three tokens ( name ), so the member search starts at index 5.
			patternStart += 3;
		} else {
			patternStart++;
		}
		if (tokens.size() <= patternStart) {
			return;
		}
		// Finds a dynamic object or class name of the form ( name ) followed by ARROW, or by EQGT
		// if no ARROW form exists. The token two places before the RPAREN must be LPAREN, so that
		// exactly one token sits between them.
		int rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN,
				ETokenType.ARROW);
		if (rparenBeforeArrow == -1) {
			// Could also be call method foo=>bar() or CALL(cl_class=>method_name)()
			rparenBeforeArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.RPAREN,
					ETokenType.EQGT);
		}
		if (rparenBeforeArrow != -1 && tokens.get(rparenBeforeArrow - 2).getType() == ETokenType.LPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(rparenBeforeArrow - 1, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, element, state, offsetTransformer, rawLineOffsetConverter));
		}
		// Finds a dynamic member name written after the access token as ( name ). Example: CALL
		// METHOD lo_obj ARROW ( lv_meth ) . has patternStart 3, the ARROW at 3 and RPAREN at 6, so
		// token 5, lv_meth, is reported.
		int lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.ARROW,
				ETokenType.LPAREN);
		if (lparenAfterArrow == -1) {
			// Could also be call method foo=>bar() or CALL(cl_class=>method_name)()
			lparenAfterArrow = TokenStreamUtils.firstTokenOfTypeSequence(tokens, patternStart, ETokenType.EQGT,
					ETokenType.LPAREN);
		}
		if (lparenAfterArrow != -1 && tokens.get(lparenAfterArrow + 3).getType() == ETokenType.RPAREN) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariableAt(lparenAfterArrow + 2, tokens,
					ETaintSinkType.GENERIC_MODULE_EXECUTION, GENERIC_MODULE_EXECUTION_CALL_SINK_DESCRIPTION_TEMPLATE, element, state, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForLoopIterationLimitSink(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// DO x TIMES
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.DO,
				ETokenType.IDENTIFIER, ETokenType.TIMES, ETokenType.DOT);

		if (index >= 0) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 1).getText().toLowerCase(),
					LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OTHER, element, offsetTransformer, rawLineOffsetConverter));
		}

		// A WHILE condition can read several variables, so every read variable of the node is
		// passed on as a possible loop-bound sink.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.WHILE)) {
			sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
					LOOP_BOUND_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OTHER, offsetTransformer, rawLineOffsetConverter));
		}

	}

	private static void checkForExecSQLSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// EXEC SQL
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.EXEC,
				ETokenType.SQL);
		// The token right after EXEC SQL is treated as the native SQL operand. The bound test
		// keeps index + 2 inside the list.
		if (index >= 0 && (index + 2) < tokens.size()) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 2).getText().toLowerCase(),
					NATIVE_SQL_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForGenerateSubroutineSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// GENERATE SUBROUTINE POOL
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.GENERATE,
				ETokenType.SUBROUTINE, ETokenType.POOL);
		// GENERATE SUBROUTINE POOL itab: the token after POOL holds the source code that gets
		// generated, so it counts as ABAP command injection.
		if (index >= 0 && (index + 3) < tokens.size()) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(index + 3).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForReadInsertReportSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (tokens.size() < 3) {
			return;
		}
		// READ REPORT && INSERT REPORT
		if ((EnumSet.of(ETokenType.READ, ETokenType.INSERT).contains(tokens.get(0).getType()))
				&& tokens.get(1).getType() == ETokenType.REPORT) {
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(2).getText().toLowerCase(),
					COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
			if (tokens.size() >= 5 && tokens.get(3).getType() == ETokenType.FROM) {
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(4).getText().toLowerCase(),
						COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.ABAP_COMMAND_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	private static void checkForCallSystemFunctions(ControlFlowNode node, MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

		// CALL 'SYSTEM'
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(1)
					.getText();
			if (literalText.equalsIgnoreCase("'SYSTEM'") || literalText.equalsIgnoreCase("'ThWpInfo'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OS_COMMAND, offsetTransformer, rawLineOffsetConverter));
			}
		}
		// Function names are compared as quoted literals ignoring case. Only the listed functions
		// produce sinks here, and FTP_CONNECT is reported with the generic type OTHER rather than
		// as an OS command.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2)
					.getText();
			if (literalText.equalsIgnoreCase("'RFC_REMOTE_EXEC'") || literalText.equalsIgnoreCase("'RFC_REMOTE_PIPE'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OS_COMMAND, offsetTransformer, rawLineOffsetConverter));
			} else if (literalText.equalsIgnoreCase("'FTP_CONNECT'")) {
				sinkRelations.addAll(TaintSinkRecognizer.getSinksForAllReadKnownVariables(node,
						OTHER_SINK_DESCRIPTION_TEMPLATE, state, element, tokens, ETaintSinkType.OTHER, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	private static void checkForSxpgCommands(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION, ETokenType.CHARACTER_LITERAL)) {
			String literalText = tokens.get(2)
					.getText();
			// An unknown function name maps to the empty set, so the loop does nothing.
			// SXPG_COMMAND_EXECUTE checks one parameter and the other two functions check two
			// each.
			for (String sinkParameter : SXPG_FUNCTION_SINKS.getOrDefault(literalText.toUpperCase(), Collections.emptySet())) {
				Optional<String> parameterValue = findNamedParameterValue(tokens, sinkParameter);
				if (parameterValue.isPresent()) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(parameterValue.get(), OS_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	/**
	 * Finds the first token whose text matches the parameter name and accepts it only in the form
	 * name = identifier. A literal argument, or any other shape, gives an empty result.
	 */
	private static Optional<String> findNamedParameterValue(List<IToken> tokens, String parameterName) {
		int parameterIndex = TokenStreamTextUtils.findFirst(tokens, 0, tokens.size(), parameterName);
		if (TokenStreamUtils.hasTokenTypeSequence(tokens, parameterIndex, ETokenType.IDENTIFIER, ETokenType.EQ, ETokenType.IDENTIFIER)) {
			// The argument is normalised by the ABAP language parser before the lookup, so it is
			// compared in the same form as the other variable names.
			return Optional.of(LanguageFeatureParser.ABAP.normalizeVariable(tokens.get(parameterIndex + 2).getText()));
		}
		return Optional.empty();
	}

	private static void checkForSystemCommandInjection(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {

		// Any CALL statement offers its second token as a possible variable naming the call
		// target. Whether a sink is added depends only on whether TaintSinkRecognizer resolves
		// that text.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL) && tokens.size() > 1) {
			String literalText = tokens.get(1).getText();
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(literalText.toLowerCase(),
					SYSTEM_COMMAND_INJECTION_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
		}

	}

	private static void checkForOpenDatasetFilterSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// Open DATASET <filename> FILTER <filter>
		int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0,
				new ETokenType[] { ETokenType.OPEN, ETokenType.DATASET });

		if (openDataSetIndex != -1) {
			// FILTER is searched from the OPEN DATASET position onward, so a FILTER token before
			// OPEN DATASET is ignored. The following token is the filter command that is reported.
			int filterIdentifierIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, openDataSetIndex, ETokenType.FILTER);
			// The size test keeps the token after FILTER inside the list when FILTER is the last
			// token.
			if (filterIdentifierIndex != -1 && tokens.size() > filterIdentifierIndex + 1) {
				IToken identifierToken = tokens.get(filterIdentifierIndex + 1);
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(identifierToken.getText()
						.toLowerCase()
						.toLowerCase(), OPEN_DATASET_FILTER_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.OS_COMMAND, element, offsetTransformer, rawLineOffsetConverter));
			}
		}
	}

	private static void checkForOpenDatasetSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		int openDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(//
				tokens, 0, new ETokenType[] { ETokenType.OPEN, ETokenType.DATASET });
		if (openDataSetIndex != -1) {
			// In OPEN DATASET name, the file name directly follows DATASET, which is index + 2.
			IToken identifierToken = tokens.get(openDataSetIndex + 2);
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(identifierToken.getText()
					.toLowerCase(), OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SERVER_FILE, element, offsetTransformer, rawLineOffsetConverter));
		}

		int deleteDataSetIndex = TokenStreamUtils.firstTokenOfTypeSequence(//
				tokens, 0, new ETokenType[] { ETokenType.DELETE, ETokenType.DATASET });
		// DELETE DATASET name reports the name in the same way, with its own description of the
		// file deletion.
		if (deleteDataSetIndex != -1) {
			IToken identifierToken = tokens.get(deleteDataSetIndex + 2);
			sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(identifierToken.getText()
					.toLowerCase(), DELETE_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SERVER_FILE, element, offsetTransformer, rawLineOffsetConverter));
		}
	}

	private static void checkForDirectoryTraversalSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
			IToken functionNameToken = tokens.get(2);
			// Only literal function names are looked up. A variable function name is covered by
			// the generic module check instead. The lookup key is the quoted literal in lower
			// case.
			if (functionNameToken.getType() == ETokenType.CHARACTER_LITERAL
					&& DIRECTORY_TRAVERSAL_FUNCTIONS.containsKey(functionNameToken.getText().toLowerCase())) {
				String formalParameterName = DIRECTORY_TRAVERSAL_FUNCTIONS.get(functionNameToken.getText().toLowerCase());
				// With a single formal name the returned set holds at most one token, so findAny
				// picks that one when it exists.
				Set<IToken> actuals = getActualsForExportingParameters(Collections.singleton(formalParameterName), tokens);
				if (!actuals.isEmpty()) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(actuals.stream().findAny().get().getText().toLowerCase(),
							OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.USER_FILE, element, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	private static void checkForGuiFrontendServices(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		// The method name is read from index 2, which holds it when the statement opens with the
		// class name followed by =>.
		if (TokenStreamTextUtils.hasSequence(tokens, 0, CL_GUI_FRONTEND_SERVICES_CLASSNAME, "=>")) {
			IToken functionNameToken = tokens.get(2);
			if (CL_GUI_FRONTEND_SERVICES_FUNCTIONS.containsKey(functionNameToken.getText().toLowerCase())) {
				// Every listed formal parameter that the call declares contributes its actual
				// token. For file_copy this can report both source and destination.
				Set<IToken> actuals = getActualsForExportingParameters(CL_GUI_FRONTEND_SERVICES_FUNCTIONS.get(functionNameToken.getText().toLowerCase()),
						tokens);
				for (IToken actual : actuals) {
					sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(actual.getText().toLowerCase(),
							OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.USER_FILE, element, offsetTransformer, rawLineOffsetConverter));
				}
			}
		}
	}

	private static void checkForOpenCursorSink(MethodTaintGraphGenerationAnalysisState state, TokenElementInfo element, PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations, List<IToken> tokens, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		if (TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR)) {
			// The FROM ( search begins at index 3, past OPEN CURSOR and the cursor name. A dynamic
			// table name in FROM ( name ) is reported as SQL injection.
			int fromIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 3, ETokenType.FROM, ETokenType.LPAREN);
			// Requires exactly one token between FROM ( and ), and checks the list size before
			// reading fromIndex + 3.
			if (fromIndex != -1 && tokens.size() > fromIndex + 3 && tokens.get(fromIndex + 3).getType() == ETokenType.RPAREN) {
				sinkRelations.addIfPresent(TaintSinkRecognizer.getSinkIfKnownVariable(tokens.get(fromIndex + 2).getText().toLowerCase(),
						OPEN_DATASET_SINK_DESCRIPTION_TEMPLATE, state, tokens, ETaintSinkType.SQL_INJECTION, element, offsetTransformer, rawLineOffsetConverter));
			}

		}
	}

	/**
	 * Maps formal parameter names to the tokens of their actual arguments by using the parsed
	 * call's named parameters. A statement that AbapMethodCallRecognizer cannot parse gives an
	 * empty set.
	 */
	private static Set<IToken> getActualsForExportingParameters(Set<String> formalParameterNames, List<IToken> tokens) {
		Optional<AbapMethodCallRecognizer.MethodCallInfo> callInfo = AbapMethodCallRecognizer.parse(tokens);
		if (callInfo.isEmpty()) {
			return Collections.<IToken> emptySet();
		}

		Set<IToken> actualParameters = new HashSet<>();
		for (String formalParameterName : formalParameterNames) {
			String actualParameterName = callInfo.get().getNamedParameters().get(formalParameterName);
			// A formal that the call does not pass is skipped, and a debug message records its
			// origin and line. The remaining formals are still processed.
			if (actualParameterName == null) {
				LogManager.getLogger().debug("Found method call that does not declare expected parameter '" + formalParameterName + "' at "
						+ tokens.get(0).getOriginId() + ":" + tokens.get(0).getLineNumber() + ". Ignoring this parameter.");
				continue;
			}
			// The token is found by matching the actual parameter's text from the start of the
			// statement. If the same text appears earlier, that first occurrence is the token that
			// is added.
			int indexOfActual = TokenStreamTextUtils.findFirst(tokens, actualParameterName);
			if (indexOfActual != -1) {
				actualParameters.add(tokens.get(indexOfActual));
			}
		}
		return actualParameters;
	}
}
