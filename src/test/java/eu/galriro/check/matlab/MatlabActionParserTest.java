/*
 * Turns scanned MATLAB action code into a tree of MatlabActionAstNode with MatlabActionParser, and
 * checks node types, operator precedence and line lookup through MatlabActionAstUtils.
 * MatlabActionTypeResolver.from combines the parse with a Stateflow state's data declarations, so
 * a variable's type can come from declared data or from the assignment that defines it. Code with
 * only a comment yields the shared EMPTY_ROOT_NODE, and malformed input raises
 * MatlabActionParserException.
 */
package eu.galriro.check.matlab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;

/** Tests the parsing of MATLAB action code and the type inference on the resulting tree. */
class MatlabActionParserTest {

	/** Scans MATLAB code. */
	private static List<IToken> scan(String code) {
		return ScannerUtils.getTokens(code, ELanguage.MATLAB, "test.m");
	}

	@Test
	void buildsTreeWithPrecedenceAndStatements() throws MatlabActionParserException {
		MatlabActionAstNode root = MatlabActionParser.parse(scan("if x > 1 % check\n  y = -a * 2;\nend"));

		// The root is the if itself; its children are the condition first and the body second, and
		// the trailing comment adds no node.
		assertEquals(EMatlabActionEntityType.IF, root.getType());
		MatlabActionAstNode condition = root.getChildren().get(0);
		assertEquals(EMatlabActionEntityType.COMPARISON, condition.getType());
		assertEquals(">", MatlabActionAstUtils.extractBinaryOperatorTokens(condition).get(0).getText());

		// the body holds the assignment and the empty statement after the trailing ";"
		MatlabActionAstNode body = root.getChildren().get(1);
		assertEquals(List.of(EMatlabActionEntityType.STATEMENT, EMatlabActionEntityType.EMPTY_STATEMENT),
				body.getChildren().stream().map(MatlabActionAstNode::getType).toList());
		MatlabActionAstNode assignment = body.getChildren().get(0).getChildren().get(0);
		assertEquals(EMatlabActionEntityType.ASSIGNMENT, assignment.getType());
		// The right side of the assignment is child 1; unary minus binds tighter than "*", so -a
		// becomes the product's first operand.
		MatlabActionAstNode product = assignment.getChildren().get(1);
		assertEquals(EMatlabActionEntityType.MATRIX_MULTIPLICATION, product.getType());
		assertEquals(EMatlabActionEntityType.UNARY_OPERATION, product.getChildren().get(0).getType());
		// The product starts on the second source line; the helper reports 2 where the scanner's
		// 0-based line would be 1.
		assertEquals(2, MatlabActionAstUtils.getLineNumberForAstNode(product));

		// Only x > 1 is a comparison, so the product is not counted.
		assertEquals(1, MatlabActionAstUtils.listComparisonNodes(root).size());
	}

	@Test
	void infersTypesFromStateflowDataAndAssignments() throws MatlabActionParserException {
		StateflowState state = new StateflowState("1");
		StateflowData data = new StateflowData("2");
		data.setParameter("name", "a");
		data.setParameter("dataType", "int8");
		state.addData(data);

		MatlabActionTypeResolver resolver = MatlabActionTypeResolver.from(scan("b = a + 1; c = b == 2.5;"), state,
				new SimulinkResolvedDataTypes(), Collections.emptyList());

		MatlabActionAstNode comparison = MatlabActionAstUtils.listComparisonNodes(resolver.getRootNode()).get(0);
		// a is int8 from the state data and b = a + 1 stays int8, while the literal 2.5 is double
		// and the comparison itself yields boolean.
		assertEquals("int8", resolver.inferDataTypeOf(comparison.getChildren().get(0)));
		assertEquals("double", resolver.inferDataTypeOf(comparison.getChildren().get(1)));
		assertEquals("boolean", resolver.inferDataTypeOf(comparison));
		// A name with neither data nor an assignment gives the text "Unknown".
		assertEquals("Unknown", resolver.inferDataTypeOf("d"));
	}

	@Test
	void emptyCodeGivesEmptyRootNode() throws MatlabActionParserException {
		MatlabActionTypeResolver resolver = MatlabActionTypeResolver.from(scan("% only a comment"), new StateflowState(
				"1"), new SimulinkResolvedDataTypes(), Collections.emptyList());

		// Identity with the shared constant is expected, not merely an equal empty node.
		assertEquals(MatlabActionTypeResolver.EMPTY_ROOT_NODE, resolver.getRootNode());
	}

	@Test
	void malformedCodeIsRejected() {
		// The first input lacks an operand and a closing parenthesis; the second is an if without
		// its end.
		assertThrows(MatlabActionParserException.class, () -> MatlabActionParser.parse(scan("x = (1 + ;")));
		assertThrows(MatlabActionParserException.class, () -> MatlabActionParser.parse(scan("if x\n y = 1")));
	}
}
