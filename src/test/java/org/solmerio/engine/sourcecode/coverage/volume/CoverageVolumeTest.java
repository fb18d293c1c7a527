package org.solmerio.engine.sourcecode.coverage.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorBase;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionEvaluatorFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionTreeNodeFalse;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.SubConditionParserBase;

/** Tests the coverable volume (statements, lines and conditions) of a small Java class. */
class CoverageVolumeTest {

	/** The Java code under test. */
	private static final String CODE = """
			class Foo {
				private int x = 1;
				int run(boolean a, int b) {
					int y = 0;
					if (a && !a) {
						y = b;
					}
					do {
						b++;
					} while (b < 3 || a);
					return y;
				}
			}
			""";

	/** Returns all entities of {@link #CODE}, nested ones included. */
	private static List<ShallowEntity> parseAllEntities() throws ShallowParserException {
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(CODE, ELanguage.JAVA, "Foo.java"));
		return ShallowEntityTraversalUtils.listAllEntities(entities);
	}

	/**
	 * The class and the method are no coverable statements, the attribute with initializer and the six
	 * statements are. Their lines are the headers, plus the trailing while of the do loop.
	 */
	@Test
	void testCoverableStatementsAndLines() throws ShallowParserException {
		List<ShallowEntity> entities = parseAllEntities();
		assertEquals(9, entities.size());

		Collection<ShallowEntity> coverable = CoverableStatementUtils.filterNonCoverableStatements(entities);
		assertEquals(List.of("attribute", "local variable", "if", "simple statement", "do", "simple statement",
				"simple statement"), coverable.stream().map(ShallowEntity::getSubtype).toList());
		assertEquals(Set.of(2, 4, 5, 6, 8, 9, 10, 11),
				CoverableLineUtils.determineLinesFromEntities(ELanguage.JAVA, coverable));
	}

	/**
	 * The if and the do loop are the conditional statements; the condition of the if is constantly false,
	 * the one of the loop is not.
	 */
	@Test
	void testConditions() throws ShallowParserException {
		List<ShallowEntity> conditionals = parseAllEntities().stream()
				.filter(ConditionalStatementSubtypes::isConditionalStatement).toList();
		assertEquals(List.of("if", "do"), conditionals.stream().map(ShallowEntity::getSubtype).toList());

		IConditionExtractor extractor = ConditionParserFactory.createConditionExtractor(ELanguage.JAVA);
		SubConditionParserBase subConditionParser = ConditionParserFactory.createSubConditionParser(ELanguage.JAVA);
		ConditionEvaluatorBase evaluator = ConditionEvaluatorFactory.createConditionEvaluator(ELanguage.JAVA);

		Condition ifCondition = extractor.extractCondition(conditionals.get(0));
		assertEquals("a && ! a", ifCondition.getText());
		assertEquals(2, subConditionParser.getSubConditions(ifCondition).size());
		assertEquals(new ConditionTreeNodeFalse(), evaluator.getCanonicalRepresentation(ifCondition));

		Condition loopCondition = extractor.extractCondition(conditionals.get(1));
		assertEquals("b < 3 || a", loopCondition.getText());
		List<Condition> subConditions = subConditionParser.getSubConditions(loopCondition);
		assertEquals(List.of("b < 3", "a"), subConditions.stream().map(Condition::getText).toList());
		assertFalse(subConditions.stream().allMatch(Condition::isEmptyOrSingleLiteral));
		assertEquals("((b LT 3) OROR a)", evaluator.getCanonicalRepresentation(loopCondition).toString());
	}
}
